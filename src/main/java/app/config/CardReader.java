package app.config;

/**
 * Marker for the object that drives the card reads (TerminalIntegrationOpenpay).
 */
public interface CardReader {
}
