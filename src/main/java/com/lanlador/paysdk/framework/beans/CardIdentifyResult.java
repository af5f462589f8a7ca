/*
 * Card verification state as three int codes and a memo. The ints default to 0 when unset, so a
 * missing status reads the same as status 0.
 */
package com.lanlador.paysdk.framework.beans;

/**
 * 交易卡认证状态: verify_type 认证方式, status 认证状态, sgsi_code 推荐方式, memo 说明.
 */
public class CardIdentifyResult extends General {
    private int sgsi_code;
    private int verify_type;
    private int status;
    private String memo;

    public int getSgsiCode() {
        return sgsi_code;
    }

    public int getVerifyType() {
        return verify_type;
    }

    public int getStatus() {
        return status;
    }

    public String getMemo() {
        return memo;
    }
}
