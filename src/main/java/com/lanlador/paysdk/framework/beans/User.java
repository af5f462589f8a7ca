/*
 * Logged-in member with token, numeric member id, name, id number, state and settlement card, plus
 * an optional enabled device. The device is held as a PosDevice and unpacked by three null-safe
 * getters, so callers read pos id, term id and term mac straight from the User.
 */
package com.lanlador.paysdk.framework.beans;

/**
 * 登录会员: token, 会员号, 姓名, 身份证号(uid), 认证状态(4 为已认证), 结算卡, 及本地启用的设备.
 */
public class User extends General {
    private String token;
    /**
     * Numeric, 0 when unset.
     */
    private long member_id;
    private String name;
    private String uid;
    private int state;
    private BankCard card;
    /**
     * null means no enabled device, and the three getters below then return null.
     */
    private PosDevice posDevice;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getMemberId() {
        return member_id;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    public int getState() {
        return state;
    }

    public BankCard getCard() {
        return card;
    }

    public void setPosDevice(PosDevice posDevice) {
        this.posDevice = posDevice;
    }

    /**
     * 以下三项取自启用的设备, 没有设备时为 null.
     */
    public String getPosId() {
        return posDevice == null ? null : posDevice.getPosId();
    }

    public String getTermId() {
        return posDevice == null ? null : posDevice.getTermId();
    }

    public String getTermMac() {
        return posDevice == null ? null : posDevice.getTermMac();
    }
}
