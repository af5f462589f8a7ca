/*
 * Fragment-based counterpart of the base activity, with the same back-key routing through
 * AppManager and the same forwarding of resume, pause and touch events, but with its own static
 * ActivityListener. Each permission request covers one permission and keeps its Runnables in two
 * maps keyed by request code. requestPermissionsWithCallbacks checks through ContextCompat and
 * asks through ActivityCompat, and onRequestPermissionsResult looks the Runnables up by the
 * returned code. Several codes can be pending at once because each has its own map entries.
 */
package com.lanlador.paysdk.framework.ui;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lanlador.paysdk.framework.core.AppManager;

import java.util.HashMap;
import java.util.Map;

public class BaseFragmentActivity extends FragmentActivity {
    public Handler handler;
    private AppManager.BackMode backMode = AppManager.defaultBackMode;
    private boolean exitConfirmEnabled = AppManager.defaultExitConfirmEnabled;
    /**
     * Separate from BaseActivity's static field, so each class needs its own setActivityListener
     * call.
     */
    private static ActivityListener activityListener;

    /**
     * Entries are never removed and stay keyed by code after they run. A later request with the
     * same code overwrites the allowable Runnable.
     */
    private Map<Integer, Runnable> allowableRunnables = new HashMap<>();
    private Map<Integer, Runnable> deniedRunnables = new HashMap<>();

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
            return handled ? true : super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (activityListener != null) {
            activityListener.onActivityResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (activityListener != null) {
            activityListener.onActivityPause(this);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (activityListener != null) {
            boolean isStop = activityListener.onActivityTouch(this, ev);
            if (isStop) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public static void setActivityListener(ActivityListener listener) {
        activityListener = listener;
    }

    /**
     * The allowable Runnable is required and is stored before the check; the denied one is stored
     * only if given. When the permission is already held, or below M where it is granted at
     * install time, the allowable Runnable runs immediately on the calling thread without going
     * through onRequestPermissionsResult.
     */
    protected void requestPermissionsWithCallbacks(int requestCode, String permission, Runnable allowableRunnable, Runnable deniedRunnable) {
        if (allowableRunnable == null) throw new IllegalArgumentException("allowableRunnable == null");
        allowableRunnables.put(requestCode, allowableRunnable);
        if (deniedRunnable != null) deniedRunnables.put(requestCode, deniedRunnable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives later in onRequestPermissionsResult with this same
                // requestCode.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            } else {
                allowableRunnable.run();
            }
        } else {
            allowableRunnable.run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission's result decides which Runnable runs; an interrupted request
        // (no results) counts as denied, and a code with no Runnable stored runs none.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Runnable allowableRunnable = allowableRunnables.get(requestCode);
            if (allowableRunnable != null) {
                allowableRunnable.run();
            }
        } else {
            // the denied runnable is optional
            Runnable deniedRunnable = deniedRunnables.get(requestCode);
            if (deniedRunnable != null) {
                deniedRunnable.run();
            }
        }
    }
}
