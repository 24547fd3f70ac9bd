package app.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * TLV fields of a reply: tag C1, E1 or E2, a 1-byte length, then the value.
 */
public class BytesFrame {
    public List<Short> bytes;

    public BytesFrame(List<Short> bytes) {
        this.bytes = bytes;
    }

    /**
     * Takes the TLV fields off the head of bytes and stops at the first byte that is not a tag, so
     * bytes is left holding the text tail of the reply. A field cut short throws.
     */
    public List<ParamList> parse() {
        List<ParamList> fields = new ArrayList<>();
        while (!bytes.isEmpty() && (bytes.get(0) == 0xC1 || bytes.get(0) == 0xE1 || bytes.get(0) == 0xE2)) {
            int length = bytes.get(1);
            fields.add(new ParamList(new ArrayList<>(bytes.subList(2, 2 + length))));
            bytes.subList(0, 2 + length).clear();
        }
        return fields;
    }
}
