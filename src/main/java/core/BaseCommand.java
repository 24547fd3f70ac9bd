package core;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversiones de bytes comunes a los constructores de comandos.
 */
public class BaseCommand {

    /**
     * list holds Byte values.
     */
    public byte[] toByteArray(List list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (Byte) list.get(i);
        }
        return bytes;
    }

    /**
     * One byte per char, keeping its low 8 bits.
     */
    public List<Byte> toByteList(String text) {
        List<Byte> bytes = new ArrayList<>();
        for (char c : text.toCharArray()) {
            bytes.add((byte) c);
        }
        return bytes;
    }

    /**
     * One byte per pair of hex digits: "9F70" gives 9F 70. An odd last digit is dropped.
     */
    public List<Byte> toHexList(String hex) {
        List<Byte> bytes = new ArrayList<>();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            bytes.add((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return bytes;
    }
}
