/*
 * Two modes, debug and communication, with ordinals 0 and 1.
 */
package mode;

public enum ConnectionMode {
    debug,
    communication
}
