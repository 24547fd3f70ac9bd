/*
 * Carries two token strings and a slot number, all set by the constructor and written by Gson
 * under token_es, token_ew and slot_key.
 */
package com.lorneno.terminallibrary.models.requests;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TerminalKeysRequestDTO implements Serializable {

    private static final long serialVersionUID = -4896320132124598771L;

    @SerializedName("token_es")
    private String tokenEs;
    @SerializedName("token_ew")
    private String tokenEw;
    /**
     * No getter or setter exists, so only the constructor sets it; as a boxed Integer it may be
     * null and is then omitted by Gson's defaults.
     */
    @SerializedName("slot_key")
    private Integer slotKey;

    public TerminalKeysRequestDTO(String tokenEs, String tokenEw, Integer slotKey) {
        this.tokenEs = tokenEs;
        this.tokenEw = tokenEw;
        this.slotKey = slotKey;
    }

    public String getTokenEs() {
        return tokenEs;
    }

    public void setTokenEs(String tokenEs) {
        this.tokenEs = tokenEs;
    }

    public String getTokenEw() {
        return tokenEw;
    }

    public void setTokenEw(String tokenEw) {
        this.tokenEw = tokenEw;
    }
}
