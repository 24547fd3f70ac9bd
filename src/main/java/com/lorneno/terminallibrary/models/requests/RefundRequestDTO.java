/*
 * Describes a refund: description, order id, BigDecimal amount and transaction id are given at
 * construction, and an EncryptedCardDTO and four token strings are set later. Unlike the other
 * request types shown, it does not implement Serializable.
 */
package com.lorneno.terminallibrary.models.requests;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class RefundRequestDTO {

    private String description;
    @SerializedName("order_id")
    private String orderId;
    /**
     * BigDecimal keeps exact decimal digits, and Gson writes it as a JSON number.
     */
    private BigDecimal amount;
    /**
     * No annotation, so the key is transactionId, while orderId above is written as order_id.
     */
    private String transactionId;
    @SerializedName("encrypted_card")
    private EncryptedCardDTO encryptedCard;
    /**
     * Token keys are the bare names tokenEy, tokenEz, tokenEs and tokenCz, which differ in case
     * from EncryptedCardDTO's tokenEY-style keys.
     */
    private String tokenEy;
    private String tokenEz;
    private String tokenEs;
    private String tokenCz;

    public RefundRequestDTO(String description, String orderId, BigDecimal amount, String transactionId) {
        this.description = description;
        this.orderId = orderId;
        this.amount = amount;
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * description, orderId and amount have getters only, so in code they are fixed once the
     * constructor has run.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public String getOrderId() {
        return orderId;
    }

    public EncryptedCardDTO getEncryptedCard() {
        return encryptedCard;
    }

    public void setEncryptedCard(EncryptedCardDTO encryptedCard) {
        this.encryptedCard = encryptedCard;
    }

    public String getTokenEy() {
        return tokenEy;
    }

    public void setTokenEy(String tokenEy) {
        this.tokenEy = tokenEy;
    }


    public String getTokenEz() {
        return tokenEz;
    }

    public void setTokenEz(String tokenEz) {
        this.tokenEz = tokenEz;
    }

    public String getTokenEs() {
        return tokenEs;
    }

    public void setTokenEs(String tokenEs) {
        this.tokenEs = tokenEs;
    }

    public String getTokenCz() {
        return tokenCz;
    }

    public void setTokenCz(String tokenCz) {
        this.tokenCz = tokenCz;
    }

}
