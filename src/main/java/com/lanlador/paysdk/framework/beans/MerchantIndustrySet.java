/*
 * Industries for a city, returned as stored, null when absent.
 */
package com.lanlador.paysdk.framework.beans;

import java.util.List;

/**
 * 城市下有商户的行业.
 */
public class MerchantIndustrySet extends General {
    private List<MerchantIndustry> industries;

    public List<MerchantIndustry> getMerchantIndustryList() {
        return industries;
    }
}
