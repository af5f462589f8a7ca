/*
 * Balance query result holding the amount as a float, 0 when unset.
 */
package com.lanlador.paysdk.framework.beans;

/**
 * 余额查询结果.
 */
public class BlanceResult extends General {
    private float amount;

    public float getAmount() {
        return amount;
    }
}
