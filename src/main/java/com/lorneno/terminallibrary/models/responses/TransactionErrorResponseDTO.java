/*
 * Reads an error reply whose gateway_response object Gson maps to GatewayResponseDTO, which can in
 * turn hold EMV data.
 */
package com.lorneno.terminallibrary.models.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransactionErrorResponseDTO implements Serializable {

    /**
     * Null when the JSON has no gateway_response key, so callers check it before reading its code.
     */
    @SerializedName("gateway_response")
    private GatewayResponseDTO gatewayResponseDTO;

    @SerializedName("gateway_code")
    private String gatewayCode;


    public GatewayResponseDTO getGatewayResponseDTO() {
        return gatewayResponseDTO;
    }

    public void setGatewayResponseDTO(GatewayResponseDTO gatewayResponseDTO) {
        this.gatewayResponseDTO = gatewayResponseDTO;
    }
}
