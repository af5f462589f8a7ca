/*
 * Page reply to the device check. A null or failed result interrupts the flow; success moves on to
 * sign-in.
 */
package com.lanlador.paysdk.framework.mposdriver.posflow.callback;

import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;

/**
 * 页面核对设备后回调流程
 */
public interface CheckDevCallback {
	void callback(CommonVO vo);
}
