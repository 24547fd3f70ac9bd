package app.pos;

import error.ReaderException;

/**
 * Checks one parameter before it is packed.
 */
public class FieldChecker {
    public String value;
    public String paramName;

    public FieldChecker(String value, String paramName) {
        this.value = value;
        this.paramName = paramName;
    }

    /**
     * rule adds up the checks: 1 required (error 3), 2 hex digits only (error 5), 4 even length
     * (error 4). The error codes are those of ResultMessages.describeError.
     */
    public void check(int rule) throws ReaderException {
        if ((rule & 1) != 0 && (value == null || value.isEmpty())) {
            throw new ReaderException(3, this);
        }
        if ((rule & 2) != 0 && (value == null || !value.matches("[0-9A-Fa-f]*"))) {
            throw new ReaderException(5, this);
        }
        if ((rule & 4) != 0 && value.length() % 2 != 0) {
            throw new ReaderException(4, this);
        }
    }
}
