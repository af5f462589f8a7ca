/*
 * Branch query result: a total count, 0 when unset, and a list of Bank entries that stays null if
 * never filled.
 */
package com.lanlador.paysdk.framework.beans;

import java.util.List;

/**
 * 支行查询结果.
 */
public class BranchsResult extends General {
    private int total;
    private List<Bank> branches;

    public int getTotal() {
        return total;
    }

    public List<Bank> getBranches() {
        return branches;
    }
}
