/*
 * Adds to DevApi a scan view holder that callers set and read, a scan controller field for
 * subclasses, and an abstract setScanName that takes the name prefixes to scan for.
 */
package com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth;

import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.controller.IBtDevScanController;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.controller.IBtDevScanViewHolder;

public abstract class BtDevApi extends DevApi {

	protected IBtDevScanViewHolder scanViewHolder;
	/**
	 * There is no setter here, so only subclasses assign it.
	 */
	protected IBtDevScanController scanController;

	public void setBtDevScanViewHolder(IBtDevScanViewHolder scanViewHolder) {
		this.scanViewHolder = scanViewHolder;
	}

	public IBtDevScanViewHolder getBtDevScanViewHolder() {
		return scanViewHolder;
	}

	/**
	 * 设置要扫描的蓝牙设备名称前缀
	 */
	public abstract void setScanName(String[] scanName);

}
