/*
 * Page reply carrying the working keys. A null or failed result interrupts the flow; success
 * passes the six values to the driver.
 */
package com.lanlador.paysdk.framework.mposdriver.posflow.callback;

import com.lanlador.paysdk.framework.mposdriver.vo.SignTpkVO;

/**
 * 页面取得工作密钥后回调流程
 */
public interface SignTpkCallback {
	void callback(SignTpkVO vo);
}
