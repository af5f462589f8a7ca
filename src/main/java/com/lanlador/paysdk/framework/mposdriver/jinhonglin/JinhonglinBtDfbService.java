package com.lanlador.paysdk.framework.mposdriver.jinhonglin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.jhl.sdk.JhlBtController;
import com.jhl.sdk.JhlBtListener;
import com.lanlador.paysdk.framework.mposdriver.amount.AmountUtils;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApiEnum;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.BtDfbDevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.controller.IBtDevScanController;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;
import com.lanlador.paysdk.framework.mposdriver.vo.GetKsnVO;

import java.util.List;
import java.util.Map;

/**
 * 金宏霖M60蓝牙点付宝:设备上输入密码,单密钥签到。请求经controller发出,结果由listener转给flowHandler。
 */
public class JinhonglinBtDfbService extends BtDfbDevApi {
	private final static String LOG_TAG = "JinhonglinBtDfbService";
	private final static String[] DEVICE_NAME_FILTERS = new String[]{"JHL", "M60"};
	private JhlBtController controller;
	private boolean stopped = false;
	private String[] filters;

	public JinhonglinBtDfbService() {
		super();
		signTpkType = DevApiEnum.TYPE_SIGNTPK.SINGLE;
	}

	@Override
	public void scanDevices(String[] deviceScanFilter) {
		this.filters = deviceScanFilter;
	}

