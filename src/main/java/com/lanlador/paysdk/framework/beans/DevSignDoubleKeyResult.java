/*
 * Two key strings from sign-in, returned unchanged; splitting each key from its check value is
 * left to callers.
 */
package com.lanlador.paysdk.framework.beans;

/**
 * 双密钥签到结果: PIN 密钥与磁道密钥, 各为32位密钥加8位校验值.
 */
public class DevSignDoubleKeyResult extends General {
    private String pinkey;
    private String trackkey;

    public String getPinkey() {
        return pinkey;
    }

    public String getTrackkey() {
        return trackkey;
    }
}
