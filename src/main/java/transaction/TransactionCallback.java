package transaction;

import com.lorneno.terminallibrary.TerminalIntegrationOpenpay;

import app.config.PinpadProtocolHandler;

/**
 * Issuer-script exchange that TerminalController starts after the gateway's answer. For each
 * non-empty script (71, then 72) it sends C12 and, once the pinpad accepts it, C25 with the script.
 * PinpadProtocolHandler leaves each reply's outcome in state (1 C25 ok, 2 C25 failed, 3 C12 ok,
 * 4 C12 failed; it has already reported any failure) and calls notifyState. When every script is
 * in, the C25 result goes to the terminal, which then sends the final C54.
 */
public class TransactionCallback extends Thread {
    public TerminalIntegrationOpenpay terminal;
    public PinpadProtocolHandler session;
    public String script71;
    public String script72;
    /**
     * Scripts sent so far.
     */
    public int scriptsSent;
    public volatile int state;

    public TransactionCallback(TerminalIntegrationOpenpay terminal, PinpadProtocolHandler session, String script71, String script72) {
        super("issuerScripts");
        this.terminal = terminal;
        this.session = session;
        this.script71 = script71;
        this.script72 = script72;
    }

    /**
     * Wakes the exchange; it goes on only once state holds an outcome.
     */
    public synchronized void notifyState() {
        notifyAll();
    }

    @Override
    public void run() {
        String[][] scripts = {{"71", script71}, {"72", script72}};
        int count = (script71.isEmpty() ? 0 : 1) + (script72.isEmpty() ? 0 : 1);
        for (String[] script : scripts) {
            if (script[1].isEmpty()) {
                continue;
            }
            scriptsSent++;
            // C25 fields: script tag, its number, how many there are, then the script in hex
            if (!exchange("C12", new String[]{script[0]}, 3)
                    || !exchange("C25", new String[]{script[0], String.valueOf(scriptsSent), String.valueOf(count), script[1]}, 1)) {
                return;
            }
        }
        session.sendResponseWith(session.lastResponse, "C25");
    }

    /**
     * Sends the command and waits for its outcome, at most the 10 seconds after which the protocol
     * handler reports a timeout; true when it is okState.
     */
    public boolean exchange(String command, String[] params, int okState) {
        state = 0;
        byte[] packet = session.executeCommand(command, params, true);
        if (packet == null) {
            return false;
        }
        terminal.write(packet);
        long end = System.currentTimeMillis() + 10000;
        synchronized (this) {
            while (state == 0 && System.currentTimeMillis() < end) {
                try {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return state == okState;
    }
}
