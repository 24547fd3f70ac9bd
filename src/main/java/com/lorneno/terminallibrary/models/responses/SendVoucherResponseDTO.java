package com.lorneno.terminallibrary.models.responses;

/**
 * Resultado que el SDK publica a la app (sdkMessage, eglobalRefundFailed). Never parsed from JSON.
 */
public class SendVoucherResponseDTO {

    private boolean success;
    private Integer code;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
