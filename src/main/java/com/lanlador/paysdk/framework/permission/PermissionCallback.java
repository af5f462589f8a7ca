/*
 * Holds the grant and denial callbacks for a permission request, plus, in request, the activity,
 * permissions and request code of the last request made through it, so the same request can be
 * issued again. hasPermissions checks a set without prompting, and requestPermissions records all
 * three values before asking the platform.
 */
package com.lanlador.paysdk.framework.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 权限请求回调, request保存最近一次请求以便重试
 */
public abstract class PermissionCallback {

	public final Request request = new Request();

	public abstract void onGranted(int requestCode);

	public abstract void onDenied(int requestCode);

	public static class Request {
		public Activity activity;
		public String[] permissions;
		public int requestCode;

		/**
		 * Returns false at the first permission not granted, and true for an empty array because
		 * the loop never runs.
		 */
		public boolean hasPermissions(Context context, String[] permissions) {
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
			return true;
		}

		public void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionCallback callback) {
			this.activity = activity;
			this.permissions = permissions;
			this.requestCode = requestCode;
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		}
	}
}
