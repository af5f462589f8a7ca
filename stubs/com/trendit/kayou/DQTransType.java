/* Stand-in of the Trendit/DaQu (kayou) SDK's transaction types for this project. */
package com.trendit.kayou;

public enum DQTransType {
	//查询卡号
	QUERY_CARDNUM,
	//消费
	TRANS_AMOUNT,
	//查询余额
	QUERY_AMOUNT
}
