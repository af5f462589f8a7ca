package com.lanlador.paysdk.framework.mposdriver.jinhonglin;

import com.jhl.sdk.JhlBtController;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.BtSkbDevApi;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;
import com.lanlador.paysdk.framework.mposdriver.vo.GetKsnVO;
import com.lanlador.paysdk.framework.mposdriver.vo.PrintBillVO;

/**
 * 金宏霖蓝牙刷卡宝的打印部分:连接设备、读序列号、打印小票(PrintBillPosFlow)。读卡不在此驱动中。
 */
public class JinhonglinBtSkbService extends BtSkbDevApi {

	private final JhlBtLink link = new JhlBtLink(false, "JHL") {
		@Override
		public void onSerialNumber(String serialNumber) {
			if (controller != null) {
				flowHandler.getKsn(GetKsnVO.obtain(serialNumber));
			}
		}
	};

	@Override
	public void scanDevices(String[] deviceScanFilter) {
		link.filters = deviceScanFilter;
	}

	@Override
	public void connect2() {
		if (link.open(activity, uiHandler, flowHandler, scanViewHolder)) {
			flowHandler.openDev(CommonVO.obtainSuccessed());
		}
	}

	@Override
	public boolean isConnected() {
		return link.controller.isConnected();
	}

	@Override
	public void cancel() {
		if (scanViewHolder != null) {
			scanViewHolder.show();
		}
	}

	@Override
	public void disconnectDev() {
		link.disconnect();
	}

	@Override
	public void startRead() {
		if (!link.readSerial()) {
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
		link.controller.print(printBillVO.toLines(), new JhlBtController.PrintCallback() {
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

	@Override
	public void release() {
		link.release();
	}
}
