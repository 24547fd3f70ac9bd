/*
 * Appends one byte to a list and returns a new builder holding the given prefix.
 */
package app.pos;

import java.util.ArrayList;

public final class ByteListUtil {
    public static StringBuilder addByte(byte value, ArrayList data, String prefix) {
        data.add(Byte.valueOf(value));
        return new StringBuilder().append(prefix);
    }
}
