package app.protocol;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.pos.Checksum;
import app.pos.ControlCharacters;
import common.CommandCodes;

/**
 * One pinpad exchange: the command sent and the bytes of its reply. BluetoothMessageHandler appends
 * every received byte to values (unsigned), to response (as text, control bytes by their
 * ControlCharacters name) and to receivedCodes. A reply arrives as the pinpad's ACK (or NAK) and then
 * the frame STX, code, two status chars, [2-byte length,] data, ETX, LRC.
 */
public abstract class PosCommand {
    private static final short STX = 0x02;
    private static final short ETX = 0x03;
    private static final short ACK = 0x06;
    private static final short NAK = 0x15;

    /**
     * Command code ("C51", "Q8", ...): PinpadProtocolHandler dispatches on it and toJson reports it.
     */
    public String command;
    public String response = "";
    /**
     * Received bytes; consumeAck and the parsers remove entries from the front.
     */
    public List<Short> values = new ArrayList<>();
    /**
     * The same bytes as ints, never consumed; toCommandCode reads the ACK/NAK among them.
     */
    public List<Integer> receivedCodes = new ArrayList<>();
    public JsonObject _payload;
    public boolean finished;
    /**
     * 1 for a simple exchange (control byte or one-byte reply) or one ended by an error, 2 while a
     * framed reply is awaited.
     */
    public int stage;
    public boolean newMessage;
    public boolean received;
    public boolean expectsResponse;
    /**
     * Status read by readStatus; -1 until one is read.
     */
    public int statusCode = -1;

    public abstract JsonObject toJson();

    /**
     * The first buffered byte is ACK or NAK.
     */
    public boolean hasAck() {
        return !values.isEmpty() && (values.get(0) == ACK || values.get(0) == NAK);
    }

    public boolean isAckValid() {
        return !values.isEmpty() && values.get(0) == ACK;
    }

    public void consumeAck() {
        if (hasAck()) {
            values.remove(0);
        }
    }

    /**
     * ETX and the LRC after it have arrived.
     */
    public boolean isEndOfMessage() {
        int stx = values.indexOf(STX);
        return stx >= 0 && values.size() - stx >= 3 && values.get(values.size() - 2) == ETX;
    }

    /**
     * For replies with a 2-byte length after code and status (C51, C50): 0 when the frame is
     * complete, 2 when more bytes arrived than the length allows or ETX is not where it says,
     * 1 while bytes are missing.
     */
    public int endOfMessageState() {
        int stx = values.indexOf(STX);
        if (stx < 0 || values.size() < stx + 8) {
            return 1;
        }
        int total = stx + 8 + (values.get(stx + 6) << 8 | values.get(stx + 7)) + 2;
        if (values.size() < total) {
            return 1;
        }
        return values.size() == total && values.get(total - 2) == ETX ? 0 : 2;
    }

    /**
     * Rebuilds response from what is left in values, so it no longer shows a consumed ACK.
     */
    public void parseData() {
        StringBuilder text = new StringBuilder();
        for (Short value : values) {
            String name = ControlCharacters.NAMES.get((int) value);
            text.append(name != null ? name : String.valueOf((char) value.shortValue()));
        }
        response = text.toString();
    }

    /**
     * The last byte equals the checksum of STX..ETX.
     */
    public boolean isLrcValid() {
        int stx = values.indexOf(STX);
        int last = values.size() - 1;
        if (stx < 0 || last <= stx) {
            return false;
        }
        byte[] frame = new byte[last - stx];
        for (int i = stx; i < last; i++) {
            frame[i - stx] = (byte) values.get(i).shortValue();
        }
        return (Checksum.compute(frame) & 0xFF) == values.get(last);
    }

    /**
     * The two status digits after the code named by command, also kept in statusCode; -1 when the
     * code is not in the reply.
     */
    public int readStatus() {
        int index = response.indexOf(command);
        if (index < 0 || response.length() < index + command.length() + 2) {
            return -1;
        }
        index += command.length();
        statusCode = Integer.parseInt(response.substring(index, index + 2));
        return statusCode;
    }

    /**
     * The CommandCodes code that answers the last ACK or NAK received before the frame; -1 when
     * none arrived.
     */
    public int toCommandCode(List<Integer> codes) {
        int code = -1;
        for (int value : codes) {
            if (value == STX) {
                break;
            }
            if (value == ACK) {
                code = CommandCodes.ackCode;
            } else if (value == NAK) {
                code = CommandCodes.nakCode;
            }
        }
        return code;
    }

    public List<Short> dropFirst(List<Short> list, int count) {
        return list.subList(count, list.size());
    }

    /**
     * The words after the first (the label), e.g. "Q800 1.0 SN1 M1" gives [1.0, SN1, M1].
     */
    public String[] splitValues(String text) {
        String[] words = text.split(" ");
        return Arrays.copyOfRange(words, 1, words.length);
    }

    /**
     * [text before the last space, word after it].
     */
    public String[] splitPair(String text) {
        int index = text.lastIndexOf(' ');
        return new String[]{index < 0 ? "" : text.substring(0, index), text.substring(index + 1)};
    }

    /**
     * The words of an ES payload: version and serial.
     */
    public String[] splitResult(String text) {
        return text.trim().split(" ");
    }

    /**
     * Hex of the value of the TLV at the head of list when its tag is the one given, "" otherwise.
     * Nothing is consumed.
     */
    public String readField(List<Short> list, short tag) {
        if (list.isEmpty() || list.get(0) != tag) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < list.get(1); i++) {
            hex.append(String.format("%02x", list.get(2 + i)));
        }
        return hex.toString();
    }

    /**
     * The EW token, header included ("! EW00004 abcd"), or "N/A".
     */
    public String readTokenNew() {
        int start = findToken("EW");
        return start < 0 ? "N/A" : tokenText(start, 0);
    }

    /**
     * The data of the ES token, without its header, or "N/A" when there is none.
     */
    public String readEsPayload() {
        int start = findToken("ES");
        return start < 0 ? "N/A" : tokenText(start, 10);
    }

    /**
     * Index in values of a token "! " + tag + 5 length digits + " ", or -1.
     */
    private int findToken(String tag) {
        for (int i = 0; i + 10 <= values.size(); i++) {
            if (values.get(i) == '!' && values.get(i + 1) == ' ' && values.get(i + 2) == tag.charAt(0)
                    && values.get(i + 3) == tag.charAt(1) && values.get(i + 9) == ' ') {
                return i;
            }
        }
        return -1;
    }

    private String tokenText(int start, int skip) {
        StringBuilder text = new StringBuilder();
        for (int i = start; i < start + 10; i++) {
            text.append((char) values.get(i).shortValue());
        }
        int end = Math.min(values.size(), start + 10 + Integer.parseInt(text.substring(4, 9)));
        for (int i = start + 10; i < end; i++) {
            text.append((char) values.get(i).shortValue());
        }
        return text.substring(skip);
    }
}
