package activity;

/**
 * Service side of the terminal session (gateway calls and storage). TerminalRepository implements it.
 */
public interface ActivityHandler {
}
