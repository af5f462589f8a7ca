/*
 * Identify flow with no attach parameters and no page listener. After connecting it only reads the
 * serial and finishes with that GetKsnVO.
 */
package com.lanlador.paysdk.framework.mposdriver.posflow.impl;

import android.app.Activity;

import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.handler.DevApiUiHandler;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.posflow.PosFlow;
import com.lanlador.paysdk.framework.mposdriver.vo.GetKsnVO;

/**
 * 识别设备(绑定设备时用):连接设备并读取序列号,以序列号结束
 */
public abstract class IdentifyDevPosFlow extends PosFlow<GetKsnVO> {

	public IdentifyDevPosFlow(DevApi devApi, Activity activity, DevApiUiHandler uiHandler) {
		// For Bluetooth drivers this flow type always shows the picker, because PosFlow drops any
		// existing connection for IdentifyDev.
		super(devApi, activity, uiHandler, null, FlowEnum.EnumFlowType.IdentifyDev, null);
	}
}
