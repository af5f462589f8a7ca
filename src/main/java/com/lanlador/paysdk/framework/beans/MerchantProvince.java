/*
 * Province with id, name and city list, whose getAreaId returns the province id. This class does
 * not set the back link to the province on its cities.
 */
package com.lanlador.paysdk.framework.beans;

import java.util.List;

/**
 * 商户所在省份.
 */
public class MerchantProvince extends MerchantArea {
    private String province_id;
    private String province_name;
    private List<MerchantCity> citys;

    public String getProvinceId() {
        return province_id;
    }

    public String getProvinceName() {
        return province_name;
    }

    public List<MerchantCity> getMerchantCityList() {
        return citys;
    }

    @Override
    public String getAreaId() {
        return province_id;
    }
}
