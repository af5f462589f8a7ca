/*
 * Settlement card number, holder and bank name, with no setters. getCardname returns the bank
 * name.
 */
package com.lanlador.paysdk.framework.beans;

/**
 * 银行卡(卡号, 持卡人, 银行名).
 */
public class BankCard extends General {
    private String card_no;
    private String card_holder;
    private String bank_name;

    public String getCardNumber() {
        return card_no;
    }

    public String getCardholder() {
        return card_holder;
    }

    public String getCardname() {
        return bank_name;
    }
}
