/*
 * Balance flow: it reads a card after the device check and optional sign-in, tags the card as a
 * balance operation, and may preprocess it and ask for a PIN.
 */
package com.lanlador.paysdk.framework.mposdriver.posflow.impl;

import android.app.Activity;

import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.handler.DevApiUiHandler;
import com.lanlador.paysdk.framework.mposdriver.posflow.AttachParam;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.posflow.PosFlow;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;

/**
 * 查询余额刷卡流程
 */
public abstract class SwiperBalancePosFlow extends PosFlow<BankCardInfoVO> {

	/**
	 * Marker subtype with no extra methods; it lets callers pass a listener typed for this flow.
	 */
	public interface SwiperBalancePosFlowRequstDataListener extends RequestDataListener {
	}

	public SwiperBalancePosFlow(DevApi devApi, Activity activity, DevApiUiHandler uiHandler, AttachParam attachParam, SwiperBalancePosFlowRequstDataListener listener) {
		super(devApi, activity, uiHandler, attachParam, FlowEnum.EnumFlowType.SwiperBalance, listener);
	}

	@Override
	public boolean valid() {
		// A listener is required; without one, onKsn would skip the device check and sign-in and
		// go straight to reading the card.
		return super.valid() && requestDataListener != null;
	}
}
