package app.bluetooth;

/**
 * Marker for the object that receives the terminal events (TerminalIntegrationOpenpay).
 */
public interface TerminalEvents {
}
