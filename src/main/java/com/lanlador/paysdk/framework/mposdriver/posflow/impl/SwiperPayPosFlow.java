/*
 * Payment flow, like the balance flow, except that the card is tagged Pay and the driver converts
 * the attached price into the amount sent to the device.
 */
package com.lanlador.paysdk.framework.mposdriver.posflow.impl;

import android.app.Activity;
import android.text.TextUtils;

import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.handler.DevApiUiHandler;
import com.lanlador.paysdk.framework.mposdriver.posflow.AttachParam;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.posflow.PosFlow;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;

/**
 * 支付刷卡流程,需要金额
 */
public abstract class SwiperPayPosFlow extends PosFlow<BankCardInfoVO> {

	public interface SwiperPayPosFlowRequstDataListener extends RequestDataListener {
	}

	public SwiperPayPosFlow(DevApi devApi, Activity activity, DevApiUiHandler uiHandler, AttachParam attachParam, SwiperPayPosFlowRequstDataListener listener) {
		super(devApi, activity, uiHandler, attachParam, FlowEnum.EnumFlowType.SwiperPay, listener);
	}

	@Override
	public boolean valid() {
		// The price must be non-empty; TextUtils.isEmpty treats both null and "" as empty, so
		// either one blocks the start. A listener is also needed for the device check and sign-in.
		return super.valid() && requestDataListener != null && attachParam != null && !TextUtils.isEmpty(attachParam.getPrice());
	}
}
