/*
 * Holds an integer environment and a physical-terminal flag fixed at construction, plus merchant
 * id and auth strings that start null and are set afterward.
 */
package com.lorneno.terminallibrary.models;

public class SettingEnvironmentDTO {

    /**
     * The only constructor always overwrites this initializer, so the value 1 never survives.
     */
    private int environment = 1;
    private boolean physicalTerminal;
    private String merchantId;
    private String auth;

    public SettingEnvironmentDTO(int environment, boolean physicalTerminal) {
        this.environment = environment;
        this.physicalTerminal = physicalTerminal;
    }

    public int getEnvironment() {
        return environment;
    }

    public boolean isPhysicalTerminal() {
        return physicalTerminal;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }
}
