/*
 * A80 driver built on BtSwiperDevApi that uses JhlBtLink with its own scan filters and double-key
 * sign-in. openDev opens the link and, in balance and pay flows, builds the phone PIN keyboard.
 * searchCard asks the device to read a card, and onCardRead passes the card to the flow.
 * showPinDialog then collects a 6-digit PIN, enterPin has the device encrypt it, and onPinBlock
 * returns it with the card data. Whenever the device is not connected, cancel brings the scan
 * screen back.
 */
package com.lanlador.paysdk.framework.mposdriver.jinhonglin;

import com.lanlador.paysdk.framework.mposdriver.amount.AmountUtils;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApiEnum;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.BtSwiperDevApi;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;
import com.lanlador.paysdk.framework.mposdriver.widget.keyboard.PayKeyboradDialog;

import java.util.Map;

/**
 * 金宏霖A80蓝牙手刷(磁条/IC):手机密码键盘输入密码,由设备用PIN工作密钥加密;双密钥签到。
 */
public class JinhonglinBlueEmvService extends BtSwiperDevApi {
	private PayKeyboradDialog pinDialog;

	private final JhlBtLink link = new JhlBtLink("A80", "XFTLY") {
		@Override
		public void onCardRead(Map<String, String> card) {
			// The card is built with an empty PIN block; in the get-card-number flow it holds only
			// the number and the card type.
			bankCardInfo = cardInfo(card, flowType == FlowEnum.EnumFlowType.SwiperGetCardNo, "");
			if (flowType != FlowEnum.EnumFlowType.SwiperGetCardNo) {
				// 密码在手机上输入
				bankCardInfo.setNeedInputPin(true);
			}
			flowHandler.searchCard(bankCardInfo);
		}

		@Override
		public void onPinBlock(String pinBlock) {
			// Drops a PIN block that arrives after release or before any card was read.
			if (controller == null || bankCardInfo == null) {
				return;
			}
			bankCardInfo.setEncPin(pinBlock);
			flowHandler.enterPin(bankCardInfo);
		}
	};

	public JinhonglinBlueEmvService() {
		super();
		signTpkType = DevApiEnum.TYPE_SIGNTPK.DOUBLE;
	}

	@Override
	public void setScanName(String[] deviceScanFilter) {
		link.filters = deviceScanFilter;
	}

	@Override
	public void openDev() {
		// On failure open has already reported through openDev or was stopped, so nothing more is
		// sent.
		if (!link.open(activity, uiHandler, flowHandler, scanViewHolder)) {
			return;
		}
		// 只有余额和支付流程需要在手机上输入密码
		if (flowType == FlowEnum.EnumFlowType.SwiperBalance || flowType == FlowEnum.EnumFlowType.SwiperPay) {
			pinDialog = new PayKeyboradDialog(this.activity) {
				@Override
				public void onInputComplete(String inputedPwd) {
					// 99 is the only type that enterPin acts on.
					JinhonglinBlueEmvService.this.enterPin(99);
				}

				@Override
				public void onCancel() {
					flowHandler.interrupt(CommonVO.obtainSuccessed());
				}

				@Override
				public void onDismiss() {
				}
			}.create();
		}
		flowHandler.openDev(CommonVO.obtainSuccessed());
	}

	@Override
	public boolean isConnected() {
		// Assumes open succeeded, because controller is null until then.
		return link.controller.isConnected();
	}

	@Override
	public void cancel() {
		if (scanViewHolder != null) {
			// Showing the scan screen again lets the user reconnect a device before the flow goes
			// on.
			scanViewHolder.show();
		}
	}

	@Override
	public void disconnectDev() {
		link.disconnect();
	}

	@Override
	public void readKsn() {
		if (!link.readSerial()) {
			cancel();
		}
	}

	/**
	 * 签到:PIN密钥与磁道密钥分开,MAC密钥同签到返回的第三组
	 */
	@Override
	public void signTpk(String trackKey, String trackCheck, String pinKey, String pinCheck, String macKey, String macCheck) {
		if (!link.signIn(trackKey, trackCheck, pinKey, pinCheck, macKey, macCheck)) {
			cancel();
		}
	}

	@Override
	public void searchCard() {
		// Only the three swiper flows can read a card; any other flow type is reported as a
		// failure.
		if (flowType != FlowEnum.EnumFlowType.SwiperGetCardNo && flowType != FlowEnum.EnumFlowType.SwiperBalance && flowType != FlowEnum.EnumFlowType.SwiperPay) {
			flowHandler.searchCard(BankCardInfoVO.obtainFailed("内部逻辑错误,请重新打开页面再试"));
			return;
		}
		// Clears the previous card, so a late PIN block can't be attached to it.
		bankCardInfo = null;
		if (!isConnected()) {
			cancel();
			return;
		}
		uiHandler.showText("请刷磁条卡或插入芯片卡...");
		uiHandler.showAnim(FlowEnum.EnumAnim.PlsSwiper);
		// A pay flow with a price sends the amount in cents through AmountUtils.toCents, while
		// every other case sends "0"; 60 is passed as given, and the third argument asks for the
		// card number only.
		String amount = flowType == FlowEnum.EnumFlowType.SwiperPay && price != null ? AmountUtils.toCents(price) : "0";
		link.controller.readCard(amount, 60, flowType == FlowEnum.EnumFlowType.SwiperGetCardNo, false);
	}

	@Override
	public void showPinDialog() {
		uiHandler.showText("请输入密码");
		// pinDialog is created only in balance and pay flows.
		pinDialog.clearPassword();
		pinDialog.show();
	}

	/**
	 * 99:密码键盘输入完成,由设备加密密码
	 */
	@Override
	public void enterPin(int type) {
		if (type != 99) {
			return;
		}
		String pwd = pinDialog.getPassword();
		// Only exactly six characters are accepted; otherwise the field is cleared and the dialog
		// stays open for another try.
		if (pwd.length() != 6) {
			uiHandler.showTip("请正确输入密码");
			pinDialog.clearPassword();
			return;
		}
		uiHandler.showText("正在处理,请稍候...");
		pinDialog.dismiss();
		// The device answers in onPinBlock; the masked card number from the earlier read is sent
		// with the PIN.
		link.controller.encryptPin(pwd, bankCardInfo.getMaskedPAN());
		pinDialog.clearPassword();
	}

	@Override
	public void release() {
		// The dialog is dismissed and dropped before the link is released.
		if (pinDialog != null) {
			pinDialog.dismiss();
			pinDialog = null;
		}
		link.release();
	}
}
