/*
 * Read-only slip data: product, order and terminal numbers, member number and name, card number,
 * date, transaction type, amount and reason, all strings. The class has no setters and no
 * constructor that fills them, so a new instance has every field null.
 */
package com.lanlador.paysdk.framework.beans;

import java.io.Serializable;

/**
 * 打印签购单的参数.
 */
public class PrintBill implements Serializable {
    private String productName;
    private String orderNo;
    private String termNo;
    private String memberNo;
    private String memberName;
    private String cardNo;
    private String date;
    private String transType;
    private String amount;
    private String reason;

    public String getProductName() {
        return productName;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getTermNo() {
        return termNo;
    }

    public String getMemberNo() {
        return memberNo;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getDate() {
        return date;
    }

    public String getTransType() {
        return transType;
    }

    public String getAmount() {
        return amount;
    }

    public String getReason() {
        return reason;
    }
}
