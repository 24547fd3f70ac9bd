/*
 * Tests the PIN-pad protocol handler at two levels. The direct tests call executeCommand and check
 * the framing of the request bytes: STX, the code, an optional two-byte length, ETX and an XOR
 * LRC. They also push reply bytes into the handler's current PosCommand with feed and read the
 * JSON built by processResponse and toJson. The SDK-level tests build an SDK whose controller
 * records every Bluetooth write, hand replies to the Bluetooth listener as what 2 messages, and
 * read outcomes from the log tags Status and ListenerResponse. The reply helper builds frames with
 * a correct LRC, so a test can flip one bit to corrupt one.
 */
package app.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorneno.terminallibrary.TerminalIntegrationOpenpay;
import com.lorneno.terminallibrary.models.SettingEnvironmentDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import app.bluetooth.BluetoothService;
import app.config.PinpadProtocolHandler;
import app.protocol.PosCommand;
import app.terminal.TerminalController;
import cardinfo.CardData;
import common.CommandCodes;
import emv.EmvTagParser;
import support.SdkHost;
import transaction.TransactionCallback;

/**
 * PIN-pad protocol layer: requests as the jobs build them, replies turned into the JSON the SDK
 * reads, and the error paths, which reach the SDK as reports instead of exceptions.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Parameters for a C51 card read. The second value, 150, is encoded as the four bytes 00 00 00
     * 96 (0x96 is 150), and the tag list is 82 hex characters, so 41 bytes.
     */
    private static final String[] PAYMENT = {"99", "150", "484",
            "5f2a8284959a9c9f029f039f099f109f1a9f1e9f269f279f339f349f359f369f379f419f539f6e9f70",
            "OPENPUBLIC", "KEYNAME", "47"};
    /**
     * Parameters for a Z14 key load. The name is padded to ten characters, and the hex fields are
     * packed as bytes, so "A1B2" becomes A1 B2 and "010001" becomes 01 00 01.
     */
    private static final String[] KEY = {"K1", "A1B2", "010001", "03", "10", "01"};

    // ------------------------------------------------------------------ helpers

    private static int xor(byte[] bytes, int from, int to) {
        // Bytes are masked to 0..255 so negative Java bytes don't sign-extend. For STX 'Q' '8' ETX
        // the result is 0x02^0x51^0x38^0x03 = 0x68.
        int lrc = 0;
        for (int i = from; i < to; i++) {
            lrc ^= bytes[i] & 0xFF;
        }
        return lrc;
    }

    /** STX, code, ..., ETX, then the XOR of STX..ETX. */
    private static void assertFramed(byte[] packet, String code) {
        assertEquals(0x02, packet[0]);
        assertEquals(code, new String(packet, 1, code.length()));
        assertEquals(0x03, packet[packet.length - 2]);
        // The LRC covers every byte from STX through ETX, which is all but the last byte, and is
        // compared as an unsigned value.
        assertEquals(xor(packet, 0, packet.length - 1), packet[packet.length - 1] & 0xFF);
    }

    /** The 2-byte big-endian length after the code counts the bytes up to ETX. */
    private static void assertLength(byte[] packet, String code) {
        // The length excludes STX, the code, the two length bytes, ETX and the LRC. For a 30-byte
        // C51 packet, at is 4 and the length is 30 - 4 - 2 - 2 = 22.
        int at = 1 + code.length();
        assertEquals(packet.length - at - 2 - 2, (packet[at] & 0xFF) << 8 | (packet[at + 1] & 0xFF));
    }

    private static boolean contains(byte[] packet, int... sequence) {
        // Looks for a contiguous run anywhere in the packet, comparing unsigned values, so a test
        // doesn't depend on the exact offsets of earlier fields.
        for (int i = 0; i + sequence.length <= packet.length; i++) {
            int j = 0;
            while (j < sequence.length && (packet[i + j] & 0xFF) == sequence[j]) {
                j++;
            }
            if (j == sequence.length) {
                return true;
            }
        }
        return false;
    }

    private static int[] ascii(String text) {
        return text.chars().toArray();
    }

    private static int[] tlv(int tag, int... value) {
        // Tag, one-byte length, then the value; tlv(0xC1) gives the empty field C1 00.
        int[] field = new int[value.length + 2];
        field[0] = tag;
        field[1] = value.length;
        System.arraycopy(value, 0, field, 2, value.length);
        return field;
    }

    private static int[] concat(int[]... parts) {
        return Arrays.stream(parts).flatMapToInt(Arrays::stream).toArray();
    }

    /** 2-byte length followed by the body. */
    private static int[] withLength(int[] body) {
        // The length goes first, big-endian; for example, a 300-byte body gets the prefix 01 2C.
        return concat(new int[]{body.length >> 8, body.length & 0xFF}, body);
    }

    /** A reply frame as the pinpad sends it: STX, text, body, ETX, LRC. */
    private static int[] reply(String text, int... body) {
        // The last slot starts at 0 and is XORed with every earlier byte, which leaves the LRC of
        // STX through ETX.
        int[] frame = concat(new int[]{0x02}, ascii(text), body, new int[]{0x03, 0});
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /** A handler with no terminal attached, after the request went out. */
    private static PinpadProtocolHandler request(String command, String[] params) {
        PinpadProtocolHandler pph = new PinpadProtocolHandler();
        // Sending the request sets messageState to this command, so replies fed afterwards are
        // parsed as its reply.
        pph.executeCommand(command, params, true);
        return pph;
    }

    /** Bytes appended to the current message as BluetoothMessageHandler appends them. */
    private static void feed(PinpadProtocolHandler pph, int... bytes) {
        // Each byte goes into the raw values, the received codes and the readable response, where
        // control bytes appear by name. processResponse runs once per call, so splitting a frame
        // over two feeds acts as two reads from the link.
        PosCommand message = pph.messageState;
        for (int b : bytes) {
            message.values.add((short) b);
            message.receivedCodes.add(b);
            String name = ControlCharacters.NAMES.get(b);
            message.response += name != null ? name : String.valueOf((char) b);
        }
        pph.processResponse();
    }

    // ------------------------------------------------------------------ requests

    @Test
    public void requestsAreFramedWithLengthAndLrc() {
        PinpadProtocolHandler pph = new PinpadProtocolHandler();
        // Q8 has no parameters and no length field, only STX, code, ETX and LRC. EOT is a single
        // control byte with no framing.
        assertArrayEquals(new byte[]{0x02, 'Q', '8', 0x03, 0x02 ^ 'Q' ^ '8' ^ 0x03}, pph.executeCommand("Q8", null, true));
        assertArrayEquals(new byte[]{0x04}, pph.executeCommand("EOT", null, true));

        // the card read as sendPayment asks for it: amount 150 as 4 bytes, tag list ending in 9F70
        byte[] c51 = pph.executeCommand("C51", PAYMENT, true);
        assertFramed(c51, "C51");
        assertLength(c51, "C51");
        // C1 04, followed by the amount 150 in four big-endian bytes.
        assertTrue(contains(c51, 0xC1, 0x04, 0x00, 0x00, 0x00, 0x96));
        // E1 with its length of 41 bytes, followed by the first tag, 5F 2A.
        assertTrue(contains(c51, 0xE1, 41, 0x5F, 0x2A));
        // The third byte from the end is the last byte of the tag list, so that list is the final
        // field before ETX.
        assertEquals(0x70, c51[c51.length - 3] & 0xFF);

        // a key as sendKeys sends it: name padded to 10, then the hex fields
        byte[] z14 = pph.executeCommand("Z14", KEY, true);
        assertFramed(z14, "Z14");
        // After the ten-character name come the fields as bytes, then ETX; 03 appears twice, once
        // as a field value and once as ETX.
        assertTrue(contains(z14, concat(ascii("K1        "), new int[]{0xA1, 0xB2, 0x01, 0x00, 0x01, 0x03, 0x10, 0x01, 0x03})));

        // the key injection of TerminalKeysCallback: slot byte, then the text as it is
        byte[] q9 = pph.executeCommand("Q9", new String[]{"03", "! EX00004 ABCD"}, true);
        assertFramed(q9, "Q9");
        // '9' ends the code, the slot "03" is sent as the single byte 03, and the token text
        // follows unchanged.
        assertTrue(contains(q9, concat(new int[]{'9', 0x03}, ascii("! EX00004 ABCD"), new int[]{0x03})));

        byte[] c54 = pph.executeCommand("C54", new String[]{"00", "", "00", "910A0102", "9F269F27"}, true);
        assertFramed(c54, "C54");
        assertLength(c54, "C54");
        assertTrue(contains(c54, 0x91, 0x0A, 0x01, 0x02));
        // The fourth parameter goes out as raw bytes, while the tag list is wrapped in E2 with its
        // byte count, which is 4 for 9F269F27.
        assertTrue(contains(c54, 0xE2, 4, 0x9F, 0x26, 0x9F, 0x27, 0x03));

        // C55 with no size but a maximum, and characters after the value byte, counted in its field
        byte[] c55 = pph.executeCommand("C55", new String[]{"A1B2", "01", "", "6", "XY"}, true);
        assertFramed(c55, "C55");
        // The value byte 01 shares a C1 field of length 3 with "XY", and the maximum "6" becomes
        // the field C1 01 06.
        assertTrue(contains(c55, 0xC1, 3, 0x01, 'X', 'Y', 0xC1, 1, 0x10, 0xC1, 1, 0x06, 0x03));
        // The requests above started this timer thread; interrupting it stops it from outliving
        // the test.
        pph.timerThread.interrupt();
    }

    // ------------------------------------------------------------------ replies

    @Test
    public void q8ReplyGivesBatteryVersionSerialAndModel() {
        PinpadProtocolHandler pph = request("Q8", null);
        // An ACK alone does not finish the exchange; the reply frame that follows does.
        feed(pph, 0x06);
        assertFalse(pph.messageState.finished);
        feed(pph, reply("Q800 1.0.3 SN123 MODX Z"));
        // toJson splits the space-separated reply text into version, serial and model.
        JsonObject json = pph.messageState.toJson();
        assertTrue(pph.messageState.finished);
        assertEquals("Q8", json.get("command").getAsString());
        assertEquals(90, json.get("batery_check").getAsInt());
        assertEquals("1.0.3", json.get("app_ver").getAsString());
        assertEquals("SN123", json.get("serial").getAsString());
        assertEquals("MODX", json.get("modelo").getAsString());
    }

    @Test
    public void c51ReplyInTwoReadsGivesTheCardFields() {
        PinpadProtocolHandler pph = request("C51", PAYMENT);
        // The first field's bytes print as hex, with 0x2A kept as '*', so 41 11 11 2A 2A 11 11
        // becomes 411111**1111. The BIN expected below is its first six characters.
        int[] body = concat(tlv(0xC1, 0x41, 0x11, 0x11, 0x2A, 0x2A, 0x11, 0x11), tlv(0xC1, ascii("JUAN PEREZ")),
                tlv(0xC1, 0x41, 0x11, 0x11), tlv(0xC1), tlv(0xC1, ascii("4111111111111111=2512")), tlv(0xC1),
                tlv(0xC1, ascii("123")), tlv(0xC1, ascii("05")), tlv(0xC1, 0x01), tlv(0xE1, 0x9F, 0x70, 0x01, 0x01),
                tlv(0xE2, 0x9F, 0x26, 0x02, 0xAB, 0xCD), ascii("! 1.0.3 SN123 MODX ! ES00010 ABCDEFGHIJ"));
        // The reply text carries the code C53 and the status 00, followed by the length-prefixed
        // body.
        int[] frame = reply("C5300", withLength(body));
        feed(pph, 0x06);
        // A cut at byte 30 falls inside the body, so the handler has to keep the partial data and
        // wait rather than finish.
        feed(pph, Arrays.copyOfRange(frame, 0, 30));
        assertFalse(pph.messageState.finished);
        feed(pph, Arrays.copyOfRange(frame, 30, frame.length));

        assertTrue(pph.messageState.finished);
        assertEquals("00", Checksum.statusFor(pph.messageState.statusCode));
        JsonObject json = pph.lastResponse;
        assertEquals("C51", json.get("command").getAsString());
        assertEquals("00", json.get("res_proc").getAsString());
        assertEquals("411111**1111", json.get("pan").getAsString());
        assertEquals("JUAN PEREZ", json.get("cardholder").getAsString());
        assertEquals("411111", json.get("cardbin").getAsString());
        assertEquals("4111111111111111=2512", json.get("track2").getAsString());
        assertEquals("123", json.get("ccv").getAsString());
        assertEquals("05", json.get("read_mode").getAsString());
        assertEquals("01", json.get("pinstatus").getAsString());
        // E1 and E2 come back as lower-case hex of their whole value, tag and length included.
        assertEquals("9f700101", json.get("e1").getAsString());
        assertEquals("9f2602abcd", json.get("e2").getAsString());
        assertEquals("1.0.3", json.get("version").getAsString());
        assertEquals("SN123", json.get("serial").getAsString());
        assertEquals("MODX", json.get("modelo").getAsString());
        assertEquals("! ES00010 ABCDEFGHIJ", json.get("tokenES").getAsString());
    }

    @Test
    public void c51TokenWithBadLengthIsSkippedAndTheOthersRead() {
        PinpadProtocolHandler pph = request("C51", PAYMENT);
        // Of the three tokens, ESx0005 has a non-numeric length and EY00099 declares more bytes
        // than remain. The test expects the valid R1 token to be read all the same.
        feed(pph, concat(new int[]{0x06}, reply("C5300", withLength(concat(tlv(0xC1, 0x41),
                ascii("! 1.0.3 SN123 MODX ! ESx0005 ABCDE ! R100004 WXYZ ! EY00099 AB"))))));
        assertEquals("! R100004 WXYZ", pph.lastResponse.get("tokenR1").getAsString());
    }

    @Test
    public void emvTagsAfterAnUnknownTagAndBeforeAShortTailAreRead() {
        EmvTagParser parser = new EmvTagParser();
        // The unknown tag DF01 is skipped by its length of 02 before 9C is read. In the second
        // input, two bytes remain after 9C, which is too few for another tag, and 9C is still
        // returned.
        assertEquals("00", parser.parseTags("DF0102AABB9C0100").get("9C"));
        assertEquals("00", parser.parseTags("9C0100AB").get("9C"));
    }

    @Test
    public void c54Z14Z10AndC25RepliesGiveStatusAndData() {
        PinpadProtocolHandler c54 = request("C54", new String[]{"00", "", "00", "9100", "9F26"});
        // E2 comes back under the key E2 as 9f26017a, and the status 00 becomes statusCode 0.
        feed(c54, concat(new int[]{0x06}, reply("C5400", withLength(tlv(0xE2, 0x9F, 0x26, 0x01, 0x7A)))));
        JsonObject json = c54.messageState.toJson();
        assertEquals(0, c54.messageState.statusCode);
        assertEquals("00", json.get("status").getAsString());
        assertEquals("9f26017a", json.get("E2").getAsString());

        PinpadProtocolHandler z14 = request("Z14", KEY);
        feed(z14, 0x06);
        feed(z14, reply("Z1400"));
        assertEquals("00", z14.messageState.toJson().get("status").getAsString());

        PinpadProtocolHandler z10 = request("Z10", new String[]{"KEYNAME"});
        // The content of the ES token after its header, "1.0.3 SN123", comes back whole as tokenes
        // and also split into version and serial; tokenew keeps its header.
        feed(z10, concat(new int[]{0x06}, reply("Z1000! EW00004 abcd! ES00011 1.0.3 SN123")));
        json = z10.messageState.toJson();
        assertEquals("00", json.get("status").getAsString());
        assertEquals("! EW00004 abcd", json.get("tokenew").getAsString());
        assertEquals("1.0.3 SN123", json.get("tokenes").getAsString());
        assertEquals("1.0.3", json.get("app_ver").getAsString());
        assertEquals("SN123", json.get("serial").getAsString());

        // a corrupt C12 reply ends the issuer-script step: its callback is told state 4 at once
        PinpadProtocolHandler c12 = request("C12", new String[]{"71"});
        boolean[] told = {false};
        // The anonymous subclass records the notifyState call, so the test can see the
        // notification happen.
        c12.transactionCallback = new TransactionCallback(null, c12, "", "") {
            @Override
            public synchronized void notifyState() {
                told[0] = true;
            }
        };
        int[] corrupt = reply("C1200");
        // Flipping the low bit of the LRC makes the checksum fail while the rest of the frame
        // stays well-formed.
        corrupt[corrupt.length - 1] ^= 0x01;
        feed(c12, concat(new int[]{0x06}, corrupt));
        assertEquals(4, c12.transactionCallback.state);
        assertTrue(told[0]);

        PinpadProtocolHandler c25 = request("C25", new String[]{"71", "1", "1", "9F1801"});
        feed(c25, 0x06);
        feed(c25, reply("C2500"));
        // C25 finishes on a reply with no body, and its result goes to lastResponse.
        assertTrue(c25.messageState.finished);
        assertEquals("00", c25.lastResponse.get("status").getAsString());
    }

    // ------------------------------------------------------------------ through the SDK

    private TerminalIntegrationOpenpay sdk;
    private TerminalController controller;
    private final List<byte[]> sent = new ArrayList<>();

    /** The SDK with a controller whose Bluetooth writes are recorded. */
    private void connectedSdk() {
        SdkHost.resetStatics();
        sdk = TerminalIntegrationOpenpay.getTerminalIntegration("sk_test", "mtest", SdkHost.newActivity(),
                new SettingEnvironmentDTO(2, true));
        // Setting connected makes sendCommand go ahead as if a terminal were linked, and the
        // overridden write collects each outgoing packet in sent.
        sdk.connected = true;
        controller = (TerminalController) sdk.view;
        controller.bluetoothService = new BluetoothService(sdk.bluetoothListener) {
            @Override
            public void write(byte[] data) {
                sent.add(data);
            }
        };
    }

    /** Bytes read from the link, handed to the SDK's Bluetooth handler. */
    private void receive(int... bytes) {
        // The bytes are widened to shorts because that is the buffer type placed in obj for what
        // 2.
        short[] buffer = new short[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            buffer[i] = (short) bytes[i];
        }
        Message message = Message.obtain();
        message.what = 2;
        message.obj = buffer;
        sdk.bluetoothListener.handleMessage(message);
    }

    /** Statuses the SDK received as reports, in order. */
    private static List<String> reportedStatuses() {
        // Each Status log line ends with the status after its last space, and that trailing token
        // is what the tests compare.
        return ShadowLog.getLogsForTag("Status").stream()
                .map(log -> log.msg.substring(log.msg.lastIndexOf(' ') + 1)).collect(Collectors.toList());
    }

    private static JsonObject lastJsonReport() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ListenerResponse");
        // Only the most recent ListenerResponse entry is parsed; if nothing was reported, get
        // throws an index error.
        return JsonParser.parseString(logs.get(logs.size() - 1).msg).getAsJsonObject();
    }

    @Test
    public void injectKeyGoesOutAndItsReplyIsAcknowledgedAndReported() {
        connectedSdk();
        // a connected terminal and a charge waiting for the key, as when the charge flow injects it
        sdk.terminalInfo = new CardData(1, "1.0.3", "SN123", "MODX");
        sdk.amount = "7099";
        // The slot formatter turns 3 into the slot string, so the fourth byte of the Q9 packet,
        // after STX, 'Q' and '9', must be 03.
        controller.sendCommand(CommandCodes.INJECT_KEY, new String[]{controller.slotFormatter.format(3), "! EX00004 ABCD"}, true, true);
        assertEquals(1, sent.size());
        assertFramed(sent.get(0), "Q9");
        assertEquals(0x03, sent.get(0)[3]);

        receive(0x06);
        receive(reply("Q900K"));
        // The SDK acknowledges the reply with ACK, seen both as the second write and as the last
        // one.
        assertArrayEquals(new byte[]{0x06}, sent.get(1));
        assertArrayEquals(new byte[]{0x06}, sent.get(sent.size() - 1));
        JsonObject json = lastJsonReport();
        assertEquals(0, json.get("codResponse").getAsInt());
        assertEquals("00", json.get("status").getAsString());
        assertEquals("Q9", json.get("command").getAsString());
        assertEquals("K", json.get("key").getAsString());
    }

    @Test
    public void nakFromThePinpadIsAnsweredAndReported() {
        connectedSdk();
        controller.sendCommand(CommandCodes.SCAN, null, true, true);
        // 0x15 is NAK. The SDK echoes it and reports Q8 with codResponse -1 and a single status of
        // -1.
        receive(0x15);
        assertArrayEquals(new byte[]{0x15}, sent.get(sent.size() - 1));
        JsonObject json = lastJsonReport();
        assertEquals(-1, json.get("codResponse").getAsInt());
        assertEquals("Q8", json.get("command").getAsString());
        assertEquals(Arrays.asList("-1"), reportedStatuses());
    }

    @Test
    public void badLrcIsRefusedWithNakAndReported() {
        connectedSdk();
        controller.sendCommand(CommandCodes.SCAN, null, true, true);
        int[] frame = reply("Q800 1.0.3 SN123 MODX Z");
        frame[frame.length - 1] ^= 0x01;
        receive(0x06);
        receive(frame);
        // A mismatched LRC is answered with NAK instead of ACK and is reported with the message
        // Invalid LRC.
        assertArrayEquals(new byte[]{0x15}, sent.get(sent.size() - 1));
        assertEquals("Invalid LRC.", lastJsonReport().get("msg").getAsString());
        assertEquals(-1, lastJsonReport().get("codResponse").getAsInt());

        // a key injection answered with a corrupt frame is refused the same way
        controller.sendCommand(CommandCodes.INJECT_KEY, new String[]{"03", "! EX00004 ABCD"}, true, true);
        frame = reply("Q900K");
        frame[frame.length - 1] ^= 0x01;
        receive(0x06);
        receive(frame);
        assertArrayEquals(new byte[]{0x15}, sent.get(sent.size() - 1));
    }

    @Test
    public void refusedParameterIsReportedAndNothingIsSent() {
        connectedSdk();
        // Cloning leaves KEY intact for the other tests. "XYZ" is not a valid hex field, so it is
        // refused before anything is written or recorded as the last command.
        String[] badModule = KEY.clone();
        badModule[1] = "XYZ";
        controller.sendCommand(CommandCodes.COMMAND_Z14, badModule, true, true);
        assertTrue(sent.isEmpty());
        assertNull(controller.session.lastCommand);
        // 5: "Invalid parameter format"
        assertEquals(Arrays.asList("5"), reportedStatuses());
    }

    @Test
    public void noReplyInTimeIsReportedAsTimeout() throws InterruptedException {
        connectedSdk();
        controller.sendCommand(CommandCodes.SCAN, null, true, true);
        // The loop polls every 200 ms for up to 13 seconds. A reply timeout inside that window
        // reports status 6, which appears as "06" in the JSON.
        long deadline = System.currentTimeMillis() + 13_000;
        while (reportedStatuses().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(Arrays.asList("6"), reportedStatuses());
        assertEquals("Q8", lastJsonReport().get("command").getAsString());
        assertEquals("06", lastJsonReport().get("status").getAsString());
    }
}
