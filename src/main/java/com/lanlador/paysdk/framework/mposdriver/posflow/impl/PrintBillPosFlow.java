/*
 * Print flow: it connects, reads the serial and then hands the attached bill to the driver. It
 * needs no page listener, because PosFlow never asks for a device check or sign-in in this flow
 * type.
 */
package com.lanlador.paysdk.framework.mposdriver.posflow.impl;

import android.app.Activity;

import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.BtSkbDevApi;
import com.lanlador.paysdk.framework.mposdriver.handler.DevApiUiHandler;
import com.lanlador.paysdk.framework.mposdriver.posflow.AttachParam;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.posflow.PosFlow;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;

/**
 * 打印小票流程:连接设备、读序列号后打印,只有刷卡宝(BtSkbDevApi)能打印
 */
public abstract class PrintBillPosFlow extends PosFlow<CommonVO> {

	public PrintBillPosFlow(DevApi devApi, Activity activity, DevApiUiHandler uiHandler, AttachParam attachParam) {
		super(devApi, activity, uiHandler, attachParam, FlowEnum.EnumFlowType.PrintBill, null);
	}

	@Override
	public boolean valid() {
		// Beyond the base checks, the driver must be a BtSkbDevApi and a bill must be attached,
		// because onKsn passes attachParam.getPrintBill() straight to printBill.
		return super.valid() && devApi instanceof BtSkbDevApi && attachParam != null && attachParam.getPrintBill() != null;
	}
}
