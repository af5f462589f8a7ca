/*
 * Enumerations for the card-swipe purpose and the bill type, plus a mutable static that holds the
 * bill type of the current transaction.
 */
package com.lanlador.paysdk.framework.core;

/**
 * 业务常量
 */
public class BizConstants {

	/** 刷卡用途(SwipePayActivity的FLAG_SWIPE) */
	public enum PayType {
		TYPE_PAY_NONE, // 支付
		TYPE_PAY_VAILDMCR, // 支付,业务验证
		TYPE_QUERY_BALANCE, // 查询余额
		TYPE_GET_CARDNUMBER // 获取卡号
	}

	/** 账单(收款)类型(FLAG_TYPE_BILL), key为业务开通查询的功能键 */
	public enum BillType {
		/**
		 * TYPE_NONE has a null key, so callers of getKey must handle null.
		 */
		TYPE_NONE(null),
		TYPE_GETFUND_JISU("3023"), // 极速秒到
		TYPE_GETFUND_PUTONG("3022"); // 普通到账

		private final String key;

		BillType(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	/** 当前交易的账单类型 */
	public static BillType billType = BillType.TYPE_NONE;
}
