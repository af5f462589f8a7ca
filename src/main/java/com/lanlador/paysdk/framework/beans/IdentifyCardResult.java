/*
 * List of a member's credit cards, each Card holding a number, a bank name and an int status. The
 * list is returned as stored and is null when absent.
 */
package com.lanlador.paysdk.framework.beans;

import java.io.Serializable;
import java.util.List;

/**
 * 会员的信用卡认证列表.
 */
public class IdentifyCardResult extends General {
    private List<Card> cards;

    public List<Card> getCards() {
        return cards;
    }

    /**
     * 一张卡: status 0 未认证, 1 已锁定, 2 已认证, 3 审核中.
     */
    public static class Card implements Serializable {
        private String card_no;
        private String bank_name;
        /**
         * Defaults to 0, the not-verified value, when unset.
         */
        private int status;

        public String getCardNo() {
            return card_no;
        }

        public String getBankName() {
            return bank_name;
        }

        public int getStatus() {
            return status;
        }
    }
}
