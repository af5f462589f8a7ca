package com.lanlador.paysdk;

import com.lanlador.paysdk.framework.BusiInfo;

/**
 * 支付授权SDK监听器
 */
public interface PaySdkListener {

	/** SDK初始化完成 */
	void initedSdkListener();

	/** 设备绑定结果 */
	void bindDeviceListener(boolean isOk, String msg, String termId, String posId);

	/** 流程已启动 */
	void startFlowListener(BusiInfo busiInfo);

	/** 流程中断(未完成支付) */
	void interruptFlowListener(BusiInfo busiInfo);

	/** 支付完成 */
	void finishPayListener(BusiInfo busiInfo);

	/** SDK已注销 */
	void destoryedSdkListener();
}
