package com.lorneno.terminallibrary.models.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Respuesta de un cargo aprobado. The EMV data sits under the same key as in GatewayResponseDTO.
 */
public class ChargesResponseDTO implements Serializable {

    private String id;
    private String authorization;
    @SerializedName("emv_terminal_data")
    private EmvTerminalDataResponseDTO emvTerminalData;

    public String getId() {
        return id;
    }

    public String getAuthorization() {
        return authorization;
    }

    public EmvTerminalDataResponseDTO getEmvTerminalData() {
        return emvTerminalData;
    }
}
