/*
 * Ends an SDK flow and reports its outcome to the host's PaySdkListener on the main thread.
 * finishFlow stamps the return code onto the current order, and finishWithResult closes all SDK
 * pages and clears the token before reporting. report posts the listener call through one
 * main-looper handler, and clearCallback can empty that handler. notifyResult keeps the locked-SDK
 * code away from finishFlow so a busy SDK is not torn down.
 */
package com.lanlador.paysdk.core;

import android.os.Handler;
import android.os.Looper;

import com.lanlador.paysdk.PaySdkEnvionment;
import com.lanlador.paysdk.PaySdkListener;
import com.lanlador.paysdk.framework.BusiInfo;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.core.AppManager;

/**
 * 流程结果处理: 结束流程(关闭SDK页面、解锁SDK)并在主线程通知PaySdkListener
 */
public class FlowResultHandler {

	/**
	 * One static handler lets clearCallback drop every pending result at once.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 以返回码结束当前流程; 没有进行中的流程(SDK未锁定)时无可结束, 不通知
	 */
	public static void finishFlow(EnumClass.RET_CODE retCode) {
		// No locked SDK means no running flow, so nothing is closed or reported.
		if (!PaySdkEnvionment.isPaySdkLocked()) {
			return;
		}
		AppEnvService env = AppEnvService.getInstance();
		// Without an environment or an order, a blank BusiInfo still carries the code to the
		// listener.
		BusiInfo busiInfo = env == null || env.order == null ? new BusiInfo() : env.order;
		busiInfo.setRetCode(retCode);
		busiInfo.setRetMsg(retCode.msg);
		finishWithResult(busiInfo);
	}

	/**
	 * 通知结果; 也用于流程开始之前的错误(参数错误、SDK已被其它流程占用).
	 * SDK被占用时只通知, 不结束占用它的流程.
	 */
	public static void notifyResult(EnumClass.RET_CODE retCode) {
		// Every code except RET_CODE_PAYSDK_LOCKED goes through finishFlow and its lock check.
		if (retCode != EnumClass.RET_CODE.RET_CODE_PAYSDK_LOCKED) {
			finishFlow(retCode);
			return;
		}
		BusiInfo busiInfo = new BusiInfo();
		busiInfo.setRetCode(retCode);
		busiInfo.setRetMsg(retCode.msg);
		report(busiInfo);
	}

	/**
	 * 以已填好返回码的业务信息结束当前流程
	 */
	public static void finishWithResult(BusiInfo busiInfo) {
		// Pages close and the token is cleared before the report is queued, so the listener fires
		// after teardown.
		AppManager.getInstance().closeAll();
		if (PaySdkEnvionment.getInstance() != null) {
			PaySdkEnvionment.getInstance().clearToken();
		}
		report(busiInfo);
	}

	/**
	 * 丢弃尚未送达的结果
	 */
	public static void clearCallback() {
		handler.removeCallbacksAndMessages(null);
	}

	private static void report(final BusiInfo busiInfo) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The listener is looked up when the post runs, not when it is queued, so a result
				// arriving after the environment is gone is dropped.
				PaySdkListener listener = PaySdkEnvionment.getInstance() == null ? null : PaySdkEnvionment.getPaySdkListener();
				if (listener == null) {
					return;
				}
				// RET_CODE_SUCCESS reaches neither callback; any other value, including
				// RET_CODE_NONE or null, goes to interruptFlowListener.
				if (busiInfo.getRetCode() == EnumClass.RET_CODE.RET_CODE_PAY_SUCCESS) {
					listener.finishPayListener(busiInfo);
				} else if (busiInfo.getRetCode() != EnumClass.RET_CODE.RET_CODE_SUCCESS) { // 绑定设备成功已由bindDeviceListener通知
					listener.interruptFlowListener(busiInfo);
				}
			}
		});
	}
}
