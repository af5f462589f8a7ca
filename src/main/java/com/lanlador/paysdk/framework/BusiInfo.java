/*
 * Carries one flow's state, for a payment or a device binding, from start to finish: flow type,
 * return code and message, order details, selected industry and merchant, platform trade number
 * and pay date. It is Serializable so it can be passed between pages, and every field is null
 * until it is set. retMsg and payDate have setters but no getters, so they can only be seen
 * through toString.
 */
package com.lanlador.paysdk.framework;

import java.io.Serializable;

/**
 * 一次流程(支付/绑定设备)的业务信息, 流程结束时交给PaySdkListener
 */
public class BusiInfo implements Serializable {

	private EnumClass.TYPE_FLOW flowType;
	/**
	 * FlowResultHandler sets this. RET_CODE_PAY_SUCCESS routes to finishPayListener,
	 * RET_CODE_SUCCESS is not reported, and any other value goes to interruptFlowListener.
	 */
	private EnumClass.RET_CODE retCode;
	private String retMsg;
	private String serialNo; // 接入方流水号
	private String memberNo;
	/**
	 * Kept as text and never parsed or checked in this class.
	 */
	private String amount;
	private EnumClass.TYPE_GETFUND getfundType;
	private IndustryInfo industryInfo;
	/**
	 * This is the framework MerchantInfo from the same package, not the beans one with a status
	 * field.
	 */
	private MerchantInfo merchantInfo;
	private String attachParams;
	private String remark;
	private String tradeNo; // 平台订单号
	private String payDate;

	public EnumClass.TYPE_FLOW getFlowType() { return flowType; }
	public void setFlowType(EnumClass.TYPE_FLOW flowType) { this.flowType = flowType; }
	public EnumClass.RET_CODE getRetCode() { return retCode; }
	public void setRetCode(EnumClass.RET_CODE retCode) { this.retCode = retCode; }
	public void setRetMsg(String retMsg) { this.retMsg = retMsg; }
	public String getSerialNo() { return serialNo; }
	public void setSerialNo(String serialNo) { this.serialNo = serialNo; }
	public String getMemberNo() { return memberNo; }
	public void setMemberNo(String memberNo) { this.memberNo = memberNo; }
	public String getAmount() { return amount; }
	public void setAmount(String amount) { this.amount = amount; }
	public EnumClass.TYPE_GETFUND getGetfundType() { return getfundType; }
	public void setGetfundType(EnumClass.TYPE_GETFUND getfundType) { this.getfundType = getfundType; }
	public IndustryInfo getIndustryInfo() { return industryInfo; }
	public void setIndustryInfo(IndustryInfo industryInfo) { this.industryInfo = industryInfo; }
	public MerchantInfo getMerchantInfo() { return merchantInfo; }
	public void setMerchantInfo(MerchantInfo merchantInfo) { this.merchantInfo = merchantInfo; }
	public String getAttachParams() { return attachParams; }
	public void setAttachParams(String attachParams) { this.attachParams = attachParams; }
	public String getRemark() { return remark; }
	public void setRemark(String remark) { this.remark = remark; }
	public String getTradeNo() { return tradeNo; }
	public void setTradeNo(String tradeNo) { this.tradeNo = tradeNo; }
	public void setPayDate(String payDate) { this.payDate = payDate; }

	@Override
	public String toString() {
		// Leaves out industryInfo, merchantInfo, attachParams and remark.
		return "BusiInfo{flowType=" + flowType + ",retCode=" + retCode + ",retMsg=" + retMsg + ",serialNo=" + serialNo + ",memberNo=" + memberNo
				+ ",amount=" + amount + ",getfundType=" + getfundType + ",tradeNo=" + tradeNo + ",payDate=" + payDate + "}";
	}
}
