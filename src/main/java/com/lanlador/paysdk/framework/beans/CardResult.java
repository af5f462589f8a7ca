/*
 * Wraps the updated BankCard; getCard returns null until the field is filled.
 */
package com.lanlador.paysdk.framework.beans;

/**
 * 结算卡更新结果, 带更新后的卡.
 */
public class CardResult extends General {
    private BankCard card;

    public BankCard getCard() {
        return card;
    }
}
