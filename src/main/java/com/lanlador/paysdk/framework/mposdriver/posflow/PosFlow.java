/*
 * Runs one card-terminal session as a chain of asynchronous steps. Each driver call reports back
 * through the private flowHandler, and onStepResult picks the next step. Page requests (device
 * check, keys, card preprocessing) go out through RequestDataListener, and their callbacks resume
 * the chain. The ended flag is the shared state that makes every result arriving after finish,
 * interrupt or stop be ignored. Callers check valid before start and call stop when leaving;
 * subclasses fix the flow type and implement the three reports.
 */
package com.lanlador.paysdk.framework.mposdriver.posflow;

import android.app.Activity;
import android.util.Log;

import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApiEnum;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.BtDevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.controller.IBtDevScanViewHolder;
import com.lanlador.paysdk.framework.mposdriver.handler.DevApiFlowHandler;
import com.lanlador.paysdk.framework.mposdriver.handler.DevApiUiHandler;
import com.lanlador.paysdk.framework.mposdriver.posflow.callback.CheckDevCallback;
import com.lanlador.paysdk.framework.mposdriver.posflow.callback.PreProcessCardInfoCallback;
import com.lanlador.paysdk.framework.mposdriver.posflow.callback.SignTpkCallback;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;
import com.lanlador.paysdk.framework.mposdriver.vo.GetKsnVO;
import com.lanlador.paysdk.framework.mposdriver.vo.SignTpkVO;

/**
 * 刷卡流程:打开驱动 → 选择并连接蓝牙设备 → 读序列号 → 页面核对设备 → 签到(会话有效时跳过)
 * → 读卡 → 卡信息预处理(驱动需要时) → 手机上输密码(需要时) → 结束。
 * 每一步通过flowStep报告,结果为flowFinished或flowInterrupted,只报告一次。
 */
public abstract class PosFlow<T extends CommonVO> {

	private static final String TAG = "PosFlow";

	/**
	 * 流程向页面请求的数据
	 */
	public interface RequestDataListener {
		//核对设备是否为当前启用设备
		void checkDev(String posId, CheckDevCallback callback);

		//取得工作密钥
		void signTpk(String ksn, DevApiEnum.TYPE_SIGNTPK signTpkType, SignTpkCallback callback);

		//预处理卡信息(取得卡号)
		void preProcessCardInfo(BankCardInfoVO vo, DevApiEnum.TYPE_PREPROCESS_CARDINFO preProcessCardInfoType, PreProcessCardInfoCallback callback);
	}

	protected final DevApi devApi;
	protected final Activity activity;
	protected final DevApiUiHandler uiHandler;
	protected final AttachParam attachParam;
	protected final FlowEnum.EnumFlowType flowType;
	protected final RequestDataListener requestDataListener;
	/**
	 * Taken from the GetKsn result and reused for the device check and sign-in; cleared on each
	 * start.
	 */
	protected String ksn;
	/**
	 * True once the flow has finished, been interrupted or been stopped; start clears it again.
	 */
	private boolean ended;

	/**
	 * Driver results arrive here. Step results are dropped once the flow has ended, and interrupts
	 * go through interrupt, which checks ended itself.
	 */
	private final DevApiFlowHandler flowHandler = new DevApiFlowHandler() {
		@Override
		public void handleStepResult(FlowEnum.EnumFlowStep step, CommonVO vo) {
			if (!ended) {
				onStepResult(step, vo);
			}
		}

		@Override
		public void handleInterrupt(CommonVO vo) {
			PosFlow.this.interrupt(vo);
		}
	};

	public PosFlow(DevApi devApi, Activity activity, DevApiUiHandler uiHandler, AttachParam attachParam,
				   FlowEnum.EnumFlowType flowType, RequestDataListener requestDataListener) {
		this.devApi = devApi;
		this.activity = activity;
		this.uiHandler = uiHandler;
		this.attachParam = attachParam;
		this.flowType = flowType;
		this.requestDataListener = requestDataListener;
	}

