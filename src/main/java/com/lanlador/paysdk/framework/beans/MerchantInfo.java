/*
 * Merchant id, name and status string; only id and name have setters. MerchantAdapter shows the
 * open label only when status equals "true" exactly, so a status that was never set reads as
 * closed.
 */
package com.lanlador.paysdk.framework.beans;

import java.io.Serializable;

/**
 * 商户(status 为 "true" 时营业中).
 */
public class MerchantInfo implements Serializable {
    private String merchant_id;
    private String merchant_name;
    private String status;

    public String getMerchantId() {
        return merchant_id;
    }

    public String getMerchantName() {
        return merchant_name;
    }

    public String getStatus() {
        return status;
    }

    public void setMerchantId(String merchant_id) {
        this.merchant_id = merchant_id;
    }

    public void setMerchantName(String merchant_name) {
        this.merchant_name = merchant_name;
    }
}
