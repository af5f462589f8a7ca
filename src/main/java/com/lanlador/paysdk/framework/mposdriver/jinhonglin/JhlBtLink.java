/*
 * Shared Bluetooth link used by the A80 and M60 drivers. open turns Bluetooth on, binds the JHL
 * controller and hands this object to the scan screen. The screen then drives scan and connect,
 * and the device callbacks arrive here and go on as results to the DevApiFlowHandler while the UI
 * handler shows progress. readSerial stores the serial in ksn, and a successful signIn makes it
 * the session id. The card and PIN callbacks are empty here so that drivers can override them.
 * release stops everything and leaves controller null.
 */
package com.lanlador.paysdk.framework.mposdriver.jinhonglin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.jhl.sdk.JhlBtController;
import com.jhl.sdk.JhlBtListener;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.controller.IBtDevScanController;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.controller.IBtDevScanViewHolder;
import com.lanlador.paysdk.framework.mposdriver.handler.DevApiFlowHandler;
import com.lanlador.paysdk.framework.mposdriver.handler.DevApiUiHandler;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;
import com.lanlador.paysdk.framework.mposdriver.vo.GetKsnVO;

import java.util.List;
import java.util.Map;

/**
 * 两款金宏霖蓝牙驱动(A80、M60)共用的部分:打开蓝牙、交给搜索界面的搜索/连接操作、读序列号、签到,以及设备回调中与机型无关的部分。
 * 读卡、密码的回调由驱动覆盖。
 */
class JhlBtLink implements JhlBtListener, IBtDevScanController {
	private final static String LOG_TAG = "JhlBtLink";
	private final String[] defaultFilters;
	/**
	 * Scan name filters set by the driver; while this is null, scan uses the filters given to the
	 * constructor.
	 */
	String[] filters;
	JhlBtController controller;
	/** 序列号,签到成功后作为会话标识 */
	String ksn;
	/**
	 * Set by release and never cleared here, so the enable loop and any later open stop early.
	 */
	private boolean stopped = false;
	private DevApiUiHandler uiHandler;
	private DevApiFlowHandler flowHandler;
	private IBtDevScanViewHolder scanViewHolder;

	JhlBtLink(String... defaultFilters) {
		this.defaultFilters = defaultFilters;
	}

	/**
	 * 打开蓝牙并把控制器交给搜索界面;失败时报给flowHandler.openDev,返回false
	 */
	boolean open(Activity activity, DevApiUiHandler uiHandler, DevApiFlowHandler flowHandler, IBtDevScanViewHolder scanViewHolder) {
		this.uiHandler = uiHandler;
		this.flowHandler = flowHandler;
		this.scanViewHolder = scanViewHolder;
		// Clears the serial from an earlier session, so sign-in can't reuse it.
		ksn = null;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			flowHandler.openDev(CommonVO.obtainFailed("本机没有找到蓝牙硬件或驱动"));
			return false;
		}
		int cnt = 0;
		// Makes up to three enable attempts one second apart, which blocks the calling thread for
		// about three seconds at most; release can cut the wait short through stopped.
		while (!bluetoothAdapter.isEnabled() && cnt < 3 && !stopped) {
			uiHandler.showTip("正在打开蓝牙设备,请稍候...");
			bluetoothAdapter.enable();
			cnt++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// After a release during the wait, this returns false without reporting anything through
		// openDev.
		if (stopped) {
			return false;
		}
		if (!bluetoothAdapter.isEnabled()) {
			flowHandler.openDev(CommonVO.obtainFailed("打开蓝牙设备失败"));
			return false;
		}
		// controller is set only once Bluetooth is on; the methods that use it directly assume
		// open succeeded.
		controller = JhlBtController.getInstance(activity.getApplicationContext());
		controller.setListener(this);
		scanViewHolder.setBtDevScanController(this);
		return true;
	}

	/** 读序列号;未连接时返回false */
	boolean readSerial() {
		if (!controller.isConnected()) {
			return false;
		}
		uiHandler.showText("读取中，请稍候...");
		controller.getSerialNumber();
		return true;
	}

	/** 签到:装入PIN、磁道、MAC工作密钥(密钥+校验值);未连接时返回false */
	boolean signIn(String trackKey, String trackCheck, String pinKey, String pinCheck, String macKey, String macCheck) {
		if (!controller.isConnected()) {
			return false;
		}
		uiHandler.showText("设备签到中,请稍候...");
		uiHandler.showAnim(FlowEnum.EnumAnim.DevSigning);
		// Each key is sent with its check value appended, in PIN, track, MAC order, which differs
		// from this method's parameter order.
		controller.loadWorkKeys(pinKey + pinCheck, trackKey + trackCheck, macKey + macCheck);
		return true;
	}

