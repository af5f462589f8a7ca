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

	/**
	 * 小票各行的文字
	 */
	public String[] toLines() {
		return new String[]{"商户名称:" + memberName, "商户编号:" + memberNo, "终端编号:" + termNo, "卡号:" + cardNo,
				"交易类型:" + transType, "订单号:" + orderNo, "商品:" + productName, "日期:" + date, "金额:" + amount, "备注:" + reason};
	}
}
