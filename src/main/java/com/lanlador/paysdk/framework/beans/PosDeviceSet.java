/*
 * Member's devices as PosDevice entries, returned as stored, null when absent.
 */
package com.lanlador.paysdk.framework.beans;

import java.util.List;

/**
 * 会员的设备列表.
 */
public class PosDeviceSet extends General {
    private List<PosDevice> devices;

    public List<PosDevice> getPosDevices() {
        return devices;
    }
}
