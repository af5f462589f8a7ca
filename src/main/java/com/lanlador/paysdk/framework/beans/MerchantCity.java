/*
 * City with id, name and merchant count, all strings, whose getAreaId returns the city id.
 * merchantProvince is the only settable field and links the city back to its province. It stays
 * null until setMerchantProvince is called.
 */
package com.lanlador.paysdk.framework.beans;

/**
 * 商户所在城市, merc_count 为商户数.
 */
public class MerchantCity extends MerchantArea {
    private String city_id;
    private String city_name;
    private String merc_count;
    private MerchantProvince merchantProvince;

    public String getCityId() {
        return city_id;
    }

    public String getCityName() {
        return city_name;
    }

    public String getMercCount() {
        return merc_count;
    }

    public MerchantProvince getMerchantProvince() {
        return merchantProvince;
    }

    public void setMerchantProvince(MerchantProvince merchantProvince) {
        this.merchantProvince = merchantProvince;
    }

    @Override
    public String getAreaId() {
        return city_id;
    }
}
