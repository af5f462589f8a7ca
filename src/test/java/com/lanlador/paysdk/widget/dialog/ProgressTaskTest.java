/*
 * Tests ProgressTask under Robolectric. Failing background work shows a toast and a dialog whose
 * positive button runs the work again. Cancelling the progress dialog keeps the late result from
 * being delivered. A null result is passed on with no toast. Because the work ends on another
 * thread, await polls a condition while running the main looper, so callbacks posted there get
 * handled.
 */
package com.lanlador.paysdk.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ProgressTaskTest {

	/** 等待主线程处理到条件成立 */
	static void await(java.util.concurrent.Callable<Boolean> cond) throws Exception {
		// The deadline is five seconds; each round runs the main looper's pending tasks and then
		// sleeps 5 ms to let the worker thread move on.
		long end = System.currentTimeMillis() + 5000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timeout");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	@Test
	public void failedLoadOffersRetryAndRetryDeliversResult() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Counts runs of doInBackground: the first throws and the second returns, so a result only
		// appears after a retry.
		final AtomicInteger calls = new AtomicInteger();
		final List<String> results = new ArrayList<String>();
		new ProgressTask<String, String>(activity, true, false, true) {
			@Override
			public String doInBackground(String... params) {
				// 第一次网络失败(抛出), 重试成功
				if (calls.incrementAndGet() == 1) {
					throw new IllegalStateException("network down");
				}
				return params[0] + "-ok";
			}

			@Override
			public void doStuffWithResult(String result) {
				results.add(result);
			}
		}.executeFast("a");

		// ProgressDialog is a subclass of AlertDialog, so the second check is needed to wait past
		// the progress dialog for the retry dialog.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertTrue(results.isEmpty());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> !results.isEmpty());
		assertEquals("a-ok", results.get(0));
		// Exactly two runs: the retry ran the work once more and delivered its result once.
		assertEquals(2, calls.get());
	}

	@Test
	public void cancelledTaskDeliversNothing() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final CountDownLatch release = new CountDownLatch(1);
		final List<String> results = new ArrayList<String>();
		new ProgressTask<Void, String>(activity, false, true, false) {
			@Override
			public String doInBackground(Void... params) {
				try {
					// The worker blocks here until the test releases it or five seconds pass,
					// which keeps the task running while the dialog is cancelled.
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// 取消时被中断
				}
				return "late";
			}

			@Override
			public void doStuffWithResult(String result) {
				results.add(result);
			}
		}.executeFast();

		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// 用户按返回键取消进度框
		ShadowDialog.getLatestDialog().cancel();
		release.countDown();
		// Waiting 100 ms lets the worker finish before the looper runs, so a delivery of "late"
		// would already be queued if cancellation did not stop it.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(results.isEmpty());
	}

	@Test
	public void failureWithoutRetryHandsNullToCaller() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Object> results = new ArrayList<Object>();
		new ProgressTask(activity) {
			@Override
			public Object doInBackground(Object[] params) {
				return null;
			}

			@Override
			public void doStuffWithResult(Object result) {
				// A null result is recorded as the text "null" so the assertion can compare
				// strings.
				results.add(result == null ? "null" : result);
			}
		}.executeFast(new String[0]);
		await(() -> !results.isEmpty());
		assertEquals("null", results.get(0));
		// A null result shows no toast, unlike the failure in the first test.
		assertNull(ShadowToast.getLatestToast());
	}
}
