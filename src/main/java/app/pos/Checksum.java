package app.pos;

import java.util.List;

public final class Checksum {
    private Checksum() {
    }

    /**
     * LRC: XOR of every byte given, which run from STX through ETX.
     */
    public static byte compute(byte[] data) {
        byte lrc = 0;
        for (byte b : data) {
            lrc ^= b;
        }
        return lrc;
    }

    public static byte compute(List<Byte> data) {
        byte lrc = 0;
        for (Byte b : data) {
            lrc ^= b;
        }
        return lrc;
    }

    /**
     * Status as the two digits the JSON carries: 0 gives "00".
     */
    public static String statusFor(int code) {
        return String.format("%02d", code);
    }
}
