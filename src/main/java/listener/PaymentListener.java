package listener;

/**
 * Marker for the object that receives the payment results (TerminalIntegrationOpenpay).
 */
public interface PaymentListener {
}