	@Override
	public void connect2() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			flowHandler.openDev(CommonVO.obtainFailed("本机没有找到蓝牙硬件或驱动"));
			return;
		}
		int cnt = 0;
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
		if (stopped) {
			return;
		}
		if (!bluetoothAdapter.isEnabled()) {
			flowHandler.openDev(CommonVO.obtainFailed("打开蓝牙设备失败"));
			return;
		}

		controller = JhlBtController.getInstance(activity.getApplicationContext());
		controller.setListener(listener);
		scanViewHolder.setBtDevScanController(scanController = new IBtDevScanController() {
			@Override
			public void init() {
			}

			@Override
			public void scan() {
				uiHandler.showText("正在搜索蓝牙...");
				uiHandler.showAnim(FlowEnum.EnumAnim.PlsPlugOrOnDev);
				controller.startScan(filters != null ? filters : DEVICE_NAME_FILTERS, 120);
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
				flowHandler.interrupt(CommonVO.obtainSuccessed());
			}

			@Override
			public void destory() {
			}
		});
		scanController.init();
		flowHandler.openDev(CommonVO.obtainSuccessed());
	}

	@Override
	public boolean isConnected() {
		return controller.isConnected();
	}

	@Override
	public void cancel() {
		if (scanViewHolder != null) {
			scanViewHolder.show();
		}
	}

	@Override
	public void disconnectDev() {
		if (controller != null) {
			controller.disconnect();
		}
	}

	@Override
	public void startRead() {
		if (isConnected()) {
			uiHandler.showText("读取中，请稍候...");
			controller.getSerialNumber();
		} else {
			cancel();
		}
	}

	/**
	 * 签到:装入PIN、磁道、MAC工作密钥(密钥+校验值)
	 */
	@Override
	public void startTransaction(String trackKey, String trackCheck, String pinKey, String pinCheck, String macKey, String macCheck) {
		if (isConnected()) {
			uiHandler.showText("设备签到中,请稍候...");
			uiHandler.showAnim(FlowEnum.EnumAnim.DevSigning);
			controller.loadWorkKeys(pinKey + pinCheck, trackKey + trackCheck, macKey + macCheck);
		} else {
			cancel();
		}
	}

	@Override
	public void stopRead() {
		if (flowType != FlowEnum.EnumFlowType.SwiperGetCardNo && flowType != FlowEnum.EnumFlowType.SwiperBalance && flowType != FlowEnum.EnumFlowType.SwiperPay) {
			flowHandler.searchCard(BankCardInfoVO.obtainFailed("内部逻辑错误,请重新打开页面再试"));
			return;
		}
		bankCardInfo = null;
		if (!isConnected()) {
			cancel();
			return;
		}
		boolean cardNoOnly = flowType == FlowEnum.EnumFlowType.SwiperGetCardNo;
		if (cardNoOnly) {
			uiHandler.showText("请刷磁条卡或插入芯片卡...");
			uiHandler.showAnim(FlowEnum.EnumAnim.PlsSwiper);
		} else {
			uiHandler.showText("请刷磁条卡或插入芯片卡并输入密码...");
			uiHandler.showAnim(FlowEnum.EnumAnim.PlsSwiperPwd);
		}
		String amount = flowType == FlowEnum.EnumFlowType.SwiperPay && price != null ? AmountUtils.toCents(price) : "0";
		controller.readCard(amount, 60, cardNoOnly, !cardNoOnly);
	}

	private JhlBtListener listener = new JhlBtListener() {
		@Override
		public void onScanResult(List<BluetoothDevice> devices) {
			if (scanViewHolder != null) {
				if (devices.size() > 0) {
					uiHandler.showAnim(FlowEnum.EnumAnim.PlsConnectDev);
				}
				scanViewHolder.setDevices(devices);
				scanViewHolder.refresh();
			}
		}

		@Override
		public void onScanTimeout() {
			if (scanViewHolder != null) {
				scanViewHolder.onScanTimeout();
			}
		}

		@Override
		public void onConnected(BluetoothDevice device) {
			if (scanViewHolder != null) {
				scanViewHolder.setConnectedDevice(device);
			}
			uiHandler.showTip(device.getName() + "连接成功");
			flowHandler.connectDev(CommonVO.obtainSuccessed());
		}

		@Override
		public void onConnectFailed(BluetoothDevice device) {
			uiHandler.showTip(device.getName() + "连接失败");
			if (scanViewHolder != null) {
				scanViewHolder.connectFailed();
			}
			flowHandler.connectDev(CommonVO.obtainFailed());
		}

		@Override
		public void onSerialNumber(String serialNumber) {
			if (controller == null) {
				return;
			}
			// 序列号保存在orderNo,签到成功后作为会话标识
			orderNo = serialNumber;
			Log.d(LOG_TAG, "ksn = " + orderNo);
			flowHandler.getKsn(orderNo != null ? GetKsnVO.obtain(orderNo) : GetKsnVO.obtainFailed("获取序列号失败,请重新打开页面再试"));
		}

		@Override
		public void onLoadWorkKeys(boolean success) {
			if (success) {
				DevApi.setSession(true, orderNo);
				flowHandler.signTpk(CommonVO.obtainSuccessed());
			} else {
				flowHandler.signTpk(CommonVO.obtainFailed("更新工作密钥失败！"));
			}
		}

		@Override
		public void onCardRead(Map<String, String> card) {
			String cardNo = card.get("PAN");
			boolean ic = "1".equals(card.get("ICFLAG"));
			if (flowType == FlowEnum.EnumFlowType.SwiperGetCardNo) {
				bankCardInfo = BankCardInfoVO.obtainCardNo(cardNo, ic ? BankCardInfoVO.CardType.Ic : BankCardInfoVO.CardType.Mcr);
			} else if (ic) {
				bankCardInfo = BankCardInfoVO.obtainIc(orderNo, cardNo, "", card.get("TRACK2LEN"), card.get("TRACK2"), card.get("EXPIRY"),
						card.get("CARDSEQ") == null ? "" : card.get("CARDSEQ"), card.get("ICDATA"), card.get("PINBLOCK"));
				bankCardInfo.setEncTrack3("");
				bankCardInfo.setTrack3Length("0");
			} else {
				bankCardInfo = BankCardInfoVO.obtainMcr(orderNo, cardNo, "", card.get("TRACK2LEN"), card.get("TRACK2"),
						card.get("TRACK3LEN"), card.get("TRACK3"), card.get("EXPIRY"), card.get("PINBLOCK"));
			}
			flowHandler.searchCard(bankCardInfo);
		}

		@Override
		public void onPinBlock(String pinBlock) {
		}

		@Override
		public void onError(int code, String message) {
			Log.d(LOG_TAG, "onError:" + code + "," + message);
			String errorMsg;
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
	};

	@Override
	public void release() {
		stopped = true;
		if (controller != null) {
			controller.cancel();
			controller = null;
		}
		if (scanController != null) {
			scanController.destory();
			scanController = null;
		}
	}
}
