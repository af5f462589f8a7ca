/*
 * Base activity that sends the back key to AppManager with a per-activity mode. It forwards
 * resume, pause and touch events to one static ActivityListener shared by every BaseActivity. It
 * also wraps runtime permission requests around a single stored PermissionCallback:
 * requestPermissionsWithCallback records the callback and code, onRequestPermissionsResult reports
 * the combined result to it, and onActivityResult asks again when a result arrives with the stored
 * code. Only one callback is held, so a second request replaces the first.
 */
package com.lanlador.paysdk.framework.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lanlador.paysdk.framework.core.AppManager;
import com.lanlador.paysdk.framework.permission.PermissionCallback;

public class BaseActivity extends Activity {
    public Handler handler;
    /**
     * Takes its value from the AppManager defaults until setContentViewWithMode replaces it.
     * onKeyDown passes both mode fields on each back press.
     */
    private AppManager.BackMode backMode = AppManager.defaultBackMode;
    private boolean exitConfirmEnabled = AppManager.defaultExitConfirmEnabled;
    /**
     * Static, so one setActivityListener call covers every BaseActivity. BaseFragmentActivity
     * keeps its own separate listener.
     */
    private static ActivityListener activityListener;

    // 请求权限回调
    private PermissionCallback permissionCallback;
    /**
     * Stays -1 until a request is made. onActivityResult compares incoming request codes against
     * it.
     */
    private int permissionRequestCode = -1;

    public void setContentViewWithMode(int layoutResID,
                                       AppManager.BackMode backMode,
                                       boolean exitConfirmEnabled) {
        super.setContentView(layoutResID);

        this.backMode = backMode;
        this.exitConfirmEnabled = exitConfirmEnabled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean handled = AppManager.getInstance().handleBackKey(this, backMode, exitConfirmEnabled);
            // When AppManager reports the key as handled, the event is consumed. Otherwise the
            // platform's default key handling runs.
            return handled ? true : super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (activityListener != null)
            activityListener.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (activityListener != null)
            activityListener.onActivityPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (activityListener != null) {
            // A listener that returns true swallows the touch before any view of this activity
            // receives it.
            boolean isStop = activityListener.onActivityTouch(this, ev);
            if (isStop)
                return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public static void setActivityListener(ActivityListener listener) {
        activityListener = listener;
    }

    protected void requestPermissionsWithCallback(int requestCode, String[] permissions, PermissionCallback
            permissionCallback) {
        // Both fields are stored before any check, so they are replaced even if the call then
        // throws. On M and above, the callback's request object decides whether to ask; if
        // everything is already held, onGranted runs at once with the same code. Below M,
        // permissions are granted at install time, so onGranted runs directly.
        this.permissionCallback = permissionCallback;
        this.permissionRequestCode = requestCode;

        // 6.0以上版本请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.permissionCallback == null) {
                throw new IllegalArgumentException("permissionCallback == null");
            }
            if (!this.permissionCallback.request.hasPermissions(this, permissions)) {
                this.permissionCallback.request.requestPermissions(this, permissions, requestCode,
                        this.permissionCallback);
            } else {
                this.permissionCallback.onGranted(requestCode);
            }
        } else {
            this.permissionCallback.onGranted(this.permissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // No callback: the request was not made through requestPermissionsWithCallback here.
        if (permissionCallback == null) {
            return;
        }
        // Granted only when every permission is; an interrupted request (no results) is denied.
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            // For example, results {GRANTED, DENIED} leave granted true after the first result and
            // false after the second, so onDenied runs.
            granted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            permissionCallback.onGranted(requestCode);
        } else {
            permissionCallback.onDenied(requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (permissionCallback != null) {
            // A matching code repeats the request using the activity, permissions and code held in
            // the callback's request object, not the arguments of this call.
            if (permissionRequestCode == requestCode) {
                permissionCallback.request.requestPermissions(permissionCallback.request.activity,
                        permissionCallback.request.permissions, permissionCallback.request.requestCode, permissionCallback);
            }
        }
    }
}
