package com.lanlador.paysdk.framework.beans;

/**
 * 单密钥签到结果: tpk 前32位为密钥, 32-40位为校验值.
 */
public class DevSignResult extends General {
    private String tpk;

    public String getTpk() {
        return tpk;
    }
}
