/*
 * Bank or branch code and name, read through camel-case getters over the snake_case fields.
 */
package com.lanlador.paysdk.framework.beans;

/**
 * 银行(或支行)信息.
 */
public class Bank extends General {
    private String bank_code;
    private String bank_name;

    public String getBankCode() {
        return bank_code;
    }

    public String getBankName() {
        return bank_name;
    }
}
