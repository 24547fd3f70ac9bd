/*
 * Holds a flat, mutable set of mostly String fields, plus an amount, a plan number, a slot number
 * and a location map, each exposed through a plain getter and setter pair. Gson turns the object
 * to and from JSON, using the Java field name as the key except where @SerializedName gives
 * another. No method validates a value or links one field to another, so callers fill only the
 * fields a given message needs and the rest stay at their defaults.
 */
package com.lorneno.terminallibrary.models.requests;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Object to sending request to terminal device
 */
public class TerminalRequestDTO implements Serializable {

    /**
     * Fixed so that Java-serialized instances stay readable across builds while the field layout
     * stays compatible; changing it makes older serialized streams fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -406776444550526377L;
    /**
     * Boxed Integer, so it stays null when unset, unlike plan and slot, which are primitives.
     */
    private Integer codResponse;
    private String status;
    private String msg;
    /**
     * Read and written under the JSON key res_proc rather than resProc.
     */
    @SerializedName("res_proc")
    private String resProc;
    private String cardholder;
    private String cardbin;
    private String track3;
    private String track2;
    private String track1;
    private String ccv;
    /**
     * JSON key is read_mode; the four-argument constructor is one way this field gets filled.
     */
    @SerializedName("read_mode")
    private String readMode;
    private String pinstatus;
    private String pan;
    private String e1;
    private String e2;
    private String serial;
    private String version;
    private String modelo;
    private String tokenES;
    private String tokenR1;
    private String tokenEZ;
    private String tokenEY;
    /**
     * BigDecimal keeps decimal digits exactly as given, so 10.10 stays 10.10 with no binary
     * rounding; null when unset.
     */
    private BigDecimal amount;
    /**
     * Primitive int, so a JSON message without plan leaves it at 0, and an absent plan can't be
     * told apart from an explicit 0.
     */
    private int plan;
    private String order;
    /**
     * Each value is a Double, so Gson reads any JSON number under any key into this map.
     */
    private Map<String, Double> saleLocation;
    private String applicationVersion;
    private String tokenCZ;
    private String command;
    /**
     * Like plan, a primitive that reads as 0 when the JSON omits it.
     */
    private int slot;

    /**
     * Gson uses this constructor, so every field starts null, or 0 for plan and slot, before JSON
     * values are applied.
     */
    public TerminalRequestDTO() {
    }

    /**
     * Sets only these four fields; all others keep their defaults, null or 0 for plan and slot.
     * The super() call only runs Object's constructor.
     */
    public TerminalRequestDTO(String pinstatus, String cardbin, String readMode, String track2) {
        super();
        this.pinstatus = pinstatus;
        this.cardbin = cardbin;
        this.readMode = readMode;
        this.track2 = track2;
    }

    public Integer getCodResponse() {
        return codResponse;
    }

    public void setCodResponse(Integer codResponse) {
        this.codResponse = codResponse;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getResProc() {
        return resProc;
    }

    public void setResProc(String resProc) {
        this.resProc = resProc;
    }

    public String getCardholder() {
        return cardholder;
    }

    public void setCardholder(String cardholder) {
        this.cardholder = cardholder;
    }

    public String getCardbin() {
        return cardbin;
    }

    public void setCardbin(String cardbin) {
        this.cardbin = cardbin;
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getCcv() {
        return ccv;
    }

    public void setCcv(String ccv) {
        this.ccv = ccv;
    }

    public String getReadMode() {
        return readMode;
    }

    public void setReadMode(String readMode) {
        this.readMode = readMode;
    }

    public String getPinstatus() {
        return pinstatus;
    }

    public void setPinstatus(String pinstatus) {
        this.pinstatus = pinstatus;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getE1() {
        return e1;
    }

    public void setE1(String e1) {
        this.e1 = e1;
    }

    public String getE2() {
        return e2;
    }

    public void setE2(String e2) {
        this.e2 = e2;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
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

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getTokenCZ() {
        return tokenCZ;
    }

    public void setTokenCZ(String tokenCZ) {
        this.tokenCZ = tokenCZ;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getPlan() {
        return plan;
    }

    public void setPlan(int plan) {
        this.plan = plan;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    /**
     * Returns the stored map itself, not a copy, so edits made through it change this request.
     */
    public Map<String, Double> getSaleLocation() {
        return saleLocation;
    }

    /**
     * Keeps the caller's map by reference, so later changes the caller makes to it show up here;
     * null is stored as given.
     */
    public void setSaleLocation(Map<String, Double> saleLocation) {
        this.saleLocation = saleLocation;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }
}
