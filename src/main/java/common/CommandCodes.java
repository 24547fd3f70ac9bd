package common;

/**
 * Codigos enteros de los comandos del pinpad. TerminalController.sendCommand elige el comando por
 * estos codigos; los nombres de la capa de aplicacion (SCAN, WORKING_KEY, ...) y los de respuesta
 * (ackCode, nakCode, ...) son los mismos codigos con otro nombre.
 */
public final class CommandCodes {
    public static final int COMMAND_Q8 = 1;
    public static final int COMMAND_72 = 2;
    public static final int COMMAND_Z2 = 3;
    public static final int COMMAND_C50 = 4;
    public static final int COMMAND_C51 = 5;
    public static final int COMMAND_C54 = 6;
    public static final int COMMAND_C25 = 7;
    public static final int COMMAND_Z10 = 8;
    public static final int COMMAND_Z11 = 9;
    public static final int COMMAND_Z12 = 10;
    public static final int COMMAND_Z13 = 11;
    public static final int COMMAND_Z14 = 12;
    public static final int COMMAND_Q7 = 13;
    public static final int COMMAND_Q9 = 14;
    public static final int COMMAND_ACK = 15;
    public static final int COMMAND_NAK = 16;
    public static final int COMMAND_EOT = 17;

    public static final int SCAN = COMMAND_Q8;
    public static final int WORKING_KEY = COMMAND_Z12;
    public static final int ISSUER_SCRIPT = COMMAND_C25;
    public static final int FIRMWARE = COMMAND_Q7;
    public static final int MERCHANT_NAME = COMMAND_Z2;
    public static final int INJECT_KEY = COMMAND_Q9;

    public static final int ackCode = COMMAND_ACK;
    public static final int nakCode = COMMAND_NAK;
    public static final int eotCode = COMMAND_EOT;
    // executeCommand has no other abort packet: a cancel goes to the pinpad as EOT
    public static final int cancelCode = COMMAND_EOT;

    private CommandCodes() {
    }

    public static String getCommandName(int code) {
        switch (code) {
            case COMMAND_Q8: return "Q8";
            case COMMAND_72: return "72";
            case COMMAND_Z2: return "Z2";
            case COMMAND_C50: return "C50";
            case COMMAND_C51: return "C51";
            case COMMAND_C54: return "C54";
            case COMMAND_C25: return "C25";
            case COMMAND_Z10: return "Z10";
            case COMMAND_Z11: return "Z11";
            case COMMAND_Z12: return "Z12";
            case COMMAND_Z13: return "Z13";
            case COMMAND_Z14: return "Z14";
            case COMMAND_Q7: return "Q7";
            case COMMAND_Q9: return "Q9";
            case COMMAND_ACK: return "ACK";
            case COMMAND_NAK: return "NAK";
            case COMMAND_EOT: return "EOT";
            default: return String.valueOf(code);
        }
    }

    public static String nameOf(int code) {
        return getCommandName(code);
    }

    /**
     * Texto del estado que devuelve el pinpad; 0 es el exito.
     */
    public static String textFor(int status) {
        switch (status) {
            case 0: return "Message was successful";
            case 6: return "Timeout en la recepci\u00f3n del mensaje";
            case 60: return "Comando erroneo";
            case 99: return "Falla sin determinar. Cancelar desde pinpad";
            default: return "Canceled or other error";
        }
    }

    /**
     * Hex a texto, un caracter por cada par de digitos ("3132" da "12"). Se detiene en el primer
     * par que no es hex, de modo que lo que sigue al campo (p. ej. "<ETX>" y el LRC) no cuenta.
     */
    public static String decode(String hex) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                break;
            }
            text.append((char) (high * 16 + low));
        }
        return text.toString();
    }
}
