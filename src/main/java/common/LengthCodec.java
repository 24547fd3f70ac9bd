package common;

import java.util.ArrayList;
import java.util.List;

public final class LengthCodec {
    private LengthCodec() {
    }

    /**
     * value as width binary bytes, most significant first: (22, 2) gives 00 16.
     */
    public static List<Byte> encode(int value, int width) {
        List<Byte> bytes = new ArrayList<>();
        for (int i = width - 1; i >= 0; i--) {
            bytes.add((byte) (value >> (8 * i)));
        }
        return bytes;
    }
}
