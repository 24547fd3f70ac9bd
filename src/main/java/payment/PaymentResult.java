/*
 * Carries the outcome of a payment as a code, a message and the gateway response, filled by the
 * three-argument constructor or left null.
 */
package payment;

import com.lorneno.terminallibrary.models.responses.GatewayResponseDTO;

/**
 *
 * Payment result
 *
 */
public class PaymentResult {
    public String code;
    public String message;
    public GatewayResponseDTO response;

    public PaymentResult() {}

    public PaymentResult(String code, String message, GatewayResponseDTO response){
        this.code = code;
        this.message = message;
        this.response = response;
    }
}
