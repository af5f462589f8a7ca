/*
 * Card-number flow. It passes no listener, so PosFlow reads the card right after the serial and
 * finishes with the first card result.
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
 * 只读卡号的流程:不核对设备、不签到、不输密码
 */
public abstract class SwiperGetCardNoPosFlow extends PosFlow<BankCardInfoVO> {

	public SwiperGetCardNoPosFlow(DevApi devApi, Activity activity, DevApiUiHandler uiHandler, AttachParam attachParam) {
		// The attach parameter is kept, though for this flow type the driver shown here sends "0"
		// as the amount.
		super(devApi, activity, uiHandler, attachParam, FlowEnum.EnumFlowType.SwiperGetCardNo, null);
	}
}
