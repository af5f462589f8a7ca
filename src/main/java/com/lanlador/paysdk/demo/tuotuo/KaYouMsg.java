package com.lanlador.paysdk.demo.tuotuo;

import com.lanlador.paysdk.framework.BusiInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 回调给页面的消息, 由 Gson 转成 JSON 交给页面:
 * isok 本次调用是否正常完成, code 0 成功 / 1 失败, msg 提示文字, busiInfo 流程的业务信息,
 * data 附加字段 (action、token、memberId、termId、posId 等).
 */
public class KaYouMsg {
    public boolean isok;
    public int code;
    public String msg;
    public BusiInfo busiInfo;
    public Map<String, String> data = new HashMap<>();

    public KaYouMsg(boolean isok, int code, String msg, BusiInfo busiInfo) {
        this.isok = isok;
        this.code = code;
        this.msg = msg;
        this.busiInfo = busiInfo;
    }

    public void dataPut(String key, String value) {
        data.put(key, value);
    }
}
