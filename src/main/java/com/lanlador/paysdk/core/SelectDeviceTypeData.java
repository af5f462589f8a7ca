/*
 * Holds the list of device models offered on the device type selection page in a final field,
 * stored as given without a copy.
 */
package com.lanlador.paysdk.core;

import com.lanlador.paysdk.framework.mposdriver.model.DeviceModel;

import java.util.List;

/**
 * 设备类型选择页的数据: 接入方支持的设备型号
 */
public class SelectDeviceTypeData {

	private final List<DeviceModel> deviceModels;

	public SelectDeviceTypeData(List<DeviceModel> deviceModels) {
		this.deviceModels = deviceModels;
	}

	public List<DeviceModel> getDeviceModels() {
		return deviceModels;
	}
}
