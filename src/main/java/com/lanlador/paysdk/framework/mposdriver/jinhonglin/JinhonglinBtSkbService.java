package com.lanlador.paysdk.framework.mposdriver.jinhonglin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.jhl.sdk.JhlBtController;
import com.jhl.sdk.JhlBtListener;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.BtSkbDevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.controller.IBtDevScanController;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;
import com.lanlador.paysdk.framework.mposdriver.vo.GetKsnVO;
import com.lanlador.paysdk.framework.mposdriver.vo.PrintBillVO;

import java.util.List;
import java.util.Map;

/**
 * 金宏霖蓝牙刷卡宝的打印部分:连接设备、读序列号、打印小票(PrintBillPosFlow)。读卡不在此驱动中。
 */
public class JinhonglinBtSkbService extends BtSkbDevApi {
	private final static String[] DEVICE_NAME_FILTERS = new String[]{"JHL"};
	private JhlBtController controller;
	private String[] filters;

	@Override
	public void scanDevices(String[] deviceScanFilter) {
		this.filters = deviceScanFilter;
	}

	@Override
	public void connect2() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			flowHandler.openDev(CommonVO.obtainFailed("请打开蓝牙"));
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
			controller.getSerialNumber();
		} else {
			cancel();
		}
	}

	@Override
	public void startTransaction(String trackKey, String trackCheck, String pinKey, String pinCheck, String macKey, String macCheck) {
		flowHandler.signTpk(CommonVO.obtainFailed("该设备不支持签到"));
	}

	@Override
	public void stopRead() {
		flowHandler.searchCard(BankCardInfoVO.obtainFailed("该设备不支持刷卡"));
	}

	@Override
	public void printBill(PrintBillVO printBillVO) {
		if (!isConnected()) {
			cancel();
			return;
		}
		uiHandler.showText("正在打印,请稍候...");
		controller.print(printBillVO.toLines(), new JhlBtController.PrintCallback() {
			@Override
			public void onPrintResult(boolean success) {
				CommonVO vo = success ? CommonVO.obtainSuccessed() : CommonVO.obtainFailed("打印失败");
				if (success) {
					vo.setMsg("打印完成");
				}
				flowHandler.printBill(vo);
			}
		});
	}

	private JhlBtListener listener = new JhlBtListener() {
		@Override
		public void onScanResult(List<BluetoothDevice> devices) {
			if (scanViewHolder != null) {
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
			flowHandler.connectDev(CommonVO.obtainSuccessed());
		}

		@Override
		public void onConnectFailed(BluetoothDevice device) {
			if (scanViewHolder != null) {
				scanViewHolder.connectFailed();
			}
			flowHandler.connectDev(CommonVO.obtainFailed());
		}

		@Override
		public void onSerialNumber(String serialNumber) {
			if (controller != null) {
				flowHandler.getKsn(GetKsnVO.obtain(serialNumber));
			}
		}

		@Override
		public void onLoadWorkKeys(boolean success) {
		}

		@Override
		public void onCardRead(Map<String, String> card) {
		}

		@Override
		public void onPinBlock(String pinBlock) {
		}

		@Override
		public void onError(int code, String message) {
			flowHandler.interrupt(CommonVO.obtainFailed("错误码：" + code));
		}
	};

	@Override
	public void release() {
		if (controller != null) {
			controller.cancel();
			controller = null;
		}
		scanController = null;
	}
}
