/*
 * Carries four String values that Gson fills from JSON keys spelled exactly like the field names,
 * because no field has @SerializedName; GatewayResponseDTO holds one under emv_terminal_data.
 */
package com.lorneno.terminallibrary.models.responses;

import java.io.Serializable;

public class EmvTerminalDataResponseDTO implements Serializable {

    private String issuerAuthData;

    private String issuerScript71;

    private String issuerScript72;

    /**
     * Held as a String rather than a boolean, so the value is passed on as received and is null
     * when the key is absent.
     */
    private String requiresNewKey;

    public String getIssuerAuthData() {
        return issuerAuthData;
    }

    public void setIssuerAuthData(String issuerAuthData) {
        this.issuerAuthData = issuerAuthData;
    }

    public String getIssuerScript71() {
        return issuerScript71;
    }

    public void setIssuerScript71(String issuerScript71) {
        this.issuerScript71 = issuerScript71;
    }

    public String getIssuerScript72() {
        return issuerScript72;
    }

    public void setIssuerScript72(String issuerScript72) {
        this.issuerScript72 = issuerScript72;
    }

    public String getRequiresNewKey() {
        return requiresNewKey;
    }

    public void setRequiresNewKey(String requiresNewKey) {
        this.requiresNewKey = requiresNewKey;
    }
}
