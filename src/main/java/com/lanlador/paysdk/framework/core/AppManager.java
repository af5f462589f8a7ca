/*
 * Tracks the SDK's own activities as a stack, opens pages by route number, and decides how the
 * back key ends the SDK flow. init must run first: it stores the application context and the
 * RouteConfig that page starts rely on, copies the back-key settings into the static defaults, and
 * hands the activity listener to both base activity classes. New pages are launched from the top
 * activity, or as a new task from the application context when the stack is empty. exit marks the
 * running flow as interrupted before it closes every page.
 */
package com.lanlador.paysdk.framework.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.lanlador.paysdk.core.FlowResultHandler;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.ui.BaseActivity;
import com.lanlador.paysdk.framework.ui.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * 页面管理: SDK页面栈、按编号路由、返回键方式、提示
 */
public class AppManager {

	private static final String TAG = "AppManager";

	/** 返回键方式: NORMAL直接返回; DOUBLE在最后一页时需再按一次 */
	public enum BackMode {
		NORMAL, DOUBLE
	}

	/** 路由编号 -> Activity类名 */
	public static class RouteMap extends HashMap<Integer, String> {
	}

	public static BackMode defaultBackMode = BackMode.NORMAL;
	public static boolean defaultExitConfirmEnabled = false;

	private static AppManager instance;

	/**
	 * The last element is the top page; addActivity keeps each activity in the list at most once.
	 */
	private final LinkedList<Activity> activities = new LinkedList<Activity>();
	private Context context;
	private RouteConfig routeConfig;
	private long lastBackTime;

	public static synchronized AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void init(Context context, RouteConfig routeConfig) {
		this.context = context.getApplicationContext();
		this.routeConfig = routeConfig;
		defaultBackMode = routeConfig.backMode;
		defaultExitConfirmEnabled = routeConfig.exitConfirmEnabled;
		BaseActivity.setActivityListener(routeConfig.activityListener);
		BaseFragmentActivity.setActivityListener(routeConfig.activityListener);
	}

	/** 入栈(已在栈中则移到栈顶) */
	public void addActivity(Activity activity) {
		// Removing first moves an activity that is already tracked to the top instead of listing
		// it twice.
		activities.remove(activity);
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** 栈顶页面 */
	public Activity currentActivity() {
		return activities.isEmpty() ? null : activities.getLast();
	}

	/** 退出SDK界面: 关闭SDK的全部页面, 并如首页返回键一样结束进行中的流程(解锁SDK, 通知中断) */
	public void exit() {
		FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INTERRUPT);
		closeAll();
	}

	/** 关闭SDK的全部页面 */
	public void closeAll() {
		// Loops over a copy so the live list can change while pages finish; the clear afterwards
		// also drops pages that were already finishing and were skipped here.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}

	/** 回首页, 未配置首页时关闭全部页面 */
	public void goHome() {
		if (routeConfig == null || routeConfig.homeActivity == null) {
			closeAll();
			return;
		}
		// CLEAR_TOP returns to an existing home page, and requestCode -1 means no result is
		// expected.
		start(new Intent().setClassName(context, routeConfig.homeActivity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), -1);
	}

	/** 打开编号为route的页面 */
	public void startPage(int route, Bundle data) {
		startPageForResult(route, data, -1);
	}

	/** 打开编号为route的页面并等待结果(requestCode < 0 时不等待) */
	public void startPageForResult(int route, Bundle data, int requestCode) {
		// With no RouteConfig or an unknown route number, it only logs an error and opens nothing.
		String className = routeConfig == null ? null : routeConfig.routeMap.get(route);
		if (className == null) {
			Log.e(TAG, "route not found:" + route);
			return;
		}
		Intent intent = new Intent().setClassName(context, className);
		if (data != null) {
			intent.putExtras(data);
		}
		start(intent, requestCode);
	}

	private void start(Intent intent, int requestCode) {
		Activity top = currentActivity();
		if (top == null) {
			// The application context has no task of its own, so Android requires NEW_TASK to
			// start an activity from it.
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			// A negative requestCode makes this behave as a plain start that returns no result.
			top.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * 返回键处理
	 *
	 * @return true 已处理(不再执行默认返回)
	 */
	public boolean handleBackKey(Activity activity, BackMode backMode, boolean exitConfirmEnabled) {
		// With more than one tracked page, normal back handling applies; the checks below run only
		// on the last page or when nothing is tracked.
		if (activities.size() > 1) {
			return false;
		}
		// The confirm dialog takes priority over DOUBLE mode, and choosing the positive button
		// calls exit.
		if (exitConfirmEnabled) {
			new AlertDialog.Builder(activity).setMessage("确定退出?").setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exit();
						}
					}).show();
			return true;
		}
		if (backMode == BackMode.DOUBLE) {
			long now = SystemClock.elapsedRealtime();
			// Worked example: a last press at 10000 ms and now 11500 gives 1500, which is not over
			// 2000, so this falls through to false and the default back runs; a press at 13000
			// instead shows the toast again and resets the time.
			if (now - lastBackTime > 2000) {
				lastBackTime = now;
				showToast(activity, "再按一次退出");
				return true;
			}
		}
		return false;
	}

	public void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** 消息对话框 */
	public void showMessage(Context context, String msg, String... title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(msg).setPositiveButton("确定", null);
		// A title is set only when the first varargs element is non-null and non-empty; further
		// elements are ignored.
		if (title.length > 0 && title[0] != null && title[0].length() > 0) {
			builder.setTitle(title[0]);
		}
		builder.show();
	}
}
