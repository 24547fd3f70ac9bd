/*
 * Describes a merchant reply as a name, one nested SlotResponseDTO and two update flags, all bound
 * by Gson to snake_case JSON keys.
 */
package com.lorneno.terminallibrary.models.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Manage data response of merchant information
 */
public class MerchantResponseDTO implements Serializable {

    private static final long serialVersionUID = -9175174141022100324L;

    @SerializedName("merchant_name")
    private String merchantName;

    /**
     * The nested slot object is read from the JSON key slot_key, the same key SlotResponseDTO uses
     * for its own String field, so the two levels differ only by nesting depth.
     */
    @SerializedName("slot_key")
    private SlotResponseDTO slots;

    /**
     * Primitive flags read as false when the JSON omits them or when the object comes from the
     * constructor, which sets only the name and slots.
     */
    @SerializedName("update_version")
    private boolean updateVersion;

    @SerializedName("update_bines")
    private boolean updateBines;

    public MerchantResponseDTO(String merchantName, SlotResponseDTO slots) {
        this.merchantName = merchantName;
        this.slots = slots;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public SlotResponseDTO getSlots() {
        return slots;
    }

    public void setSlots(SlotResponseDTO slots) {
        this.slots = slots;
    }

    public boolean isUpdateVersion() {
        return updateVersion;
    }

    public void setUpdateVersion(boolean updateVersion) {
        this.updateVersion = updateVersion;
    }

    public boolean isUpdateBines() {
        return updateBines;
    }

    public void setUpdateBines(boolean updateBines) {
        this.updateBines = updateBines;
    }
}
