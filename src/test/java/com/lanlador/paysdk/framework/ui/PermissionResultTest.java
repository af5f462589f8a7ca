/*
 * Feeds permission results to ExActivity and ExFragmentActivity directly through
 * onRequestPermissionsResult. Each callback outcome is recorded as a string in results, so the
 * order of outcomes can be compared.
 */
package com.lanlador.paysdk.framework.ui;

import android.Manifest;
import android.content.pm.PackageManager;

import com.lanlador.paysdk.framework.permission.PermissionCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * 权限请求的结果: 全部允许才算允许, 被打断(无结果)算拒绝, 没有登记回调的结果不处理
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionResultTest {
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
    /**
     * Shorthand grant codes for building result arrays.
     */
    static final int G = PackageManager.PERMISSION_GRANTED, D = PackageManager.PERMISSION_DENIED;

    final List<String> results = new ArrayList<String>();

    /**
     * Runnable that appends the given word to results.
     */
    Runnable record(final String result) {
        return new Runnable() {
            public void run() {
                results.add(result);
            }
        };
    }

    @Test
    public void screenIsGrantedOnlyWhenEveryPermissionIs() {
        ExActivity screen = Robolectric.buildActivity(ExActivity.class).setup().get();
        // A result for code 1 arrives before any callback is registered and adds nothing.
        screen.onRequestPermissionsResult(1, PERMISSIONS, new int[]{G, G});
        screen.requestPermissionsWithCallback(2, PERMISSIONS, new PermissionCallback() {
            public void onGranted(int requestCode) {
                results.add("granted " + requestCode);
            }

            public void onDenied(int requestCode) {
                results.add("denied " + requestCode);
            }
        });
        // One denial among two permissions is reported as denied.
        screen.onRequestPermissionsResult(2, PERMISSIONS, new int[]{G, D});
        // Empty arrays, as when the request is interrupted, are reported as denied.
        screen.onRequestPermissionsResult(2, new String[0], new int[0]);
        // The callback is still registered after two results, so the third result is reported too.
        screen.onRequestPermissionsResult(2, PERMISSIONS, new int[]{G, G});
        assertEquals(Arrays.asList("denied 2", "denied 2", "granted 2"), results);
    }

    @Test
    public void fragmentScreenRunsOnlyTheRunnablesItKeeps() {
        ExFragmentActivity screen = Robolectric.buildActivity(ExFragmentActivity.class).setup().get();
        screen.requestPermissionsWithCallbacks(3, Manifest.permission.CAMERA, record("allowed"), record("denied"));
        // An empty result for code 3 runs the denied Runnable.
        screen.onRequestPermissionsResult(3, new String[0], new int[0]);
        // Code 4 has no kept Runnables, so nothing runs.
        screen.onRequestPermissionsResult(4, new String[]{Manifest.permission.CAMERA}, new int[]{G});
        // The code-3 Runnables are still kept after their first result.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{G});
        assertEquals(Arrays.asList("denied", "allowed"), results);
    }
}
