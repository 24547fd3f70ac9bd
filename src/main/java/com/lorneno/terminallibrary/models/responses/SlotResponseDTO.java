/*
 * Holds a slot key, a processor and a key name as Strings, bound to the JSON keys slot_key,
 * processor and key_name, and is nested inside MerchantResponseDTO.
 */
package com.lorneno.terminallibrary.models.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Manage the data slot keys
 *
 */
public class SlotResponseDTO implements Serializable {

    private static final long serialVersionUID = 8044570646945156317L;

    /**
     * A String here, while KeyRSAResponseDTO stores slot_key as an int, so a non-numeric value can
     * be read only by this class.
     */
    @SerializedName("slot_key")
    private String slotKey;

    private String processor;

    @SerializedName("key_name")
    private String keyName;

    public String getSlotKey() {
        return slotKey;
    }

    public void setSlotKey(String slotKey) {
        this.slotKey = slotKey;
    }

    public String getProcessor() {
        return processor;
    }

    public void setProcessor(String processor) {
        this.processor = processor;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }
}
