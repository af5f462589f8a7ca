/*
 * Page reply after the card is preprocessed. A null or failed result interrupts the flow; success
 * moves on to the PIN check.
 */
package com.lanlador.paysdk.framework.mposdriver.posflow.callback;

import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;

/**
 * 页面预处理卡信息(取得卡号)后回调流程
 */
public interface PreProcessCardInfoCallback {
	void callback(BankCardInfoVO vo);
}
