package app.bluetooth;

/**
 * Receiver of the Bluetooth handler messages (TerminalIntegrationOpenpay).
 */
public interface ResponseListener {
}
