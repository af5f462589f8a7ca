/*
 * Merchant query result; the list is returned as stored, null when absent.
 */
package com.lanlador.paysdk.framework.beans;

import java.util.List;

/**
 * 商户查询结果.
 */
public class MerchantInfoSet extends General {
    private List<MerchantInfo> merchants;

    public List<MerchantInfo> getMerchants() {
        return merchants;
    }
}
