/*
 * Groups five key-related Strings that are set together through the constructor or one at a time
 * through setters. Gson binds them to new_key, ksn, crc32, original_check_value and check_value,
 * and none of the methods compute or compare these values.
 */
package com.lorneno.terminallibrary.models.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Manage the data response for keys on terminal by type
 *
 */
public class TerminalKeysResponseDTO implements Serializable {

    private static final long serialVersionUID = 8473773504626616849L;

    @SerializedName("new_key")
    private String newKey;

    private String ksn;

    /**
     * Stored as text exactly as received; nothing here derives it from newKey or checks it against
     * newKey.
     */
    private String crc32;

    @SerializedName("original_check_value")
    private String originalCheckValue;

    @SerializedName("check_value")
    private String checkValue;

    /**
     * Arguments follow the order newKey, ksn, crc32, originalCheckValue, checkValue; since all
     * five are Strings, swapping two still compiles, so callers must keep that order. super() only
     * runs Object's constructor.
     */
    public TerminalKeysResponseDTO(String newKey, String ksn, String crc32, String originalCheckValue, String checkValue) {
        super();
        this.newKey = newKey;
        this.ksn = ksn;
        this.crc32 = crc32;
        this.originalCheckValue = originalCheckValue;
        this.checkValue = checkValue;
    }

    public String getNewKey() {
        return newKey;
    }

    public void setNewKey(String newKey) {
        this.newKey = newKey;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getCrc32() {
        return crc32;
    }

    public void setCrc32(String crc32) {
        this.crc32 = crc32;
    }

    public String getOriginalCheckValue() {
        return originalCheckValue;
    }

    public void setOriginalCheckValue(String originalCheckValue) {
        this.originalCheckValue = originalCheckValue;
    }

    public String getCheckValue() {
        return checkValue;
    }

    public void setCheckValue(String checkValue) {
        this.checkValue = checkValue;
    }
}
