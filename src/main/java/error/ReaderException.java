/*
 * A checked exception carrying a numeric error code and the FieldChecker response it came from.
 */
package error;

import app.pos.FieldChecker;

public class ReaderException extends Exception {
    public int errorCode;
    public FieldChecker response;

    public ReaderException(int errorCode, FieldChecker response) {
        this.errorCode = errorCode;
        this.response = response;
    }
}
