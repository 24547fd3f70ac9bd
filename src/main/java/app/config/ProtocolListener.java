package app.config;

/**
 * Receiver of a file transfer's outcome; PinpadProtocolHandler implements it.
 */
public interface ProtocolListener {
}
