/*
 * Serializable value with industry code, name and business code, all null until set. KaYouParam
 * starts from an empty one, and IndustrySet returns a list of them.
 */
package com.lanlador.paysdk.framework;

import java.io.Serializable;

/**
 * 接入方指定的行业(行业编码、行业名称、业务编码)
 */
public class IndustryInfo implements Serializable {

	private String industryCode;
	private String industryName;
	private String bizCode;

	public String getIndustryCode() { return industryCode; }
	public void setIndustryCode(String industryCode) { this.industryCode = industryCode; }
	public String getIndustryName() { return industryName; }
	public void setIndustryName(String industryName) { this.industryName = industryName; }
	public String getBizCode() { return bizCode; }
	public void setBizCode(String bizCode) { this.bizCode = bizCode; }
}
