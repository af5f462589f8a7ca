package com.lanlador.paysdk.framework.beans;

/**
 * 业务服务时限.
 */
public class ServiceTime extends General {
    private String service_time;

    public String getServiceTime() {
        return service_time;
    }
}
