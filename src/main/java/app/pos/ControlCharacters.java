package app.pos;

import java.util.HashMap;
import java.util.Map;

/**
 * Names under which control bytes appear in the reply text.
 */
public final class ControlCharacters {
    public static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        NAMES.put(0x02, "<STX>");
        NAMES.put(0x03, "<ETX>");
        NAMES.put(0x04, "<EOT>");
        NAMES.put(0x06, "<ACK>");
        NAMES.put(0x15, "<NAK>");
    }

    private ControlCharacters() {
    }
}
