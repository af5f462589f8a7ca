/* Stand-in of a Jinhonglin Bluetooth reader SDK's listener for this project (plain invented API). */
package com.jhl.sdk;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.Map;

public interface JhlBtListener {
	void onScanResult(List<BluetoothDevice> devices);

	void onScanTimeout();

	void onConnected(BluetoothDevice device);

	void onConnectFailed(BluetoothDevice device);

	void onSerialNumber(String serialNumber);

	void onLoadWorkKeys(boolean success);

	/** Card data: PAN, EXPIRY, ICFLAG (1 chip), TRACK2/TRACK2LEN, TRACK3/TRACK3LEN, ICDATA, CARDSEQ, PINBLOCK. */
	void onCardRead(Map<String, String> card);

	void onPinBlock(String pinBlock);

	void onError(int code, String message);
}
