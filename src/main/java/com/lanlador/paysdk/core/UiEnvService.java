/*
 * Static access point for the device model choices and for the AppManager singleton that handles
 * page routing.
 */
package com.lanlador.paysdk.core;

import com.lanlador.paysdk.framework.core.AppManager;

/**
 * SDK界面服务: 页面路由、提示等由AppManager完成
 */
public class UiEnvService {

	/** 可选择绑定的设备型号(接入方初始化时设置) */
	public static SelectDeviceTypeData SelectDeviceTypeData;

	public static AppManager getInstance() {
		return AppManager.getInstance();
	}
}
