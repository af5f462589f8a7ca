/*
 * Exposes the two fund-arrival BillType constants as interface fields, so code can reach them
 * through TYPE_FUNCTIONKEY.
 */
package com.lanlador.paysdk.framework.core.type;

import com.lanlador.paysdk.framework.core.BizConstants;

/**
 * 业务功能键: 即BizConstants.BillType的取值
 */
public interface TYPE_FUNCTIONKEY {
	BizConstants.BillType TYPE_GETFUND_JISU = BizConstants.BillType.TYPE_GETFUND_JISU;
	BizConstants.BillType TYPE_GETFUND_PUTONG = BizConstants.BillType.TYPE_GETFUND_PUTONG;
}