	/** 读到的卡数据;只取卡号时只有卡号和卡类型 */
	BankCardInfoVO cardInfo(Map<String, String> card, boolean cardNoOnly, String pinBlock) {
		String cardNo = card.get("PAN");
		// ICFLAG "1" marks an IC card; any other value, including a missing one, is treated as
		// magnetic stripe.
		boolean ic = "1".equals(card.get("ICFLAG"));
		if (cardNoOnly) {
			return BankCardInfoVO.obtainCardNo(cardNo, ic ? BankCardInfoVO.CardType.Ic : BankCardInfoVO.CardType.Mcr);
		}
		if (!ic) {
			return BankCardInfoVO.obtainMcr(ksn, cardNo, "", card.get("TRACK2LEN"), card.get("TRACK2"),
					card.get("TRACK3LEN"), card.get("TRACK3"), card.get("EXPIRY"), pinBlock);
		}
		// The IC path has no track 3, so the track 3 fields are set to empty with length "0", and
		// a missing CARDSEQ becomes "".
		BankCardInfoVO info = BankCardInfoVO.obtainIc(ksn, cardNo, "", card.get("TRACK2LEN"), card.get("TRACK2"), card.get("EXPIRY"),
				card.get("CARDSEQ") == null ? "" : card.get("CARDSEQ"), card.get("ICDATA"), pinBlock);
		info.setEncTrack3("");
		info.setTrack3Length("0");
		return info;
	}

	void disconnect() {
		if (controller != null) {
			controller.disconnect();
		}
	}

	void release() {
		stopped = true;
		if (controller != null) {
			// Cancelling and then nulling marks the link as released; onSerialNumber and the A80
			// onPinBlock check for null.
			controller.cancel();
			controller = null;
		}
	}

	@Override
	public void init() {
	}

	@Override
	public void scan() {
		uiHandler.showText("正在搜索蓝牙...");
		uiHandler.showAnim(FlowEnum.EnumAnim.PlsPlugOrOnDev);
		// Driver-set filters take precedence over the defaults; 120 is passed to startScan as
		// given.
		controller.startScan(filters != null ? filters : defaultFilters, 120);
	}

	@Override
	public void stopScan() {
		controller.stopScan();
	}

	@Override
	public void connect(BluetoothDevice device) {
		uiHandler.showTip(device.getName() + "连接中,请稍候...");
		controller.connect(device);
	}

	@Override
	public void interrupt() {
		// Reported as a successful interrupt, because the user chose to stop.
		flowHandler.interrupt(CommonVO.obtainSuccessed());
	}

	@Override
	public void destory() {
	}

	@Override
	public void onScanResult(List<BluetoothDevice> devices) {
		// The connect animation appears only when at least one device was found, but the list is
		// passed on even when it is empty.
		if (devices.size() > 0) {
			uiHandler.showAnim(FlowEnum.EnumAnim.PlsConnectDev);
		}
		scanViewHolder.setDevices(devices);
		scanViewHolder.refresh();
	}

	@Override
	public void onScanTimeout() {
		scanViewHolder.onScanTimeout();
	}

	@Override
	public void onConnected(BluetoothDevice device) {
		scanViewHolder.setConnectedDevice(device);
		uiHandler.showTip(device.getName() + "连接成功");
		// The screen and the tip are updated first, then the connect result goes to the flow.
		flowHandler.connectDev(CommonVO.obtainSuccessed());
	}

	@Override
	public void onConnectFailed(BluetoothDevice device) {
		uiHandler.showTip(device.getName() + "连接失败");
		scanViewHolder.connectFailed();
		flowHandler.connectDev(CommonVO.obtainFailed());
	}

	@Override
	public void onSerialNumber(String serialNumber) {
		// Ignores a serial that arrives after release.
		if (controller == null) {
			return;
		}
		ksn = serialNumber;
		Log.d(LOG_TAG, "ksn = " + ksn);
		// A null serial is reported as a failure that asks the user to reopen the page.
		flowHandler.getKsn(ksn != null ? GetKsnVO.obtain(ksn) : GetKsnVO.obtainFailed("获取序列号失败,请重新打开页面再试"));
	}

	@Override
	public void onLoadWorkKeys(boolean success) {
		if (success) {
			// The session is marked open with the stored ksn before the flow is told that sign-in
			// succeeded.
			DevApi.setSession(true, ksn);
			flowHandler.signTpk(CommonVO.obtainSuccessed());
		} else {
			flowHandler.signTpk(CommonVO.obtainFailed("更新工作密钥失败！"));
		}
	}

	@Override
	public void onCardRead(Map<String, String> card) {
	}

	@Override
	public void onPinBlock(String pinBlock) {
	}

	@Override
	public void onError(int code, String message) {
		Log.d(LOG_TAG, "onError:" + code + "," + message);
		String errorMsg;
		// Known error codes get messages, others show the raw code, and every error interrupts the
		// flow.
		if (code == JhlBtController.ERR_TIMEOUT) {
			errorMsg = "超时";
		} else if (code == JhlBtController.ERR_PIN_EMPTY) {
			errorMsg = "密码输入为空";
		} else if (code == JhlBtController.ERR_NO_KEY) {
			errorMsg = "设备未签到";
		} else {
			errorMsg = "错误码：" + code;
		}
		flowHandler.interrupt(CommonVO.obtainFailed(errorMsg));
	}
}
