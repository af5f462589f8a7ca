/*
 * Fee as the raw string, not parsed or rounded here.
 */
package com.lanlador.paysdk.framework.beans;

/**
 * 手续费计算结果(金额, 元).
 */
public class FeeObject extends General {
    private String fee;

    public String getFee() {
        return fee;
    }
}
