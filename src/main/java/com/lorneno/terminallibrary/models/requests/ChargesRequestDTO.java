/*
 * Holds one card-present charge as a Gson-mapped bean: callers fill it through the setters, and
 * only amount, order id and encrypted card can be read back through getters. Every field is
 * private with no defaults, so any setter left uncalled leaves its field null.
 */
package com.lorneno.terminallibrary.models.requests;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;

import payment.PaymentPlan;

/**
 * Cargo con tarjeta presente, sent with Gson and also stored as JSON in TERMINAL_TRANSACTION.
 * statusOkCommandC51 is cleared before every send, so it only lives in the stored copy.
 */
public class ChargesRequestDTO implements Serializable {

    private String method;
    /**
     * BigDecimal keeps the scale, so Gson writes e.g. 70.99.
     */
    private BigDecimal amount;
    private String currency;
    private String description;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("payment_plan")
    private PaymentPlan paymentPlan;
    @SerializedName("encrypted_card")
    private EncryptedCardDTO encryptedCard;
    /**
     * Boxed, so the field stays null until setUseCardPoints is called, and Gson with its default
     * settings then leaves use_card_points out of the JSON.
     */
    @SerializedName("use_card_points")
    private Boolean useCardPoints;
    @SerializedName("status_ok_command_c51")
    private Integer statusOkCommandC51;

    public void setMethod(String method) {
        this.method = method;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentPlan(PaymentPlan paymentPlan) {
        this.paymentPlan = paymentPlan;
    }

    public EncryptedCardDTO getEncryptedCard() {
        return encryptedCard;
    }

    public void setEncryptedCard(EncryptedCardDTO encryptedCard) {
        this.encryptedCard = encryptedCard;
    }

    /**
     * The primitive argument is autoboxed, so once called this setter can only store true or false
     * and never puts the field back to null.
     */
    public void setUseCardPoints(boolean useCardPoints) {
        this.useCardPoints = useCardPoints;
    }

    /**
     * Passing null clears the value, and with Gson's default settings the status_ok_command_c51
     * key is then left out of the JSON.
     */
    public void setStatusOkCommandC51(Integer statusOkCommandC51) {
        this.statusOkCommandC51 = statusOkCommandC51;
    }
}
