/*
 * Bundles string fields, several tokens, a nested EmvTagsDTO and optional Double coordinates into
 * one Serializable object for Gson. Annotated fields are written under snake_case keys and the
 * rest under their bare field names, so the JSON mixes both styles. Every field starts null and is
 * filled through setters, and toString builds a summary from most of them.
 */
package com.lorneno.terminallibrary.models.requests;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Java serialization of this class reaches emvTags, which is why EmvTagsDTO must also implement
 * Serializable; String and Double fields serialize on their own.
 */
public class EncryptedCardDTO implements Serializable {

    /**
     * Changing this stamp breaks deserialization of streams written with the current value.
     */
    private static final long serialVersionUID = 3537837966178490584L;

    /**
     * With no annotation, Gson uses the field names version, model and serial as keys.
     */
    private String version;
    private String model;
    private String serial;
    @SerializedName("hex_sign")
    private String hexSign;
    @SerializedName("pin_status")
    private String pinStatus;
    @SerializedName("holder_name")
    private String holderName;
    @SerializedName("read_mode")
    private String readMode;
    @SerializedName("serial_key")
    private String serialKey;
    @SerializedName("real_counter")
    private String realCounter;
    @SerializedName("track2_length")
    private String track2Length;
    @SerializedName("track2")
    private String track2;

    @SerializedName("track2_crc")
    private String track2Crc;

    @SerializedName("track2_op")
    private String track2Op;

    /**
     * Held as a nested object, so Gson writes it as a JSON object under emv_tags, or omits it
     * while null under default settings.
     */
    @SerializedName("emv_tags")
    private EmvTagsDTO emvTags;

    /**
     * The token fields carry no annotation, so their keys are the names as written, such as
     * tokenES. RefundRequestDTO uses tokenEs, a different key, so a value moved between the two
     * lands under a different name.
     */
    private String tokenES;

    private String tokenR1;

    private String tokenEZ;

    private String tokenEY;

    private String tokenCZ;

    /**
     * The JSON key bin maps onto the field cardBin, which is read through getCardBin.
     */
    @SerializedName("bin")
    private String cardBin;

    @SerializedName("version_name")
    private String versionName;

    /**
     * Coordinates are boxed Double, so an unset value stays null and, under Gson's defaults, is
     * omitted; a primitive double would default to 0.0 and always be written.
     */
    private Double latitude;

    private Double longitude;

    /**
     * Accessors pass values straight through with no validation; any field may be set to null.
     */
    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getReadMode() {
        return readMode;
    }

    public void setReadMode(String readMode) {
        this.readMode = readMode;
    }

    public String getSerialKey() {
        return serialKey;
    }

    public void setSerialKey(String serialKey) {
        this.serialKey = serialKey;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack2Crc() {
        return track2Crc;
    }

    public void setTrack2Crc(String track2Crc) {
        this.track2Crc = track2Crc;
    }

    public String getTrack2Op() {
        return track2Op;
    }

    public void setTrack2Op(String track2Op) {
        this.track2Op = track2Op;
    }

    /**
     * Returns the same EmvTagsDTO instance that was set, so changes made through it show up in
     * this object.
     */
    public EmvTagsDTO getEmvTags() {
        return emvTags;
    }

    public void setEmvTags(EmvTagsDTO emvTags) {
        this.emvTags = emvTags;
    }

    public String getRealCounter() {
        return realCounter;
    }

    public void setRealCounter(String realCounter) {
        this.realCounter = realCounter;
    }

    public String getTrack2Length() {
        return track2Length;
    }

    public void setTrack2Length(String track2Length) {
        this.track2Length = track2Length;
    }

    public String getTokenES() {
        return tokenES;
    }

    public void setTokenES(String tokenES) {
        this.tokenES = tokenES;
    }

    public String getTokenR1() {
        return tokenR1;
    }

    public void setTokenR1(String tokenR1) {
        this.tokenR1 = tokenR1;
    }

    public String getTokenEZ() {
        return tokenEZ;
    }

    public void setTokenEZ(String tokenEZ) {
        this.tokenEZ = tokenEZ;
    }

    public String getTokenEY() {
        return tokenEY;
    }

    public void setTokenEY(String tokenEY) {
        this.tokenEY = tokenEY;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getHexSign() {
        return hexSign;
    }

    public void setHexSign(String hexSign) {
        this.hexSign = hexSign;
    }

    public String getPinStatus() {
        return pinStatus;
    }

    public void setPinStatus(String pinStatus) {
        this.pinStatus = pinStatus;
    }

    public String getTokenCZ() {
        return tokenCZ;
    }

    public void setTokenCZ(String tokenCZ) {
        this.tokenCZ = tokenCZ;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public String getCardBin() {
        return cardBin;
    }

    public void setCardBin(String cardBin) {
        this.cardBin = cardBin;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Builds a one-line summary of most fields but leaves out serial, cardBin, versionName,
     * latitude and longitude. emvTags is appended through its own toString, which EmvTagsDTO does
     * not override, so it prints in Object's class-and-hash form.
     */
    @Override
    public String toString() {
        // The output starts with the label EncryptedCard rather than the class name.
        return "EncryptedCard{" +
                "holderName='" + holderName + '\'' +
                ", readMode='" + readMode + '\'' +
                ", serialKey='" + serialKey + '\'' +
                ", realCounter='" + realCounter + '\'' +
                ", track2Length='" + track2Length + '\'' +
                ", track2='" + track2 + '\'' +
                ", track2Crc='" + track2Crc + '\'' +
                ", track2Op='" + track2Op + '\'' +
                ", emvTags=" + emvTags +
                ", tokenES='" + tokenES + '\'' +
                ", tokenR1='" + tokenR1 + '\'' +
                ", tokenEZ='" + tokenEZ + '\'' +
                ", tokenEY='" + tokenEY + '\'' +
                ", version='" + version + '\'' +
                ", model='" + model + '\'' +
                ", hexSign='" + hexSign + '\'' +
                ", pinStatus='" + pinStatus + '\'' +
                ", tokenCZ='" + tokenCZ + '\'' +
                '}';
    }
}
