/*
 * Holds a list of IndustryInfo. The field is transient, so Java serialization of this object drops
 * the list, and it must be set again through setIndustries.
 */
package com.lanlador.paysdk.framework.beans;

import com.lanlador.paysdk.framework.IndustryInfo;

import java.util.List;

/**
 * 行业列表(行业码, 行业名, 业务码), 可直接用于 startPay.
 */
public class IndustrySet extends General {
    private transient List<IndustryInfo> industries;

    public List<IndustryInfo> getIndustries() {
        return industries;
    }

    public void setIndustries(List<IndustryInfo> industries) {
        this.industries = industries;
    }
}
