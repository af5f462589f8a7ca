/*
 * Industry id, name and icon code, readable and settable. IndustryAdapter matches the selection by
 * industryId and turns imgDesc into a glyph, so imgDesc needs a hex code such as "F03B" or the
 * icon is blank.
 */
package com.lanlador.paysdk.framework.beans;

import java.io.Serializable;

/**
 * 商户行业(img_desc 为图标字体码).
 */
public class MerchantIndustry implements Serializable {
    private String industry_id;
    private String industry_name;
    private String img_desc;

    public String getIndustryId() {
        return industry_id;
    }

    public String getIndustryName() {
        return industry_name;
    }

    public String getImgDesc() {
        return img_desc;
    }

    public void setIndustryId(String industry_id) {
        this.industry_id = industry_id;
    }

    public void setIndustryName(String industry_name) {
        this.industry_name = industry_name;
    }

    public void setImgDesc(String img_desc) {
        this.img_desc = img_desc;
    }
}
