/*
 * Carries an order id and a capture flag fixed at construction, plus a reason code that Gson
 * writes as reason_reverse.
 */
package com.lorneno.terminallibrary.models.requests;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReverseRequestDTO implements Serializable {

    @SerializedName("order_id")
    private String orderId;
    private boolean capture;
    /**
     * Primitive int, so the key is written as 0 until setReasonReverse is called.
     */
    @SerializedName("reason_reverse")
    private int reasonReverse;

    public ReverseRequestDTO(String orderId, boolean capture) {
        this.orderId = orderId;
        this.capture = capture;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isCapture() {
        return capture;
    }

    public int getReasonReverse() {
        return reasonReverse;
    }

    public void setReasonReverse(int reasonReverse) {
        this.reasonReverse = reasonReverse;
    }
}
