/*
 * Pairs a key name and an RSA value with an integer slot, which Gson maps to key_name, rsa and
 * slot_key.
 */
package com.lorneno.terminallibrary.models.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Manage the data key RSA
 *
 */
public class KeyRSAResponseDTO implements Serializable {

    private static final long serialVersionUID = 6146484958985642382L;

    @SerializedName("key_name")
    private String keyName;

    private String rsa;

    @SerializedName("slot_key")
    private int slotKey;

    /**
     * slotKeyValue is unboxed into the int field, so passing null throws NullPointerException; new
     * KeyRSAResponseDTO("k", "r", 3) stores slotKey 3.
     */
    public KeyRSAResponseDTO(String keyName, String rsa, Integer slotKeyValue) {
        this.keyName = keyName;
        this.rsa = rsa;
        this.slotKey = slotKeyValue;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getRsa() {
        return rsa;
    }

    public void setRsa(String rsa) {
        this.rsa = rsa;
    }

    public int getSlotKey() {
        return slotKey;
    }

    public void setSlotKey(int slotKey) {
        this.slotKey = slotKey;
    }

}
