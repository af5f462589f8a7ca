/*
 * Rate kept as the raw string, with no parsing or range check.
 */
package com.lanlador.paysdk.framework.beans;

/**
 * 业务费率查询结果.
 */
public class FeeInfo extends General {
    private String rate;

    public String getRate() {
        return rate;
    }
}
