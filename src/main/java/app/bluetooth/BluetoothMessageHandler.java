/*
 * Routes messages from a Bluetooth connection layer by their what code and turns each one into
 * either protocol work or a JSON status report. Code 2 carries bytes read from the terminal. Those
 * bytes go first to the session's file transmitter. If it does not take them, they are hex-dumped
 * and appended to the pending command in the protocol handler's messageState, which is then
 * processed, ACK-checked and dispatched by command code. Connection, scan and error codes build a
 * small JSON object and pass its pretty-printed text to the listener's handleScanResult. The
 * listener is shared state: every report and every read depends on mListener being set and
 * castable to the terminal integration class.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import app.protocol.PosCommand;
import app.config.FileTransmitter;
import app.config.PinpadProtocolHandler;
import common.Logger;
import mode.ConnectionMode;
import app.pos.ControlCharacters;
import app.pos.ResponseParser;
import app.terminal.TerminalController;
import app.util.JsonUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorneno.terminallibrary.TerminalIntegrationOpenpay;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

@SuppressLint("HandlerLeak")
public class BluetoothMessageHandler extends Handler {
    /**
     * Nearly every case is a no-op while this is null; when set, it is cast to the terminal
     * integration class, so any other implementation throws ClassCastException.
     */
    public ResponseListener mListener;
    public Timer mKeepAliveTimer = new Timer();
    /**
     * Pretty printing means the JSON strings handed to handleScanResult are multi-line and
     * indented.
     */
    public Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Holds the last buffer received on code 2 as boxed Shorts, replaced on every read, and is
     * shown by toString.
     */
    public ArrayList<Short> list;

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        // Codes with no case here, such as 6, are ignored without any log.
        switch (msg.what) {
            case 1:
                if (mListener != null) {
                    Log.i("mListerISnotNull", " estro a la validacion del mListener");
                }
                break;
            case 2:
                // The message object must be a short[] for this cast to succeed; each element is
                // used as one byte of the reply.
                short[] readBuf = (short[]) msg.obj;
                ArrayList<Short> receivedShorts = new ArrayList<>();
                for (Short aShort : readBuf) {
                    receivedShorts.add(aShort);
                }
                list = receivedShorts;

                byte[] byteArray = new byte[readBuf.length];
                // The narrowing cast keeps only the low 8 bits, so 0x1F6 becomes the byte 0xF6,
                // that is -10.
                for (int ix = 0; ix < readBuf.length; ++ix) byteArray[ix] = (byte) readBuf[ix];

                if (mListener != null) {
                    // An empty read is dropped entirely, with no logging and no change to the
                    // pending command.
                    if (byteArray.length > 0) {
                        TerminalIntegrationOpenpay openpay = (TerminalIntegrationOpenpay) mListener;
                        int length = byteArray.length;
                        Logger.log("DEMO onReadMessage : ");
                        // A one-byte read is logged in hex as a control character; longer reads
                        // are logged only as a message.
                        if (length == 1) {
                            Logger.log(String.format("Recibi un caracter de control: %x", byteArray[0]), ConnectionMode.communication);
                        } else {
                            Logger.log("DEMO Recibi un Mensaje", ConnectionMode.communication);
                        }
                        // The protocol handler is reached through the listener's view, which must
                        // be a TerminalController, and it holds messageState, fileTransmitter and
                        // timerThread.
                        PinpadProtocolHandler protocolHandler = ((TerminalController) openpay.view).session;
                        // bytes as unsigned values
                        short[] unsignedBytes = new short[length];
                        // Masking brings each byte back into 0..255, so the -10 from the example
                        // above becomes 246.
                        for (int ix = 0; ix < length; ++ix) unsignedBytes[ix] = (short) (byteArray[ix] & 0xff);

                        boolean consumed = false;
                        FileTransmitter fileTransmitter = protocolHandler.fileTransmitter;
                        if (fileTransmitter != null) {
                            // When handleBytes returns true, the bytes skip the dump, the pending
                            // command and the timeout handling.
                            consumed = fileTransmitter.handleBytes(unsignedBytes);
                        }
                        if (!consumed) {
                            if (Logger.enabledModes.contains(ConnectionMode.debug)) {
                                String separator = Logger.separator();
                                System.out.println(separator + Logger.timestamp() + separator);
                                System.out.println(" ");
                            }
                            // hex dump, 30 bytes per line
                            String hexLine = "";
                            // A new line starts at every index divisible by 30. With 65 bytes this
                            // prints an empty line at index 0, then bytes 0–29, then 30–59, and
                            // finally 60–64 after the loop.
                            for (int ix = 0; ix < length; ++ix) {
                                if (ix % 30 != 0) {
                                    hexLine = hexLine + String.format("%02X ", unsignedBytes[ix]);
                                } else {
                                    System.out.println(hexLine);
                                    hexLine = String.format("%02X ", unsignedBytes[ix]);
                                }
                            }
                            System.out.println(hexLine);
                            // With no pending command, the bytes are only dumped and are not
                            // stored anywhere.
                            PosCommand command = protocolHandler.messageState;
                            if (command != null) {
                                // Bytes are appended, so a reply arriving in several reads builds
                                // up in values, response and receivedCodes of the same command
                                // object.
                                for (int ix = 0; ix < length; ++ix) command.values.add(unsignedBytes[ix]);
                                int[] codes = new int[length];
                                for (int ix = 0; ix < length; ++ix) {
                                    codes[ix] = unsignedBytes[ix];
                                    // A value found in the control-character table is appended by
                                    // its name, and any other value is appended as the character
                                    // with that code. For example, 0x41 adds "A".
                                    if (ControlCharacters.NAMES.containsKey((int) unsignedBytes[ix])) {
                                        command.response = command.response.concat(ControlCharacters.NAMES.get((int) unsignedBytes[ix]));
                                    } else {
                                        try {
                                            command.response = command.response.concat(String.format("%c", Integer.valueOf(unsignedBytes[ix])));
                                        } catch (Exception e) {
                                            // If formatting fails, the fixed character code 63 is
                                            // appended, so every received byte still adds
                                            // something to response.
                                            command.response = command.response.concat(String.format("%c", 63));
                                        }
                                    }
                                }
                                for (int code : codes) command.receivedCodes.add(code);

                                // Any bytes for the pending command interrupt the thread stored in
                                // timerThread and clear the field, so a later read finds nothing
                                // to interrupt.
                                Thread timeoutThread = protocolHandler.timerThread;
                                if (timeoutThread != null) {
                                    timeoutThread.interrupt();
                                    protocolHandler.timerThread = null;
                                }
                                PosCommand baseCommand = protocolHandler.messageState;
                                // Stage 1 is logged as a simple message and is handled fully in
                                // this branch. Every other stage is logged as compound and only
                                // gets processResponse below.
                                if (baseCommand.stage == 1) {
                                    String commandCode = baseCommand.command;
                                    Logger.log("Procesando mensaje simple: " + commandCode);
                                    ResponseParser pinpadMessage = protocolHandler.messageState;
                                    // Only the stage-1 path sets received before processing; the
                                    // compound path leaves the flag as it is.
                                    pinpadMessage.received = true;
                                    // The response is processed from all accumulated bytes before
                                    // the ACK check, so processResponse runs even for a reply that
                                    // then fails it.
                                    protocolHandler.processResponse();
                                    // messageState is read again after processResponse, so the ACK
                                    // test and the expectsResponse checks below use whatever it
                                    // holds at that point.
                                    PosCommand current = protocolHandler.messageState;
                                    // the reply must start with ACK (0x06)
                                    if (current.receivedCodes.isEmpty() || current.receivedCodes.get(0) != 6) {
                                        // A reply that is empty or does not start with ACK is
                                        // reported with code 99 and empty text, and then the
                                        // handler is reset. The early return skips every
                                        // command-specific report.
                                        protocolHandler.sendErrorCode(99, "");
                                        protocolHandler.reset();
                                        return;
                                    }
                                    // Z2 is reported without checking expectsResponse, unlike 72
                                    // and ACK below.
                                    if (commandCode.equals("Z2")) {
                                        protocolHandler.sendStatusResponse("Z2");
                                        return;
                                    }
                                    if (commandCode.equals("72") && protocolHandler.messageState.expectsResponse) {
                                        protocolHandler.sendStatusResponse("72");
                                        return;
                                    }
                                    if (commandCode.equals("ACK") && protocolHandler.messageState.expectsResponse) {
                                        protocolHandler.sendStatusResponse("ACK");
                                        return;
                                    }
                                    // C12 is never completed here; it only wakes the issuer-script
                                    // exchange, which sends the C25 that follows it.
                                    if (commandCode.equals("C12") && protocolHandler.messageState.expectsResponse
                                            && protocolHandler.transactionCallback != null) {
                                        protocolHandler.transactionCallback.notifyState();
                                    }
                                    // Any other command code, or C12 with no callback, ends here
                                    // with nothing reported.
                                    return;
                                }
                                Logger.log("Procesando mensaje compuesto .....  " + protocolHandler.messageState.command);
                                // For stages other than 1 there is no ACK check and no status
                                // report from this handler.
                                protocolHandler.processResponse();
                            }
                        }
                    }
                }

                break;
            case 3:
                // Written bytes are only logged, decoded as UTF-8, and nothing is sent on.
                byte[] writeBuf = (byte[]) msg.obj;

                if (mListener != null) {
                    Log.i("onWriteMessage", "onWriteMessage: " + new String(writeBuf, StandardCharsets.UTF_8));
                }

                break;
            case 4:
                // The device name comes from the Bundle key "device_name" and is reported with
                // status "30" and the text "Connected to : <name>".
                String deviceName = msg.getData().getString("device_name");
                if (mListener != null) {
                    Log.i("onDeviceName", "onDeviceName : " + deviceName);
                    String connectedTo = "Connected to : " + deviceName;
                    JsonObject successJson = new JsonObject();
                    JsonUtils.addProperties(0, successJson, "codResponse", "status", "30");
                    successJson.addProperty("msg", connectedTo);
                    ((TerminalIntegrationOpenpay) mListener).handleScanResult(gson.toJson(successJson));
                }
                break;
            case 5:
                // The toast text is only logged; nothing is reported to the listener.
                String toastText = msg.getData().getString("toast");
                if (mListener != null) {
                    Log.i("onToast", "onToast" + toastText);
                }
                break;
            case 7:
                // Under code 7 the same "device_name" key holds a HashMap of device name to
                // address rather than a string.
                HashMap<String, String> scanResults = (HashMap<String, String>) msg.getData().getSerializable("device_name");
                JsonObject scanListJson = new JsonObject();
                JsonArray scanList = new JsonArray();
                Iterator iterator = scanResults.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();

                    JsonObject deviceJson = new JsonObject();
                    deviceJson.addProperty("devicename", entry.getKey());
                    deviceJson.addProperty("deviceaddress", entry.getValue());
                    // Each entry is removed once copied, so the map taken from the Bundle is empty
                    // after the loop. The order of the array follows HashMap iteration.
                    iterator.remove();
                    scanList.add(deviceJson);
                }
                // The scan list is built even when there is no listener, but it is only sent when
                // one is set.
                scanListJson.add("scanlist", scanList);
                if (mListener != null) {
                    JsonObject successJson = new JsonObject();
                    JsonUtils.addProperties(0, successJson, "codResponse", "status", "10");
                    successJson.addProperty("msg", "Message Succesfull");
                    JsonObject merged = new JsonObject();
                    // The merged object holds the success fields first, then the "scanlist" array.
                    // The keys do not overlap, so no value is replaced.
                    for (Map.Entry<String, JsonElement> entry : successJson.entrySet()) {
                        merged.add(entry.getKey(), entry.getValue());
                    }
                    for (Map.Entry<String, JsonElement> entry : scanListJson.entrySet()) {
                        merged.add(entry.getKey(), entry.getValue());
                    }
                    ((TerminalIntegrationOpenpay) mListener).handleScanResult(gson.toJson(merged));
                }
                break;
            case 8:
                // Reads the "scan_state" text and reports it with status "19"; code 14 reads the
                // same key but reports status "00".
                String scanStateMessage = msg.getData().getString("scan_state");
                if (mListener != null) {
                    JsonObject successJson = new JsonObject();
                    JsonUtils.addProperties(0, successJson, "codResponse", "status", "19");
                    successJson.addProperty("msg", scanStateMessage);
                    ((TerminalIntegrationOpenpay) mListener).handleScanResult(gson.toJson(successJson));
                }
                break;
            case 9:
                // Code 9 carries no data of its own; it always reports this fixed text with status
                // "13".
                String scanStateFinishedMessage = "Not devices found";
                if (mListener != null) {
                    JsonObject successJson = new JsonObject();
                    JsonUtils.addProperties(0, successJson, "codResponse", "status", "13");
                    successJson.addProperty("msg", scanStateFinishedMessage);
                    ((TerminalIntegrationOpenpay) mListener).handleScanResult(gson.toJson(successJson));
                }
                break;
            case 10:
                // Reports a disconnection with status "40" and fixed text, without reading the
                // message's Bundle.
                if (mListener != null) {
                    JsonObject successJson = new JsonObject();
                    JsonUtils.addProperties(0, successJson, "codResponse", "status", "40");
                    successJson.addProperty("msg", "Device disconected");
                    ((TerminalIntegrationOpenpay) mListener).handleScanResult(gson.toJson(successJson));
                }
                break;
            case 11:
                // Codes 11, 12, 13, 17 and 18 share one shape: they read "error_description", pass
                // -1 instead of the 0 used by the success cases, and differ only in the status
                // string.
                String connectionErrorMessage = msg.getData().getString("error_description");
                if (mListener != null) {
                    JsonObject errorJson = new JsonObject();
                    JsonUtils.addProperties(-1, errorJson, "codResponse", "status", "01");
                    errorJson.addProperty("msg", connectionErrorMessage);
                    ((TerminalIntegrationOpenpay) mListener).handleScanResult(gson.toJson(errorJson));
                }
                break;
            case 12:
                // Same error shape as code 11, with status "04".
                String connectionLostMessage = msg.getData().getString("error_description");
                if (mListener != null) {
                    JsonObject errorJson = new JsonObject();
                    JsonUtils.addProperties(-1, errorJson, "codResponse", "status", "04");
                    errorJson.addProperty("msg", connectionLostMessage);
                    ((TerminalIntegrationOpenpay) mListener).handleScanResult(gson.toJson(errorJson));
                }
                break;
            case 13:
                // Same error shape, with status "ZZ".
                String discoveryErrorMessage = msg.getData().getString("error_description");
                if (mListener != null) {
                    JsonObject errorJson = new JsonObject();
                    JsonUtils.addProperties(-1, errorJson, "codResponse", "status", "ZZ");
                    errorJson.addProperty("msg", discoveryErrorMessage);
                    ((TerminalIntegrationOpenpay) mListener).handleScanResult(gson.toJson(errorJson));
                }
                break;
            case 14:
                String scanDeviceMessage = msg.getData().getString("scan_state");
                if (mListener != null) {
                    JsonObject successJson = new JsonObject();
                    JsonUtils.addProperties(0, successJson, "codResponse", "status", "00");
                    successJson.addProperty("msg", scanDeviceMessage);
                    ((TerminalIntegrationOpenpay) mListener).handleScanResult(gson.toJson(successJson));
                }
                break;
            case 15:
                // Reports the end of scanning with status "11" and fixed text; the scan list
                // itself arrives separately under code 7.
                if (mListener != null) {
                    JsonObject successJson = new JsonObject();
                    JsonUtils.addProperties(0, successJson, "codResponse", "status", "11");
                    successJson.addProperty("msg", "Scanning finished");
                    ((TerminalIntegrationOpenpay) mListener).handleScanResult(gson.toJson(successJson));
                }
                break;
            case 16:
                // Reports status "07" with fixed text and no Bundle data.
                if (mListener != null) {
                    JsonObject successJson = new JsonObject();
                    JsonUtils.addProperties(0, successJson, "codResponse", "status", "07");
                    successJson.addProperty("msg", "No scan running");
                    ((TerminalIntegrationOpenpay) mListener).handleScanResult(gson.toJson(successJson));
                }
                break;
            case 17:
                // Same error shape as code 11, with status "02".
                String commandDeviceErrorMessage = msg.getData().getString("error_description");
                if (mListener != null) {
                    JsonObject errorJson = new JsonObject();
                    JsonUtils.addProperties(-1, errorJson, "codResponse", "status", "02");
                    errorJson.addProperty("msg", commandDeviceErrorMessage);
                    ((TerminalIntegrationOpenpay) mListener).handleScanResult(gson.toJson(errorJson));
                }
                break;
            case 18:
                // Same error shape as code 11, with status "08".
                String fetchDeviceErrorMessage = msg.getData().getString("error_description");
                if (mListener != null) {
                    JsonObject errorJson = new JsonObject();
                    JsonUtils.addProperties(-1, errorJson, "codResponse", "status", "08");
                    errorJson.addProperty("msg", fetchDeviceErrorMessage);
                    ((TerminalIntegrationOpenpay) mListener).handleScanResult(gson.toJson(errorJson));
                }
                break;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the listener, the timer, the Gson instance and the last received buffer through
        // their own toString results.
        return "MyHandler{" +
                "mListener=" + mListener +
                ", mKeepAliveTimer=" + mKeepAliveTimer +
                ", gson=" + gson +
                ", list=" + list +
                '}';
    }
}
