/*
 * Gson fills the private fields of one BIN record from the gateway JSON, with @SerializedName
 * mapping the snake_case keys. The class offers only getters, so nothing changes it after parsing.
 */
package com.lorneno.terminallibrary.models.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Un BIN de la tabla TERMINAL_BINES, as the gateway lists it.
 */
public class TransactionBinesResponseDTO implements Serializable {

    /**
     * Primitive int, so a record without id_bin reads as 0.
     */
    @SerializedName("id_bin")
    private int idBin;
    private String bin;
    @SerializedName("bank_code")
    private String bankCode;
    private String bank;
    private String brand;
    private String type;
    private String category;
    @SerializedName("points_type")
    private String pointsType;
    /**
     * Primitive boolean, so a missing is_bbva_wallet reads as false, and isBbvaWallet cannot tell
     * an absent key from an explicit false.
     */
    @SerializedName("is_bbva_wallet")
    private boolean bbvaWallet;

    public int getIdBin() {
        return idBin;
    }

    public String getBin() {
        return bin;
    }

    public String getBankCode() {
        return bankCode;
    }

    public String getBank() {
        return bank;
    }

    public String getBrand() {
        return brand;
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public String getPointsType() {
        return pointsType;
    }

    public boolean isBbvaWallet() {
        return bbvaWallet;
    }
}
