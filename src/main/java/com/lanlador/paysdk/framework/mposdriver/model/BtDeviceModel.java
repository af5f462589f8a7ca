/*
 * Adds the scan-name filter array to a device model; getScanName returns the array reference
 * stored at construction.
 */
package com.lanlador.paysdk.framework.mposdriver.model;

/**
 * 蓝牙设备型号,另带搜索时按名称过滤的前缀
 */
public class BtDeviceModel extends DeviceModel {

	private final String[] scanName;

	public BtDeviceModel(DeviceEnum.EnumDeviceType[] devType, Class<?> devDriverClass, String devName, ModelDrawable devIcon, String[] scanName) {
		super(devType, devDriverClass, devName, devIcon);
		this.scanName = scanName;
	}

	public String[] getScanName() {
		return scanName;
	}
}
