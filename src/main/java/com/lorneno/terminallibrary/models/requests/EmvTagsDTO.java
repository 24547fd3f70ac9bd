/*
 * Holds tag values as plain strings for JSON exchange through Gson, which maps each field to the
 * snake_case key in its SerializedName annotation. Instances start with every field null, are
 * filled through setters, and are nested inside EncryptedCardDTO under its emv_tags key. Nothing
 * is parsed, checked or converted here, so each string passes through exactly as set.
 */
package com.lorneno.terminallibrary.models.requests;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Implements Serializable so that EncryptedCardDTO, which holds an instance in a non-transient
 * field, can itself go through Java serialization. Without it, that would fail with
 * NotSerializableException whenever emvTags is non-null.
 */
public class EmvTagsDTO implements Serializable {

    /**
     * Fixed stamp checked by Java serialization; changing it makes streams written with the
     * current value fail with InvalidClassException.
     */
    private static final long serialVersionUID = 5660573632459981472L;

    /**
     * Gson uses the annotation value, not the field name, for reading and writing, so renaming the
     * Java field is harmless while editing the annotation changes the key.
     */
    @SerializedName("crypto_info")
    private String cryptoInfo;

    @SerializedName("verification_result")
    private String verificationResult;

    /**
     * The key equals the field name, so here the annotation only pins the key against a later
     * field rename.
     */
    @SerializedName("cryptogram")
    private String cryptogram;

    @SerializedName("interchange_profile")
    private String interchangeProfile;

    @SerializedName("transaction_counter")
    private String transactionCounter;

    @SerializedName("unpredictable_number")
    private String unpredictableNumber;

    @SerializedName("issuer_application_data")
    private String issuerApplicationData;

    @SerializedName("capabilities")
    private String capabilities;

    @SerializedName("terminal_type")
    private String terminalType;

    @SerializedName("version_number")
    private String versionNumber;

    /**
     * The key spells cardholder as one word while the field splits it as cardHolder; the key must
     * stay exactly as written for Gson to match it.
     */
    @SerializedName("cardholder_verification")
    private String cardHolderVerification;

    /**
     * dedicated_filename is a separate key from dedicated_file_name_eglobal further down, which
     * places underscores differently; both can be present at once.
     */
    @SerializedName("dedicated_filename")
    private String dedicatedFileName;

    /**
     * sequence_number and the secuence_counter key below are distinct entries, each filled only
     * through its own setter.
     */
    @SerializedName("sequence_number")
    private String sequenceNumber;

    @SerializedName("transaction_currency_code")
    private String transactionCurrencyCode;

    /**
     * Dates and amounts stay as text with no formatting here, so the string that is set is the
     * string Gson writes.
     */
    @SerializedName("transaction_date")
    private String transactionDate;

    @SerializedName("transaction_type")
    private String transactionType;

    @SerializedName("transaction_amount")
    private String transactionAmount;

    @SerializedName("amount_other")
    private String amountOther;

    @SerializedName("terminal_country_code")
    private String terminalCountryCode;

    @SerializedName("interface_device")
    private String interfaceDevice;

    /**
     * Gson compares keys character for character, so only a JSON key spelled exactly
     * secuence_counter fills this field; any other spelling leaves it null.
     */
    @SerializedName("secuence_counter")
    private String secuenceCounter;

    @SerializedName("transaction_category_code")
    private String transactionCategoryCode;

    @SerializedName("issuer_script_result")
    private String issuerScriptResult;

    @SerializedName("form_factor_indicator")
    private String formFactorIndicator;

    @SerializedName("dedicated_file_name_eglobal")
    private String dedicatedFileNameEglobal;

    /**
     * Accessors are plain pass-throughs with no validation. A null set here stays null, and Gson
     * with default settings leaves null fields out of the JSON it writes.
     */
    public String getCryptoInfo() {
        return cryptoInfo;
    }

    public void setCryptoInfo(String cryptoInfo) {
        this.cryptoInfo = cryptoInfo;
    }

    public String getVerificationResult() {
        return verificationResult;
    }

    public void setVerificationResult(String verificationResult) {
        this.verificationResult = verificationResult;
    }

    public String getCryptogram() {
        return cryptogram;
    }

    public void setCryptogram(String cryptogram) {
        this.cryptogram = cryptogram;
    }

    public String getInterchangeProfile() {
        return interchangeProfile;
    }

    public void setInterchangeProfile(String interchangeProfile) {
        this.interchangeProfile = interchangeProfile;
    }

    public String getTransactionCounter() {
        return transactionCounter;
    }

    public void setTransactionCounter(String transactionCounter) {
        this.transactionCounter = transactionCounter;
    }

    public String getUnpredictableNumber() {
        return unpredictableNumber;
    }

    public void setUnpredictableNumber(String unpredictableNumber) {
        this.unpredictableNumber = unpredictableNumber;
    }

    public String getIssuerApplicationData() {
        return issuerApplicationData;
    }

    public void setIssuerApplicationData(String issuerApplicationData) {
        this.issuerApplicationData = issuerApplicationData;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getCardHolderVerification() {
        return cardHolderVerification;
    }

    public void setCardHolderVerification(String cardHolderVerification) {
        this.cardHolderVerification = cardHolderVerification;
    }

    public String getDedicatedFileName() {
        return dedicatedFileName;
    }

    /**
     * Covers dedicatedFileName only; the eglobal variant has its own pair at the end of the class.
     */
    public void setDedicatedFileName(String dedicatedFileName) {
        this.dedicatedFileName = dedicatedFileName;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getTransactionCurrencyCode() {
        return transactionCurrencyCode;
    }

    public void setTransactionCurrencyCode(String transactionCurrencyCode) {
        this.transactionCurrencyCode = transactionCurrencyCode;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getAmountOther() {
        return amountOther;
    }

    public void setAmountOther(String amountOther) {
        this.amountOther = amountOther;
    }

    public String getTerminalCountryCode() {
        return terminalCountryCode;
    }

    public void setTerminalCountryCode(String terminalCountryCode) {
        this.terminalCountryCode = terminalCountryCode;
    }

    public String getInterfaceDevice() {
        return interfaceDevice;
    }

    public void setInterfaceDevice(String interfaceDevice) {
        this.interfaceDevice = interfaceDevice;
    }

    /**
     * Accessor pair for the secuence_counter key, separate from get/setSequenceNumber above.
     */
    public String getSecuenceCounter() {
        return secuenceCounter;
    }

    public void setSecuenceCounter(String secuenceCounter) {
        this.secuenceCounter = secuenceCounter;
    }

    public String getTransactionCategoryCode() {
        return transactionCategoryCode;
    }

    public void setTransactionCategoryCode(String transactionCategoryCode) {
        this.transactionCategoryCode = transactionCategoryCode;
    }

    public String getIssuerScriptResult() {
        return issuerScriptResult;
    }

    public void setIssuerScriptResult(String issuerScriptResult) {
        this.issuerScriptResult = issuerScriptResult;
    }

    public String getFormFactorIndicator() {
        return formFactorIndicator;
    }

    public void setFormFactorIndicator(String formFactorIndicator) {
        this.formFactorIndicator = formFactorIndicator;
    }

    /**
     * Accessor pair for dedicated_file_name_eglobal; setting dedicatedFileName does not fill this
     * one.
     */
    public String getDedicatedFileNameEglobal() {
        return dedicatedFileNameEglobal;
    }

    public void setDedicatedFileNameEglobal(String dedicatedFileNameEglobal) {
        this.dedicatedFileNameEglobal = dedicatedFileNameEglobal;
    }
}
