/*
 * Serializable record of one card read: key serial number, masked card number, encrypted PIN,
 * encrypted track data and their lengths, working key, expiry, a14/a23/a55 values, operation type,
 * memo and card type. Every field except cardtype is a string, and all start null. expiryDate,
 * memo and cardtype have setters but no getters, so code in this class never reads them back.
 */
package com.lanlador.paysdk.framework.beans;

import java.io.Serializable;

/**
 * 刷卡得到的卡信息(加密磁道, PIN 密文, IC 卡数据), 在支付页之间传递并提交给网关.
 */
public class BankCardInfo implements Serializable {

    /**
     * Starts as null on a new instance, not UnKown, until setCardtype is called.
     */
    public enum CardType {
        UnKown, Mcr, Ic
    }

    private String ksn;
    /**
     * Stored exactly as received; nothing here masks or checks it.
     */
    private String maskedPAN;
    private String encPin;
    /**
     * Tracks 2 and 3 are held encrypted and never decrypted or validated here; their lengths
     * travel separately as strings.
     */
    private String encTrack2;
    private String encTrack3;
    private String track2Length;
    private String track3Length;
    /**
     * Held as a plain string next to the encrypted data it goes with.
     */
    private String encWorkingKey;
    private String expiryDate;
    private String a14;
    private String a23;
    private String a55;
    private String opeType;
    private String memo;
    private CardType cardtype;

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    public String getEncPin() {
        return encPin;
    }

    public void setEncPin(String encPin) {
        this.encPin = encPin;
    }

    public String getEncTrack2() {
        return encTrack2;
    }

    public void setEncTrack2(String encTrack2) {
        this.encTrack2 = encTrack2;
    }

    public String getEncTrack3() {
        return encTrack3;
    }

    public void setEncTrack3(String encTrack3) {
        this.encTrack3 = encTrack3;
    }

    public String getTrack2Length() {
        return track2Length;
    }

    public void setTrack2Length(String track2Length) {
        this.track2Length = track2Length;
    }

    public String getTrack3Length() {
        return track3Length;
    }

    public void setTrack3Length(String track3Length) {
        this.track3Length = track3Length;
    }

    public String getEncWorkingKey() {
        return encWorkingKey;
    }

    public void setEncWorkingKey(String encWorkingKey) {
        this.encWorkingKey = encWorkingKey;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getA14() {
        return a14;
    }

    public void setA14(String a14) {
        this.a14 = a14;
    }

    public String getA23() {
        return a23;
    }

    public void setA23(String a23) {
        this.a23 = a23;
    }

    public String getA55() {
        return a55;
    }

    public void setA55(String a55) {
        this.a55 = a55;
    }

    public String getOpeType() {
        return opeType;
    }

    public void setOpeType(String opeType) {
        this.opeType = opeType;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setCardtype(CardType cardtype) {
        this.cardtype = cardtype;
    }
}
