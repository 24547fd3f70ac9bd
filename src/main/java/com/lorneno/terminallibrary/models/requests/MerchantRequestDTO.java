/*
 * Carries a version string and an int count that Gson writes under count_bines; as a primitive, an
 * unset count is written as 0 rather than omitted.
 */
package com.lorneno.terminallibrary.models.requests;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MerchantRequestDTO implements Serializable {

    private String version;
    @SerializedName("count_bines")
    private int countBines;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getCountBines() {
        return countBines;
    }

    public void setCountBines(int countBines) {
        this.countBines = countBines;
    }
}
