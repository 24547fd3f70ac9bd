/*
 * Pairs a transaction id with a tc string; neither is annotated, so Gson uses the field names as
 * keys, and both start null.
 */
package com.lorneno.terminallibrary.models.requests;

import java.io.Serializable;

public class TerminalCapacityRequestDTO implements Serializable {

    private String transactionId;
    private String tc;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

}
