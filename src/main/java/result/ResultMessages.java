/*
 * Holds a result text, a status and a command name, and maps numeric error codes to fixed
 * messages.
 */
package result;

import mode.Ordinals;

import java.io.Serializable;

public class ResultMessages implements Serializable {
    public String msg;
    public int status;
    public String command;

    /**
     * Serialised as {"msg", "status", "command"}; status must pass Ordinals.check.
     */
    public ResultMessages(String msg, int status, String command) {
        Ordinals.check(status);
        this.msg = msg;
        this.status = status;
        this.command = command;
    }

    /**
     * Codes 1 to 5 have fixed texts, and any other value, negatives included, gives the cancel
     * text. Code 0 runs throw null, which raises NullPointerException.
     */
    public static String describeError(int errorCode) {
        switch (errorCode) {
            case 0:
                throw null;
            case 1:
                return "Error while reading file";
            case 2:
                return "Both scripts cannot be empty";
            case 3:
                return "Parameter error";
            case 4:
                return "Invalid parameter length";
            case 5:
                return "Invalid parameter format";
            default:
                return "Canceled or other error";
        }
    }
}
