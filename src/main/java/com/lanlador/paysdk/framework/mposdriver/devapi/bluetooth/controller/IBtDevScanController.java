/*
 * Operations that a driver gives the Bluetooth scan screen: scan, stop, connect the chosen device
 * and interrupt the flow. JhlBtLink leaves init and destory empty.
 */
package com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.controller;

import android.bluetooth.BluetoothDevice;

/**
 * 驱动交给搜索界面的操作:搜索、停止、连接所选设备、中断流程
 */
public interface IBtDevScanController {

	void init();

	void scan();

	void stopScan();

	void connect(BluetoothDevice device);

	/**
	 * 用户放弃选择设备,驱动中断流程
	 */
	void interrupt();

	void destory();
}
