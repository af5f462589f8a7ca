/*
 * Device id, terminal id and terminal MAC as read-only strings; User exposes these three through
 * its enabled device.
 */
package com.lanlador.paysdk.framework.beans;

/**
 * 已激活的刷卡设备: 设备序列号, 终端号, 终端 MAC.
 */
public class PosDevice extends General {
    private String pos_id;
    private String term_id;
    private String term_mac;

    public String getPosId() {
        return pos_id;
    }

    public String getTermId() {
        return term_id;
    }

    public String getTermMac() {
        return term_mac;
    }
}
