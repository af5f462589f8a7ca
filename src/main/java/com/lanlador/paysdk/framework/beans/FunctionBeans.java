/*
 * Mutable, Serializable holder for one business's status string, stored as given.
 */
package com.lanlador.paysdk.framework.beans;

import java.io.Serializable;

/**
 * 一项业务的开通状态.
 */
public class FunctionBeans implements Serializable {
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
