/*
 * City list for a province, as MerchantCity entries returned unchanged.
 */
package com.lanlador.paysdk.framework.beans;

import java.util.List;

/**
 * 省份下的城市.
 */
public class Citys extends General {
    private List<MerchantCity> citys;

    public List<MerchantCity> getCitys() {
        return citys;
    }
}