	/**
	 * 校验流程能否开始
	 */
	public boolean valid() {
		// A missing driver, activity, UI handler or model, or a model marked invalid, blocks the
		// start.
		if (devApi == null || activity == null || uiHandler == null || devApi.getDeviceModel() == null || !devApi.getDeviceModel().isValid()) {
			return false;
		}
		// Bluetooth drivers also need a scan view holder, because connectDev shows it when the
		// device is not connected.
		return !(devApi instanceof BtDevApi) || ((BtDevApi) devApi).getBtDevScanViewHolder() != null;
	}

	public void start() {
		// Resetting the state lets the same object start again after an earlier end.
		ended = false;
		ksn = null;
		// init must come before openDev, so the driver already holds the flow handler through
		// which it reports OpenDev.
		devApi.init(activity, uiHandler, flowType, flowHandler, attachParam);
		step(FlowEnum.EnumFlowStep.OpenDev);
		devApi.openDev();
	}

	/**
	 * 结束流程并释放驱动,之后驱动的回调不再处理
	 */
	public void stop() {
		// Set first, so that any late driver or page callback sees the flow as ended.
		ended = true;
		// A null token removes every pending callback and message queued on the handler.
		flowHandler.removeCallbacksAndMessages(null);
		devApi.release();
		if (devApi instanceof BtDevApi && ((BtDevApi) devApi).getBtDevScanViewHolder() != null) {
			((BtDevApi) devApi).getBtDevScanViewHolder().dismiss();
		}
	}

	private void onStepResult(FlowEnum.EnumFlowStep step, CommonVO vo) {
		// Logs, for example, "SwiperPay SearchCard -> true"; a null result logs null instead of a
		// flag.
		Log.d(TAG, flowType + " " + step + " -> " + (vo == null ? null : vo.isSuccess()));
		// A null or failed result at any step ends the flow as interrupted.
		if (vo == null || !vo.isSuccess()) {
			interrupt(vo);
			return;
		}
		switch (step) {
			case OpenDev:
				connectDev();
				break;
			case ConnectDev:
				step(FlowEnum.EnumFlowStep.GetKsn);
				devApi.readKsn();
				break;
			case GetKsn:
				// Expects the driver to report GetKsn with a GetKsnVO; any other type would throw
				// ClassCastException here.
				ksn = ((GetKsnVO) vo).getKsn();
				onKsn((GetKsnVO) vo);
				break;
			case SignTpk:
				searchCard();
				break;
			case SearchCard:
				onCard((BankCardInfoVO) vo);
				break;
			// Every other step finishes the flow with its result.
			default:
				//EnterPin, PrintBill
				finish(vo);
		}
	}

	private void connectDev() {
		step(FlowEnum.EnumFlowStep.ConnectDev);
		if (devApi instanceof BtDevApi && flowType == FlowEnum.EnumFlowType.IdentifyDev && devApi.isConnected()) {
			//绑定设备时总让用户选择设备,先断开之前的连接
			devApi.disconnectDev();
		}
		if (devApi instanceof BtDevApi && !devApi.isConnected()) {
			IBtDevScanViewHolder scanViewHolder = ((BtDevApi) devApi).getBtDevScanViewHolder();
			scanViewHolder.show();
		} else {
			// Non-Bluetooth drivers, and devices that are already connected, get ConnectDev
			// success reported through flowHandler right away, just like a driver result.
			flowHandler.connectDev(CommonVO.obtainSuccessed());
		}
	}

	private void onKsn(GetKsnVO vo) {
		// Identify ends with the serial and print goes straight to printing. Swiping flows with a
		// listener check the device first, and those without one read the card at once, as the
		// card-number flow does.
		if (flowType == FlowEnum.EnumFlowType.IdentifyDev) {
			finish(vo);
		} else if (flowType == FlowEnum.EnumFlowType.PrintBill) {
			step(FlowEnum.EnumFlowStep.PrintBill);
			devApi.printBill(attachParam.getPrintBill());
		} else if (requestDataListener != null) {
			step(FlowEnum.EnumFlowStep.CheckDev);
			requestDataListener.checkDev(ksn, new CheckDevCallback() {
				@Override
				public void callback(CommonVO vo) {
					// Page answers can arrive after stop or interrupt, and are ignored then.
					if (ended) {
						return;
					}
					if (vo == null || !vo.isSuccess()) {
						interrupt(vo);
					} else {
						signTpk();
					}
				}
			});
		} else {
			searchCard();
		}
	}

