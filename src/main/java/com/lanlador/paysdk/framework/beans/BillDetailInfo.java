/*
 * Sales slip detail: acceptor name and id, terminal id, bank, operation code, batch and trade
 * serial numbers, acquirer, authorization code and return code. Each is a read-only string beside
 * the code and message from General. The getters mirror the snake_case field names one to one.
 */
package com.lanlador.paysdk.framework.beans;

/**
 * 签购单详情.
 */
public class BillDetailInfo extends General {
    private String accptr_name;
    private String accptr_id;
    private String termnl_id;
    private String bank_name;
    private String operating_code;
    private String batch_no;
    private String trade_sn;
    private String acquirer;
    private String authorization_code;
    private String reaturn_code;

    public String getAccptr_name() {
        return accptr_name;
    }

    public String getAccptr_id() {
        return accptr_id;
    }

    public String getTermnl_id() {
        return termnl_id;
    }

    public String getBank_name() {
        return bank_name;
    }

    public String getOperating_code() {
        return operating_code;
    }

    public String getBatch_no() {
        return batch_no;
    }

    public String getTrade_sn() {
        return trade_sn;
    }

    public String getAcquirer() {
        return acquirer;
    }

    public String getAuthorization_code() {
        return authorization_code;
    }

    public String getReaturn_code() {
        return reaturn_code;
    }
}
