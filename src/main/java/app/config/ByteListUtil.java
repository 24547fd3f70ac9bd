/*
 * Appends one byte to a list and returns index plus step, so a loop header can both fill and
 * advance.
 */
package app.config;

import java.util.List;

public final class ByteListUtil {

    public static int addByteAndAdvance(byte value, List<Byte> target, int index, int step) {
        target.add(value);
        return index + step;
    }
}