	private void signTpk() {
		// Sign-in is skipped when the driver needs no keys or when DevApi.isSession(ksn) is true;
		// the card is read directly instead.
		if (devApi.signTpkType == DevApiEnum.TYPE_SIGNTPK.NONE || DevApi.isSession(ksn)) {
			searchCard();
			return;
		}
		step(FlowEnum.EnumFlowStep.SignTpk);
		requestDataListener.signTpk(ksn, devApi.signTpkType, new SignTpkCallback() {
			@Override
			public void callback(SignTpkVO vo) {
				if (ended) {
					return;
				}
				if (vo == null || !vo.isSuccess()) {
					interrupt(vo);
				} else {
					// The keys go to the driver. Its SignTpk result then leads to searchCard in
					// onStepResult.
					devApi.signTpk(vo.getTrackKey(), vo.getTrackCheck(), vo.getPinKey(), vo.getPinCheck(), vo.getMacKey(), vo.getMacCheck());
				}
			}
		});
	}

	private void searchCard() {
		step(FlowEnum.EnumFlowStep.SearchCard);
		devApi.searchCard();
	}

	private void onCard(BankCardInfoVO vo) {
		// Card-number flows end with the raw read, skipping preprocessing and PIN entry.
		if (flowType == FlowEnum.EnumFlowType.SwiperGetCardNo) {
			finish(vo);
			return;
		}
		// Balance flows get OpeType.Balance; every other flow reaching this line gets Pay.
		vo.setOpeType(flowType == FlowEnum.EnumFlowType.SwiperBalance ? BankCardInfoVO.OpeType.Balance : BankCardInfoVO.OpeType.Pay);
		// Preprocessing runs only when the driver asks for it and a page listener exists;
		// otherwise the read goes straight to the PIN check.
		if (devApi.preprocessCardInfoType != DevApiEnum.TYPE_PREPROCESS_CARDINFO.NONE && requestDataListener != null) {
			step(FlowEnum.EnumFlowStep.PreProcessCardInfo);
			requestDataListener.preProcessCardInfo(vo, devApi.preprocessCardInfoType, new PreProcessCardInfoCallback() {
				@Override
				public void callback(BankCardInfoVO vo) {
					if (ended) {
						return;
					}
					if (vo == null || !vo.isSuccess()) {
						interrupt(vo);
					} else {
						enterPin(vo);
					}
				}
			});
		} else {
			enterPin(vo);
		}
	}

	private void enterPin(BankCardInfoVO vo) {
		// Only a card marked as needing a PIN opens the phone-side dialog. Its result comes back
		// as an EnterPin step, which onStepResult finishes in its default branch.
		if (vo.isNeedInputPin()) {
			step(FlowEnum.EnumFlowStep.EnterPin);
			devApi.showPinDialog();
		} else {
			finish(vo);
		}
	}

	/**
	 * The single place where step changes reach the subclass.
	 */
	private void step(FlowEnum.EnumFlowStep step) {
		flowStep(step);
	}

	@SuppressWarnings("unchecked")
	private void finish(CommonVO vo) {
		// Unlike interrupt, finish does not test ended. Every path that reaches it has already
		// checked ended, in handleStepResult or in a page callback.
		ended = true;
		// Unchecked cast: the result must match T, for example GetKsnVO for IdentifyDevPosFlow and
		// BankCardInfoVO for the swiping flows.
		flowFinished((T) vo);
	}

	private void interrupt(CommonVO vo) {
		// Makes sure flowInterrupted is reported at most once, even if the driver and the page
		// both fail.
		if (ended) {
			return;
		}
		ended = true;
		flowInterrupted(vo);
	}

	/**
	 * Called once with the final result when the flow completes.
	 */
	public abstract void flowFinished(T vo);

	/**
	 * Called at most once, with the failing result, which may be null.
	 */
	public abstract void flowInterrupted(CommonVO vo);

	/**
	 * Called on entering each step, before the matching driver or page request is made.
	 */
	public abstract void flowStep(FlowEnum.EnumFlowStep step);
}
