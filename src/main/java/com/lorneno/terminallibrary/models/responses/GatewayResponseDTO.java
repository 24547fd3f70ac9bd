/*
 * Reads a gateway reply made of a code string and an optional nested EMV data object.
 */
package com.lorneno.terminallibrary.models.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GatewayResponseDTO implements Serializable {

    /**
     * Gson builds this object through the implicit no-arg constructor, so "05" stays when the JSON
     * has no code key.
     */
    private String code = "05";

    @SerializedName("emv_terminal_data")
    private EmvTerminalDataResponseDTO emvTerminalDataResponse;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public EmvTerminalDataResponseDTO getEmvTerminalDataResponse() {
        return emvTerminalDataResponse;
    }

    public void setEmvTerminalDataResponse(EmvTerminalDataResponseDTO emvTerminalDataResponse) {
        this.emvTerminalDataResponse = emvTerminalDataResponse;
    }
}
