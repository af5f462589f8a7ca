/*
 * Immutable holder for the settings that AppManager.init reads: route table, home page class name,
 * back mode, exit confirmation flag and activity listener. Instances come only from create, which
 * passes its arguments straight to the private constructor.
 */
package com.lanlador.paysdk.framework.core;

import com.lanlador.paysdk.framework.ui.ActivityListener;

/**
 * 页面路由与返回键配置
 */
public class RouteConfig {

	/**
	 * Maps route numbers to activity class names; AppManager looks up startPage numbers here.
	 */
	public final AppManager.RouteMap routeMap;
	public final String homeActivity; // 首页类名, null时"回首页"即退出全部页面
	public final AppManager.BackMode backMode;
	public final boolean exitConfirmEnabled;
	public final ActivityListener activityListener;

	private RouteConfig(AppManager.RouteMap routeMap, String homeActivity, AppManager.BackMode backMode, boolean exitConfirmEnabled, ActivityListener activityListener) {
		this.routeMap = routeMap;
		this.homeActivity = homeActivity;
		this.backMode = backMode;
		this.exitConfirmEnabled = exitConfirmEnabled;
		this.activityListener = activityListener;
	}

	public static RouteConfig create(AppManager.RouteMap routeMap, String homeActivity, AppManager.BackMode backMode, boolean exitConfirmEnabled, ActivityListener activityListener) {
		return new RouteConfig(routeMap, homeActivity, backMode, exitConfirmEnabled, activityListener);
	}
}
