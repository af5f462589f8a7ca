/*
 * Returns the province list unchanged and null when absent, so check it before reading the first
 * entry.
 */
package com.lanlador.paysdk.framework.beans;

import java.util.List;

/**
 * 按位置查询的省份(第一个为当前位置所在省, 其第一个城市为当前城市).
 */
public class MerchantProvinceSet extends General {
    private List<MerchantProvince> provinces;

    public List<MerchantProvince> getMerchantProvinceList() {
        return provinces;
    }
}
