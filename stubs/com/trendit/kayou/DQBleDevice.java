/* Stand-in of the Trendit/DaQu (kayou) SDK's found-reader entry for this project. */
package com.trendit.kayou;

import android.bluetooth.BluetoothDevice;

public class DQBleDevice {

	private final BluetoothDevice device;

	public DQBleDevice(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothDevice getBluetoothDevice() {
		return device;
	}
}
