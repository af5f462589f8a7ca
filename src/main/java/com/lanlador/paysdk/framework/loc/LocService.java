/*
 * Keeps the latest device position from a SimpleLocation built in the constructor with a 30-minute
 * interval and a minimum distance. Each change the locator reports is copied into a new Location
 * holding longitude, latitude, altitude and speed. That Location is stored as lastLocation and
 * pushed to the one callback last registered through refreshLocation. start, requestLocation and
 * refreshLocation drive the locator, stop halts it, and release drops it.
 */
package com.lanlador.paysdk.framework.loc;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;

import com.lanlador.paysdk.framework.log.DebugLog;
import com.lanlador.paysdk.framework.util.SimpleLocation;

public class LocService {

    private static final String TAG = "LocService";

    private Context context;

    private SimpleLocation locator = null;

    /**
     * 30 * 60 * 1000 = 1,800,000, passed to SimpleLocation as its interval argument.
     */
    private final int locationInterval = 30 * 60 * 1000;

    private final int minDistance = 5000;

    private Handler callbackHandler;
    private LocationCallback callback;
    private Location lastLocation = null;

    public interface LocationCallback {
        public void onLocationReceived(Location location);

        public void onLocationReceivedWithHandler(Location location, Handler handler);
    }

    public LocService(Context context) {
        this.context = context;
        locator = new SimpleLocation(this.context, false, false, locationInterval, true);
        locator.setMinDistance(minDistance);
        locator.setListener(simpleLocationListener);
    }

    // 開始
    public void start() {
        locator.start();
    }

    public void checkLocationSettings() {
        SimpleLocation.checkLocationSettings(context);
    }

    public void requestLocation() {
        locator.requestUpdate();
    }

    /**
     * 停止定位
     */
    public void stop() {
        locator.stop();
    }


    /**
     * Replaces any earlier handler and callback, so only the latest caller is notified. With
     * refresh true, getLastLocation returns null until the next update arrives. Always returns
     * true.
     */
    public boolean refreshLocation(boolean refresh, Handler handler, LocationCallback callback) {
        if (refresh) {
            this.lastLocation = null;
        }
        this.callbackHandler = handler;
        this.callback = callback;
        locator.requestUpdate();
        return true;
    }

    /**
     * 通知
     */
    private void notifyCallback() {
        if (callback != null) {
            // A non-null handler selects the handler variant and leaves the callback to decide how
            // to use it; otherwise onLocationReceived is called directly.
            if (callbackHandler != null) {
                callback.onLocationReceivedWithHandler(lastLocation, callbackHandler);
            } else {
                callback.onLocationReceived(lastLocation);
            }
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public SimpleLocation.Listener simpleLocationListener = new SimpleLocation.Listener() {

        @Override
        public void onLocationChanged() {
            // A fresh Location is built on each change, so a reference a caller kept from an
            // earlier update is not altered.
            lastLocation = new Location("LocService");
            lastLocation.setLongitude(locator.getLongitude());
            lastLocation.setLatitude(locator.getLatitude());
            lastLocation.setAltitude(locator.getAltitude());
            lastLocation.setSpeed(locator.getSpeed());

            DebugLog.d(TAG, "###location changed,lon-" + lastLocation.getLongitude() + ",lat-" + lastLocation.getLatitude() + ",accuracy:" + lastLocation.getAccuracy());
            notifyCallback();
        }
    };

    private LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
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



    public void release() {
        // The null check makes a second release do nothing.
        if (locator != null) {
            locator.stop();
            locator = null;
        }
    }

}
