package app.config;

/**
 * Receiver of the PIN pad protocol responses (TerminalIntegrationOpenpay).
 */
public interface ResponseListener {
}
