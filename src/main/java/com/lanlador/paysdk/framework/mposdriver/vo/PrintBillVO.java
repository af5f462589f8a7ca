/*
 * Bill content for printing, built through obtain, which marks it successful and stores all ten
 * strings as given, nulls included. PrintBillPosFlow requires one to be attached before it starts,
 * and PosFlow passes it to the driver.
 */
package com.lanlador.paysdk.framework.mposdriver.vo;

/**
 * 打印的小票内容
 */
public class PrintBillVO extends CommonVO {

	private String productName, orderNo, termNo, memberNo, memberName, cardNo, date, transType, amount, reason;

	public static PrintBillVO obtain(String productName, String orderNo, String termNo, String memberNo, String memberName,
									 String cardNo, String date, String transType, String amount, String reason) {
		PrintBillVO vo = new PrintBillVO();
		vo.success = true;
		vo.productName = productName;
		vo.orderNo = orderNo;
		vo.termNo = termNo;
		vo.memberNo = memberNo;
		vo.memberName = memberName;
		vo.cardNo = cardNo;
		vo.date = date;
		vo.transType = transType;
		vo.amount = amount;
		vo.reason = reason;
		return vo;
	}
}
