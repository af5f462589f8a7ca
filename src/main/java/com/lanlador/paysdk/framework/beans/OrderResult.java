/*
 * Trade number of the created order as a string, null if absent.
 */
package com.lanlador.paysdk.framework.beans;

/**
 * 收款订单创建结果.
 */
public class OrderResult extends General {
    private String trade_no;

    public String getTrade_no() {
        return trade_no;
    }
}
