/*
 * Keeps a shared timestamp of the last page activity and reports which kind of network is
 * connected.
 */
package com.lanlador.paysdk.framework.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

/**
 * Activity相关工具
 */
public class ActivityUtil {

	/** 最近一次页面活动的时间(开机毫秒) */
	public static long lastActiveTime;

	/**
	 * Stores elapsedRealtime, which counts from boot and keeps running in deep sleep, so it stays
	 * comparable even if the wall clock is changed.
	 */
	public static void markActive() {
		lastActiveTime = SystemClock.elapsedRealtime();
	}

	/**
	 * @return WIFI / MOBILE / NONE
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and a missing or disconnected network both fall through to NONE, and
		// any connected type other than Wi-Fi, such as Ethernet, is reported as MOBILE.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
	}
}
