/*
 * Common parent of province and city, so either can be handled by its area id.
 */
package com.lanlador.paysdk.framework.beans;

/**
 * 省份或城市.
 */
public abstract class MerchantArea extends General {

    public abstract String getAreaId();
}
