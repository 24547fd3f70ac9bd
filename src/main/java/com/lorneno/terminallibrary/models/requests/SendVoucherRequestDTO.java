package com.lorneno.terminallibrary.models.requests;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Envio del voucher por correo. Both values are fixed by the constructor.
 */
public class SendVoucherRequestDTO implements Serializable {

    @SerializedName("transaction_id")
    private String transactionId;
    private String email;

    public SendVoucherRequestDTO(String transactionId, String email) {
        this.transactionId = transactionId;
        this.email = email;
    }
}
