/*
 * Wraps the platform LocationManager around one provider chosen at construction and keeps the
 * latest fix in position. The constructor may seed position from the last known fix. start and
 * stop subscribe to and cancel repeated updates, and requestUpdate asks for a single one. Each
 * update is delivered on the main looper, replaces position and then notifies the optional
 * listener, which reads values through the getters. Until a fix exists every getter returns 0.
 */
package com.lanlador.paysdk.framework.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

/**
 * 基于系统LocationManager的简单定位
 */
public class SimpleLocation {

	private static final String TAG = "SimpleLocation";

	public interface Listener {
		void onLocationChanged();
	}

	private final LocationManager locationManager;
	private final String provider;
	private final long interval;
	/**
	 * Only start reads this value, so setMinDistance must be called before start to take effect; 0
	 * means updates are driven by time alone.
	 */
	private int minDistance;
	private Listener listener;
	private Location position;

	/**
	 * Stores the new fix before notifying, so a listener that calls the getters sees it.
	 */
	private final LocationListener platformListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			position = location;
			if (listener != null) {
				listener.onLocationChanged();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * @param requireFine        true用GPS, 否则用网络定位
	 * @param passiveMode        只接收其它应用触发的定位
	 * @param interval           更新间隔(毫秒)
	 * @param requireNewLocation false时先取系统缓存的最后位置
	 */
	public SimpleLocation(Context context, boolean requireFine, boolean passiveMode, long interval, boolean requireNewLocation) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Passive mode overrides requireFine; otherwise true picks GPS and false picks the network
		// provider.
		provider = passiveMode ? LocationManager.PASSIVE_PROVIDER : (requireFine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
		this.interval = interval;
		if (!requireNewLocation) {
			try {
				position = locationManager.getLastKnownLocation(provider);
			} catch (RuntimeException e) { // 无权限或无此定位源
				Log.w(TAG, e.toString());
			}
		}
	}

	public void setMinDistance(int minDistance) {
		this.minDistance = minDistance;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void start() {
		try {
			// Callbacks run on the main thread whatever thread calls start. A failure such as a
			// missing permission is logged and leaves no subscription.
			locationManager.requestLocationUpdates(provider, interval, minDistance, platformListener, Looper.getMainLooper());
		} catch (RuntimeException e) {
			Log.w(TAG, e.toString());
		}
	}

	public void stop() {
		// Also cancels a pending single update, because both kinds of request use the same
		// listener.
		locationManager.removeUpdates(platformListener);
	}

	public void requestUpdate() {
		try {
			locationManager.requestSingleUpdate(provider, platformListener, Looper.getMainLooper());
		} catch (RuntimeException e) {
			Log.w(TAG, e.toString());
		}
	}

	public double getLatitude() {
		return position == null ? 0 : position.getLatitude();
	}

	public double getLongitude() {
		return position == null ? 0 : position.getLongitude();
	}

	public double getAltitude() {
		return position == null ? 0 : position.getAltitude();
	}

	public float getSpeed() {
		return position == null ? 0 : position.getSpeed();
	}

	/**
	 * 定位服务关闭时打开系统定位设置页
	 */
	public static boolean checkLocationSettings(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Returns true if either GPS or network location is on. Otherwise it opens location
		// settings in a new task, since the context may not be an activity, and returns false.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		}
		context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return false;
	}
}
