/*
 * Merchant id and name with getters only; nothing in the class assigns either field.
 */
package com.lanlador.paysdk.framework;

import java.io.Serializable;

/**
 * 接入方指定的商户
 */
public class MerchantInfo implements Serializable {

	private String merchantId;
	private String merchantName;

	public String getMerchantId() { return merchantId; }
	public String getMerchantName() { return merchantName; }
}
