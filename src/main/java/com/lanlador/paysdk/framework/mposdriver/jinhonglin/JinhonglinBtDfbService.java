/*
 * Drives a Bluetooth terminal that takes the PIN on the device. Every device request goes through
 * one JhlBtLink instance, and its card callback is turned into a search-card result. PosFlow calls
 * openDev, readKsn, signTpk and searchCard in that order. When readKsn or signTpk gets false from
 * the link, or searchCard finds no connection, the code does not report an error; it falls back to
 * cancel, which shows the device picker again if one is set.
 */
package com.lanlador.paysdk.framework.mposdriver.jinhonglin;

import com.lanlador.paysdk.framework.mposdriver.amount.AmountUtils;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApiEnum;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.BtDfbDevApi;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;

import java.util.Map;

/**
 * 金宏霖M60蓝牙点付宝:设备上输入密码,单密钥签到。请求与设备回调经JhlBtLink。
 */
public class JinhonglinBtDfbService extends BtDfbDevApi {

	/**
	 * The anonymous subclass gets the card map read by the device. It converts the map with
	 * cardInfo, passing the card-number-only flag and the device's PINBLOCK entry. It stores the
	 * result in the inherited bankCardInfo field and passes it to flowHandler.searchCard.
	 */
	private final JhlBtLink link = new JhlBtLink("JHL", "M60") {
		@Override
		public void onCardRead(Map<String, String> card) {
			bankCardInfo = cardInfo(card, flowType == FlowEnum.EnumFlowType.SwiperGetCardNo, card.get("PINBLOCK"));
			flowHandler.searchCard(bankCardInfo);
		}
	};

	public JinhonglinBtDfbService() {
		super();
		// Any type other than NONE makes PosFlow.signTpk ask the page for keys, unless
		// DevApi.isSession accepts the ksn.
		signTpkType = DevApiEnum.TYPE_SIGNTPK.SINGLE;
	}

	@Override
	public void setScanName(String[] deviceScanFilter) {
		link.filters = deviceScanFilter;
	}

	@Override
	public void openDev() {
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
	public void readKsn() {
		if (!link.readSerial()) {
			cancel();
		}
	}

	@Override
	public void signTpk(String trackKey, String trackCheck, String pinKey, String pinCheck, String macKey, String macCheck) {
		if (!link.signIn(trackKey, trackCheck, pinKey, pinCheck, macKey, macCheck)) {
			cancel();
		}
	}

	@Override
	public void searchCard() {
		// Only the three swiping flows read a card. Any other flow type here gets a failed card
		// result, and a failed result makes PosFlow interrupt the flow.
		if (flowType != FlowEnum.EnumFlowType.SwiperGetCardNo && flowType != FlowEnum.EnumFlowType.SwiperBalance && flowType != FlowEnum.EnumFlowType.SwiperPay) {
			flowHandler.searchCard(BankCardInfoVO.obtainFailed("内部逻辑错误,请重新打开页面再试"));
			return;
		}
		// Cleared before the read so that a card from an earlier read is not left in place for
		// this one.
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
		// Only payment sends an amount, converted from the price with AmountUtils.toCents. Balance
		// reads, card-number reads and a null price all send "0".
		String amount = flowType == FlowEnum.EnumFlowType.SwiperPay && price != null ? AmountUtils.toCents(price) : "0";
		// The last two flags follow cardNoOnly: the third is true and the fourth false only for
		// card-number reads.
		link.controller.readCard(amount, 60, cardNoOnly, !cardNoOnly);
	}

	@Override
	public void release() {
		link.release();
	}
}
