/*
 * Single-method sink for outgoing byte arrays; FileTransmitter sends acknowledgements and framed
 * chunks through it.
 */
package app.config;

public interface ByteWriter {

    void write(byte[] dataWrite);

}
