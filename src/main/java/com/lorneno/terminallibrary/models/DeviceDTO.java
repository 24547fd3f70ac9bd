package com.lorneno.terminallibrary.models;

import com.google.gson.annotations.SerializedName;

/**
 * Terminal Bluetooth found or paired. The JSON keys are the ones the SDK builds for each device,
 * devicename and deviceaddress.
 */
public class DeviceDTO {

    @SerializedName("devicename")
    private String name;

    @SerializedName("deviceaddress")
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
