/*
 * The scan screen that a driver feeds: it gets the controller through setBtDevScanController and
 * then receives device lists, connection results and scan timeouts.
 */
package com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.controller;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * 蓝牙设备搜索界面,驱动把搜索和连接的结果交给它
 */
public interface IBtDevScanViewHolder {

	void setBtDevScanController(IBtDevScanController controller);

	/**
	 * 显示界面并开始搜索
	 */
	void show();

	void dismiss();

	void setDevices(List<BluetoothDevice> devices);

	void refresh();

	void setConnectedDevice(BluetoothDevice device);

	void connectFailed();

	void onScanTimeout();
}
