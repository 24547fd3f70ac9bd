package app.bluetooth;

import androidx.annotation.NonNull;

/*
    Identifica terminales conocidos por su nombre de dispositivo
 */

public class TerminalNameFilter {
    /**
     * Determina si el nombre del dispositivo contiene alguna de las marcas de terminal conocidas
     */
    public static boolean isKnownTerminal(@NonNull String deviceName) {
        // Matching is case-sensitive substring search, so only the exact spellings listed here
        // match, anywhere in the name.
        return deviceName.contains("PAX") ||
                deviceName.contains("pax") ||
                deviceName.contains("BBVA") ||
                deviceName.contains("Openpay") ||
                deviceName.contains("openpay") ||
                deviceName.contains("OPENPAY") ||
                deviceName.contains("Vierge") ||
                deviceName.contains("Inbursa");
    }
}
