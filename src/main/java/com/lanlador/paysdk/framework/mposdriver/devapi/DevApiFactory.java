/*
 * Creates the driver for a device model, returning null when no driver fits.
 */
package com.lanlador.paysdk.framework.mposdriver.devapi;

import com.lanlador.paysdk.framework.mposdriver.model.DeviceModel;

/**
 * 按设备型号创建驱动,找不到驱动时返回null
 */
public interface DevApiFactory {
	DevApi createDevApi(DeviceModel deviceModel);
}
