/*
 * Exposes two of the four PayType constants, the validating swipe and the balance query, as
 * interface fields.
 */
package com.lanlador.paysdk.framework.core.type;

import com.lanlador.paysdk.framework.core.BizConstants;

/**
 * 刷卡用途: 即BizConstants.PayType的取值
 */
public interface TYPE_SWIPE {
	BizConstants.PayType TYPE_PAY_VAILDMCR = BizConstants.PayType.TYPE_PAY_VAILDMCR;
	BizConstants.PayType TYPE_QUERY_BALANCE = BizConstants.PayType.TYPE_QUERY_BALANCE;
}
