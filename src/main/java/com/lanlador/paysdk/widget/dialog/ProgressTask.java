/*
 * Runs a caller-supplied job on an AsyncTask executor and keeps a progress dialog up while it
 * runs. Subclasses do the work in doInBackground and get the result on the main thread in
 * doStuffWithResult. A null result counts as a failure, and so does an exception, because run
 * turns it into null. A failure goes to onFailed, which may offer a retry that calls run again
 * with the same executor and params. The progress dialog is created once and reused by every
 * retry.
 */
package com.lanlador.paysdk.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lanlador.paysdk.R;

import java.util.concurrent.Executor;

/**
 * 带进度框的异步任务.
 * doInBackground 在后台线程执行, 执行期间显示进度框; doStuffWithResult 在主线程处理结果.
 * 结果为null(或后台抛出异常)视为加载失败: toastable 时提示, retryable 时询问是否重试
 * (取消重试则以null结果交给 doStuffWithResult); cancelable 时进度框可被返回键取消, 取消后不再处理结果.
 */
public abstract class ProgressTask<Params, Result> {
	private static final String TAG = "ProgressTask";

	protected Activity mActivity;
	private boolean toastable;
	private boolean cancelable;
	private boolean retryable;
	private ProgressDialog progressDialog;
	private AsyncTask<Object, Void, Object> task;
	/**
	 * Set only by cancel and never cleared. Once it is set, onPostExecute drops the result of this
	 * run and of any later run of the same instance.
	 */
	private boolean cancelled = false;

	public ProgressTask(Activity activity) {
		this(activity, false, false, false);
	}

	public ProgressTask(Activity activity, boolean toastable, boolean cancelable, boolean retryable) {
		this.mActivity = activity;
		this.toastable = toastable;
		this.cancelable = cancelable;
		this.retryable = retryable;
	}

	/** 后台执行 */
	public abstract Result doInBackground(Params... params);

	/** 主线程处理结果 */
	public abstract void doStuffWithResult(Result result);

	/** 串行执行 */
	public void execute(Params... params) {
		run(AsyncTask.SERIAL_EXECUTOR, params);
	}

	/** 并行执行(不排队) */
	public void executeFast(Params... params) {
		run(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	/** 取消任务, 结果不再处理 */
	public void cancel() {
		cancelled = true;
		if (task != null) {
			// Passing true asks AsyncTask to interrupt the worker thread. A cancelled AsyncTask
			// delivers to onCancelled instead of onPostExecute, so doStuffWithResult is not
			// called.
			task.cancel(true);
		}
		dismissProgress();
		if (toastable) {
			Toast.makeText(mActivity, R.string.task_cancelled_paysdk, Toast.LENGTH_SHORT).show();
		}
	}

	private void run(final Executor executor, final Params... params) {
		showProgress();
		task = new AsyncTask<Object, Void, Object>() {
			@Override
			protected Object doInBackground(Object... unused) {
				try {
					return ProgressTask.this.doInBackground(params);
				} catch (Exception e) {
					Log.e(TAG, "task failed", e);
					// Returning null routes the exception into the same failure path as a null
					// result from the subclass.
					return null;
				}
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void onPostExecute(Object result) {
				// The dialog is dismissed before the cancelled check, so it also closes when the
				// result is discarded.
				dismissProgress();
				if (cancelled) {
					return;
				}
				if (result == null) {
					onFailed(executor, params);
				} else {
					doStuffWithResult((Result) result);
				}
			}
		};
		task.executeOnExecutor(executor);
	}

	private void onFailed(final Executor executor, final Params... params) {
		if (toastable) {
			Toast.makeText(mActivity, R.string.task_failed_paysdk, Toast.LENGTH_SHORT).show();
		}
		// A dialog cannot be shown on a finishing Activity, so the caller gets the null result
		// directly instead.
		if (!retryable || mActivity.isFinishing()) {
			doStuffWithResult(null);
			return;
		}
		new AlertDialog.Builder(mActivity).setMessage(R.string.task_retry_paysdk).setCancelable(false)
				.setPositiveButton(R.string.task_retry_ok_paysdk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Retrying reruns the original executor and params, and showProgress shows
						// the reused dialog again.
						run(executor, params);
					}
				}).setNegativeButton(R.string.task_retry_cancel_paysdk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doStuffWithResult(null);
					}
				}).show();
	}

	private void showProgress() {
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}
		// Created only once, so cancelable is read at the first show and not at later ones.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setMessage(mActivity.getString(R.string.task_loading_paysdk));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(cancelable);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Pressing back on the dialog works only when cancelable is true, and it takes
					// the same path as a manual cancel, including the toast.
					cancel();
				}
			});
		}
		progressDialog.show();
	}

	private void dismissProgress() {
		// dismiss can throw once the Activity's window is gone. The exception is swallowed so that
		// result handling still goes on.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			// 页面已销毁
		}
	}
}
