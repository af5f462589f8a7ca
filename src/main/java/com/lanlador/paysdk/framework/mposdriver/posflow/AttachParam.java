/*
 * Mutable holder passed into a flow. SwiperPayPosFlow needs a non-empty price and PrintBillPosFlow
 * needs a print bill, while IdentifyDevPosFlow passes null.
 */
package com.lanlador.paysdk.framework.mposdriver.posflow;

import com.lanlador.paysdk.framework.mposdriver.vo.PrintBillVO;

/**
 * 流程附带参数:金额(元)和打印的小票
 */
public class AttachParam {

	private String price;
	private PrintBillVO printBill;

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public PrintBillVO getPrintBill() {
		return printBill;
	}

	public void setPrintBill(PrintBillVO printBill) {
		this.printBill = printBill;
	}
}
