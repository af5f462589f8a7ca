/*
 * Plain mutable holder for one page call's arguments: callback id, raw JSON, app credentials,
 * login data, amount, remark and chosen industry. The industry starts as an empty IndustryInfo
 * rather than null.
 */
package com.lanlador.paysdk.demo.tuotuo;

import com.lanlador.paysdk.framework.IndustryInfo;

import org.json.JSONObject;

/**
 * 页面调用 KaYouPay 时传入的参数 (array[0] 回调 id, array[1] JSON), 在多次调用之间保留.
 */
public class KaYouParam {
    public String CallBackID;
    /** 最近一次调用的完整 JSON */
    public JSONObject root;
    public String appkey;
    public String appsecret;
    public String appflag;
    public String environment;
    public String payRetNotifyUrl;
    public String mobile;
    public String pwd;
    public String token;
    public String memberId;
    public String price;
    public String payremark;
    public String serial_no;
    public String attachParams;
    /** 行业 (mcc) */
    public IndustryInfo indInfo = new IndustryInfo();
}
