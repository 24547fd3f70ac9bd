package com.lorneno.terminallibrary.models.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Una transaccion del gateway: in the transactions list and as the answer to a refund.
 */
public class TransactionResponseDTO implements Serializable {

    private String id;
    private String description;
    @SerializedName("order_id")
    private String orderId;
    private BigDecimal amount;
    @SerializedName("gateway_card_present")
    private String gatewayCardPresent;
    @SerializedName("read_mode")
    private String readMode;
    private Card card;

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getOrderId() {
        return orderId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getGatewayCardPresent() {
        return gatewayCardPresent;
    }

    public String getReadMode() {
        return readMode;
    }

    public Card getCard() {
        return card;
    }

    /**
     * Tarjeta de la transaccion; card_number must keep at least the first 6 and last 4 digits.
     */
    public static class Card implements Serializable {

        @SerializedName("card_number")
        private String cardNumber;

        public String getCardNumber() {
            return cardNumber;
        }
    }
}
