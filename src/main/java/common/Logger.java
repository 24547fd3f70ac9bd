package common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mode.ConnectionMode;

/**
 * Log de la libreria. log(String) siempre escribe; los mensajes con categoria solo si la categoria
 * esta en enabledModes (TerminalController.initialize la llena cuando se pide log).
 */
public final class Logger {
    public static Set<ConnectionMode> enabledModes = new HashSet<>();

    private Logger() {
    }

    public static void log(String message) {
        System.out.println(message);
    }

    public static void log(String message, ConnectionMode mode) {
        if (enabledModes.contains(mode)) {
            System.out.println(message);
        }
    }

    /**
     * The message followed by the buffer in hex, e.g. "[06 02 51 38]".
     */
    public static void log(String message, List<Short> values) {
        StringBuilder dump = new StringBuilder(message).append("[");
        for (int i = 0; i < values.size(); i++) {
            dump.append(i == 0 ? "" : " ").append(String.format("%02X", values.get(i)));
        }
        System.out.println(dump.append("]"));
    }

    public static void logError(String message) {
        System.err.println(message);
    }

    public static String separator() {
        return "==========";
    }

    public static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }
}
