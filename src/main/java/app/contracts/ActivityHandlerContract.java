package app.contracts;

/**
 * View side of the terminal session: sends commands to the PIN pad. TerminalController implements it.
 */
public interface ActivityHandlerContract {

    void sendCommand(int code, String[] data, boolean isSubcommand, boolean sync);

}
