/*
 * Builds request packets for pinpad commands and turns the pinpad's replies into JSON results for
 * the terminal. executeCommand picks a PacketBuilder method by command name and returns the bytes
 * to its caller. When newMessage is true it also starts a fresh ResponseParser in messageState,
 * and it may start a ten-second timeout thread. As reply data arrives, processResponse reads that
 * same messageState. It answers the pinpad with ACK, NAK, cancel or reply codes through
 * sendCommandCode and passes a JSON string to the terminal through showMessage. executeCommand
 * must therefore run before processResponse, and most response helpers read
 * messageState.statusCode, so they also need a parser to be set.
 */
package app.config;

import android.util.Log;

import error.ReaderException;
import app.pos.Checksum;
import app.pos.FieldChecker;
import app.pos.PacketBuilder;
import app.pos.ResponseParser;
import app.util.JsonUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorneno.terminallibrary.TerminalIntegrationOpenpay;
import transaction.TransactionCallback;
import common.CommandCodes;
import common.Logger;
import result.ResultMessages;
import app.contracts.ActivityHandlerContract;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Its fields are public and shared by command setup, response handling and the timer thread
 * started from executeCommand.
 */
public class PinpadProtocolHandler implements ProtocolListener {
    /**
     * Only the C51 case of executeCommand sets this, and every executeCommand call clears it
     * first. processResponse clears it once the C51 ACK is sent, so that ACK goes out at most once
     * per command even when the reply arrives over several calls.
     */
    public boolean pendingAckSend;
    /**
     * Parser for the message in flight. executeCommand replaces it when newMessage is true and
     * otherwise keeps it, so a follow-up command reuses its state. reset sets it to null.
     */
    public ResponseParser messageState;
    /**
     * Where commands and results go. The methods that use it cast it to the terminal integration
     * type. The send, show and log helpers that check it return early while it is null.
     */
    public ResponseListener terminal;
    /**
     * Defaults to "BT". C56 compares it to "bt" ignoring case before it sends an EOT.
     */
    public String connectionType;
    /**
     * Parsed JSON of the last C51, C25, C12 or Q7 reply that passed its status check. It is
     * overwritten on each such reply.
     */
    public JsonObject lastResponse;
    /**
     * Thread running timeoutTask. While it is non-null, executeCommand starts no second timer.
     * timeoutTask sets it back to null after reporting.
     */
    public Thread timerThread;
    public FileTransmitter fileTransmitter;
    /**
     * Name of the last command whose packet was built without error. timeoutTask reports the
     * timeout under this name.
     */
    public String lastCommand;
    /**
     * Static, so every handler instance shares the one value. Only the Z13 case of executeCommand
     * writes it.
     */
    public static String pendingParam;
    /**
     * Gates the raw byte dumps in logReceivedData and logSentData. It is false after construction
     * and nothing in this class changes it.
     */
    public boolean logEnabled;
    public Gson gson;
    /**
     * Optional. When set, C25 and C12 record their outcome in its state field and call
     * notifyState. C25 then skips its JSON success result.
     */
    public TransactionCallback transactionCallback;

    /**
     * messageState, terminal and transactionCallback stay null until they are set elsewhere or,
     * for the parser, until executeCommand runs with newMessage true.
     */
    public PinpadProtocolHandler() {
        this.connectionType = "BT";
        this.lastResponse = null;

        this.logEnabled = false;
        // Pretty printing makes every JSON string sent through showMessage or handleUnrelatedError
        // span several lines.
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .create();
    }

    /**
     * Maps true to the ACK code and false to the NAK code, sends it through sendCommandCode, then
     * logs which one went out. Without a terminal nothing is sent and only Logger records it.
     */
    public final void sendAck(final boolean ack) {
        final String str;
        final int code;
        if (ack) {
            Logger.log("Enviando ACK");
            str = "ACK";
            code = CommandCodes.ackCode;
        } else {
            Logger.log("Enviando NAK");
            str = "NAK";
            code = CommandCodes.nakCode;
        }
        this.sendCommandCode(code);
        this.logSession("Enviando acuse " + str);
        Logger.log("Enviando acuse " + str);
    }

    public final void sendEot() {
        // Byte 4 is the ASCII EOT control character. Only the log shows it here; eotCode makes
        // TerminalController send that same byte.
        final byte eot = 4;
        // Logged before sending, so the dump appears even if sending the code fails later.
        this.logSentData(new byte[]{eot});
        this.sendCommandCode(CommandCodes.eotCode);
        this.logSession("Enviando EOT ");
        Logger.log("Enviando EOT ");
    }

    /**
     * Prefixes the text with a bracketed timestamp in yyyy-MM-dd HH:mm:ss.SSS form and writes it
     * to the Android info log under the listenerLogSession tag. It does nothing while no terminal
     * is set.
     */
    public final void logSession(final String text) {
        if (null == this.terminal) {
            return;
        }
        final Date date = new Date();
        // A new formatter on each call means callers on different threads, such as timeoutTask,
        // never share one SimpleDateFormat, which is not thread-safe.
        final String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
        // The closing bracket is joined to the text first, which gives the same string as joining
        // left to right: for text "X" the line is "[" + timestamp + "]X".
        final String line = "[" + timestamp + "]".concat(text);
        Log.i("listenerLogSession", "listenerLogSession" + line);
    }

    /**
     * Does nothing without a terminal. Otherwise the terminal must be a TerminalIntegrationOpenpay,
     * whose view sends the code; the terminal's connected flag is passed through with the code.
     */
    public final void sendCommandCode(final int code) {
        if (this.terminal != null) {
            // The cast throws ClassCastException if terminal is any other ResponseListener.
            TerminalIntegrationOpenpay terminalIntegrationOpenpay = (TerminalIntegrationOpenpay) terminal;
            Logger.log("=====================================");
            Logger.log("           Nuevo Comando           ");
            Logger.log("=====================================");
            Logger.log(CommandCodes.nameOf(code));
            // The view does the sending. The code goes with a null payload, a false flag and the
            // terminal's current connected value, read at the time of each call.
            ActivityHandlerContract handler = terminalIntegrationOpenpay.view;
            boolean connected = terminalIntegrationOpenpay.connected;
            handler.sendCommand(code, null, false, connected);
        }
    }

    /**
     * Hands the finished JSON text to the terminal's processJsonResponse and drops it while no
     * terminal is set. Results from processResponse and the response helpers leave through here.
     * Build and parameter errors go to handleUnrelatedError instead.
     */
    public final void showMessage(final String message) {
        if (terminal != null) {
            ((TerminalIntegrationOpenpay) terminal).processJsonResponse(message);
        }
    }

    /**
     * Success report that needs no parser. codResponse is 0, and msg and status both come from
     * code 0. Only the command name varies, and processAck calls it with "72".
     */
    public final void sendStatusResponse(String command) {
        String msg = CommandCodes.textFor(0);
        String status = Checksum.statusFor(0);

        JsonObject jsonObject = new JsonObject();
        JsonUtils.addProperties(0, jsonObject, "codResponse", "status", status);
        jsonObject.addProperty("msg", msg);
        jsonObject.addProperty("command", command);
        showMessage(gson.toJson(jsonObject));
    }

    /**
     * Status fields go in first and data second, so a key in data replaces status or msg.
     * "command" is added last and always wins. codResponse is 0, while the status text comes from
     * messageState.statusCode.
     */
    public final void sendResponseWith(JsonObject data, String command) {
        String msg = CommandCodes.textFor(0);
        // The status text follows the parser's statusCode, so messageState must be non-null when
        // this runs.
        String status = Checksum.statusFor(messageState.statusCode);

        JsonObject status_obj = new JsonObject();
        JsonUtils.addProperties(0, status_obj, "codResponse", "status", status);
        status_obj.addProperty("msg", msg);

        JsonObject response_obj = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : status_obj.entrySet()) {
            response_obj.add(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            response_obj.add(entry.getKey(), entry.getValue());
        }

        response_obj.addProperty("command", command);
        showMessage(gson.toJson(response_obj));
    }

    /**
     * Same merge as sendResponseWith, but the status text comes from response_code instead of the
     * parser. msg still comes from code 0. Q8 calls it with 0, so its status never depends on
     * messageState.
     */
    public final void sendResponseWithCode(JsonObject data, int response_code, String command) {
        String msg = CommandCodes.textFor(0);
        String status = Checksum.statusFor(response_code);

        JsonObject status_obj = new JsonObject();
        JsonUtils.addProperties(0, status_obj, "codResponse", "status", status);
        status_obj.addProperty("msg", msg);

        JsonObject response_obj = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : status_obj.entrySet()) {
            response_obj.add(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            response_obj.add(entry.getKey(), entry.getValue());
        }

        response_obj.addProperty("command", command);
        showMessage(gson.toJson(response_obj));
    }

    /**
     * Error report for the parser's own statusCode. codResponse is -1, and msg and status are both
     * derived from that one code. It needs messageState to be set.
     */
    public final void sendErrorResponse(String command) {
        final int code = messageState.statusCode;
        String msg = CommandCodes.textFor(code);
        String status = Checksum.statusFor(code);

        JsonObject jsonObject = new JsonObject();
        JsonUtils.addProperties(-1, jsonObject, "codResponse", "status", status);
        jsonObject.addProperty("msg", msg);
        jsonObject.addProperty("command", command);
        showMessage(gson.toJson(jsonObject));
    }

    /**
     * Like sendErrorResponse, but the caller supplies the msg text. status still follows
     * messageState.statusCode, not whatever code the caller used to build that text.
     */
    public final void sendErrorMessage(String error_message, String command) {
        final int code = messageState.statusCode;
        String status = Checksum.statusFor(code);

        JsonObject jsonObject = new JsonObject();
        JsonUtils.addProperties(-1, jsonObject, "codResponse", "status", status);
        jsonObject.addProperty("msg", error_message);
        jsonObject.addProperty("command", command);
        showMessage(gson.toJson(jsonObject));
    }

    /**
     * Error report for an explicit code that never touches messageState. This lets timeoutTask
     * report code 6 even after reset has cleared the parser.
     */
    public final void sendErrorCode(final int code, String command) {
        String msg = CommandCodes.textFor(code);
        String status = Checksum.statusFor(code);

        JsonObject jsonObject = new JsonObject();
        JsonUtils.addProperties(-1, jsonObject, "codResponse", "status", status);
        jsonObject.addProperty("msg", msg);
        jsonObject.addProperty("command", command);
        showMessage(gson.toJson(jsonObject));
    }

    /**
     * Dumps the received values as a bracketed decimal list, such as "[2, 48, 3]". It does nothing
     * unless logging is enabled and a terminal is set.
     */
    public final void logReceivedData(final short[] data) {
        if (!logEnabled || terminal == null) {
            return;
        }
        Log.i("listenerLogDataReceive", "listenerLogDataReceive" + Arrays.toString(data));
    }

    /**
     * Converts each signed Java byte to its 0 to 255 wire value before dumping, so sent and
     * received logs use the same scale.
     */
    public final void logSentData(final byte[] data) {
        if (!logEnabled || this.terminal == null) {
            return;
        }
        final short[] values = new short[data.length];
        for (int i = 0; i < data.length; ++i) {
            // Masking with 0xFF undoes sign extension. For example, byte -6 is 0xFA and logs as
            // 250, and -1 logs as 255.
            if (data[i] < 0) {
                values[i] = (short) (data[i] & 0xFF);
            } else {
                values[i] = (short) data[i];
            }
        }
        Log.i("listenerLogDataSend", "listenerLogDataSend" + Arrays.toString(values));
    }

    /**
     * Dispatches on messageState.command, which executeCommand set to the command name. Each
     * branch acts only once the parser reports the end of the message. It then sends
     * ACK/NAK/cancel codes back to the pinpad and reports a JSON result through showMessage. Once
     * finished is true, later calls only log, so each response is handled at most once.
     */
    public final void processResponse() {
        String errorMessage = "";
        int finalStatus;

        // Reading the command name needs a non-null messageState. After reset, this call would
        // throw NullPointerException.
        String message_name = messageState.command;
        Logger.log("MessageName: " + message_name);

        if (!messageState.finished) {
            // C51 is the only branch that sends a pending ACK. It tells an invalid length apart
            // from an incomplete message and reads the status twice, under two command names.
            if (message_name.equalsIgnoreCase("C51")) {
                String command = "C51";
                Logger.log("Paso 1");
                // A missing acknowledgement only gets logged, since the data may still be
                // arriving. Only an acknowledgement that is present and invalid ends the message,
                // with a NAK and an error result.
                if (messageState.hasAck()) {
                    if (!messageState.isAckValid()) {
                        Logger.log(" Mensaje terminado x error en el acuse.");
                        // finished is set before the NAK and the error, so any further call for
                        // this message only logs.
                        messageState.finished = true;
                        messageState.stage = 1;
                        sendCommandCode(CommandCodes.nakCode);
                        sendErrorResponse(command);
                        return;
                    }
                } else {
                    Logger.log(" ACK or NAK NOT Received.");
                }
                Logger.log("Paso 2");
                // Runs on the first processResponse call for C51, whether or not the message is
                // complete. Clearing the flag keeps later partial calls from sending the ACK
                // again.
                if (pendingAckSend) {
                    sendAck(true);
                    pendingAckSend = false;
                    messageState.stage = 2;
                }
                Logger.log("Paso 2.5");
                // 0 means the message is complete and 2 means its length is invalid. Any other
                // value means more bytes are needed: the call only logs and waits for the next
                // chunk.
                final int endOfMessageState = messageState.endOfMessageState();
                Logger.log("isEndOfMessage2" + endOfMessageState);
                if (endOfMessageState == 0) {
                    // consumeAck and parseData run only on a complete message, and the LRC is
                    // checked on the parsed data before any status is read.
                    messageState.consumeAck();
                    messageState.parseData();
                    if (!messageState.isLrcValid()) {
                        Logger.log(" Mensaje terminado x error : LRC Invalido.");
                        messageState.finished = true;
                        messageState.stage = 1;
                        // An LRC failure is answered with the cancel code, not NAK, and the fixed
                        // error text is reported.
                        sendCommandCode(CommandCodes.cancelCode);
                        sendErrorMessage("Mensaje terminado x error : LRC Invalido.", command);
                        return;
                    }
                    // The status is read first with the command set to C53. A result of -1 makes
                    // it read again as C54, and that second value is final even if it is -1 as
                    // well.
                    messageState.command = "C53";
                    int callbackStatus = messageState.readStatus();
                    if (callbackStatus == -1) {
                        messageState.command = "C54";
                        callbackStatus = messageState.readStatus();
                        finalStatus = callbackStatus;
                    } else {
                        finalStatus = callbackStatus;
                    }

                    Logger.log(String.format("Estado: %d", finalStatus));

                    // Statuses 0, 21 and 22 need no further reply here. Status 99 sends a cancel
                    // after half a second. Any other status reports its error code, cancels, and
                    // then gets no result below.
                    switch (finalStatus) {
                        case 0:
                            break;
                        case 99:
                            pause(500);
                            sendCommandCode(CommandCodes.cancelCode);
                            break;
                        case 21:
                        case 22:
                            break;
                        default:
                            Logger.log(" La respuesta NO fue exitosa.");
                            messageState.finished = true;
                            sendErrorCode(finalStatus, command);
                            pause(500);
                            sendCommandCode(CommandCodes.cancelCode);
                    }

                    Logger.log(" Mensaje terminado");
                    messageState.finished = true;
                    // The four statuses the switch lets through produce a result only if the
                    // parsed JSON text contains "serial" anywhere, as a key or a value. Otherwise
                    // the status is reported as an error code. For example, status 21 with a
                    // serial field gives a normal C51 response.
                    if (finalStatus == 0 || finalStatus == 21 || finalStatus == 22 || finalStatus == 99) {
                        // Restores C51 after the C53 and C54 reads, so toJson and the response
                        // carry the C51 name.
                        messageState.command = "C51";
                        lastResponse = messageState.toJson();
                        Logger.log(" " + this.lastResponse);

                        if (lastResponse.toString().contains("serial")) {
                            sendResponseWith(lastResponse, "C51");
                        } else {
                            sendErrorCode(finalStatus, command);
                        }
                    }
                } else {
                    if (endOfMessageState == 2) {
                        Logger.log(" Mensaje terminado x error : Longitud Invalida.");
                        messageState.finished = true;
                        messageState.stage = 1;
                        sendCommandCode(CommandCodes.cancelCode);
                        sendErrorMessage("Mensaje terminado x error : Long Invalida.", command);
                        return;
                    }
                    Logger.log(" El mensaje no ha terminado.");
                }
                Logger.log("Paso 3");
            } else if (message_name.equalsIgnoreCase("C25")) {
                // C25 runs the same acknowledgement check as C51 but uses isEndOfMessage. It sends
                // no pending ACK and reads the status only once.
                int callbackStatus;
                String command = "C25";
                Logger.log("Paso 1");
                if (messageState.hasAck()) {
                    if (!messageState.isAckValid()) {
                        Logger.log("Mensaje terminado x error en el acuse.");
                        messageState.finished = true;
                        messageState.stage = 1;
                        sendCommandCode(CommandCodes.nakCode);
                        sendErrorResponse(command);
                        return;
                    }
                } else {
                    Logger.log("ACK or NAK NOT Received.");
                }
                Logger.log("Paso 2");
                if (messageState.isEndOfMessage()) {
                    messageState.consumeAck();
                    messageState.parseData();
                    if (!messageState.isLrcValid()) {
                        Logger.log("Mensaje terminado x error : LRC Invalido.");
                        messageState.finished = true;
                        messageState.stage = 1;
                        // An LRC failure sends NAK and then two reports: one with the parser's
                        // status text and one with the fixed LRC message.
                        sendCommandCode(CommandCodes.nakCode);
                        sendErrorResponse(command);
                        sendErrorMessage("Mensaje terminado x error : LRC Invalido.", command);
                        return;
                    }
                    callbackStatus = messageState.readStatus();
                    // A nonzero status is answered with ACK, then the error report, then a cancel
                    // half a second later. A set transactionCallback is marked state 2.
                    if (callbackStatus != 0) {
                        if (transactionCallback != null) {
                            transactionCallback.state = 2;
                        }
                        Logger.log("La respuesta NO fue exitosa. ");
                        messageState.finished = true;
                        sendCommandCode(CommandCodes.ackCode);
                        sendErrorCode(callbackStatus, command);
                        pause(500);
                        sendCommandCode(CommandCodes.cancelCode);
                    } else {
                        sendAck(true);
                    }
                    Logger.log("Mensaje terminado");
                    messageState.finished = true;
                    // On success with transactionCallback set, only state 1 is recorded and no
                    // JSON result is sent. The parsed data still stays in lastResponse.
                    if (callbackStatus == 0) {
                        lastResponse = messageState.toJson();
                        Logger.log("" + lastResponse);

                        if (transactionCallback == null) {
                            sendResponseWith(lastResponse, command);
                        } else {
                            transactionCallback.state = 1;
                        }
                    } else {
                        if (transactionCallback != null) {
                            transactionCallback.state = 2;
                        }
                    }
                } else {
                    Logger.log("El mensaje no ha terminado.");
                }
                Logger.log("Paso 3");
                // notifyState runs on every C25 call, including ones where the message is still
                // incomplete, so the callback can be notified with an unchanged state.
                if (transactionCallback != null) {
                    transactionCallback.notifyState();
                }
            } else if (message_name.equalsIgnoreCase("C12")) {
                // The C12 branch reports its errors under the name "C25".
                String command = "C25";
                Logger.log("Paso 1 C12");
                if (messageState.hasAck()) {
                    if (!messageState.isAckValid()) {
                        Logger.log("Mensaje terminado x error en el acuse.");
                        messageState.finished = true;
                        messageState.stage = 1;
                        sendCommandCode(CommandCodes.nakCode);
                        sendErrorResponse(command);
                        return;
                    }
                } else {
                    Logger.log("ACK or NAK NOT Received.");
                }
                Logger.log("Paso 2 C12");
                // C12 maps outcomes to callback state 3 for success and 4 for failure, including
                // an LRC failure. It never sends a JSON success result itself.
                if (messageState.isEndOfMessage()) {
                    messageState.consumeAck();
                    messageState.parseData();
                    if (!messageState.isLrcValid()) {
                        Logger.log("Mensaje terminado x error : LRC Invalido");
                        messageState.finished = true;
                        messageState.stage = 1;
                        sendCommandCode(CommandCodes.nakCode);
                        // An LRC failure notifies the callback here and returns, so the
                        // notifyState at the end of the branch is not reached.
                        if (transactionCallback != null) {
                            transactionCallback.state = 4;
                            transactionCallback.notifyState();
                        }
                        sendErrorMessage("Mensaje terminado x error : LRC Invalido.", command);
                        return;
                    }
                    int callbackStatus = messageState.readStatus();
                    if (callbackStatus != 0) {
                        if (transactionCallback != null) {
                            transactionCallback.state = 4;
                        }
                        Logger.log("La respuesta NO fue exitosa. ");
                        messageState.finished = true;
                        sendCommandCode(CommandCodes.ackCode);
                        sendErrorCode(callbackStatus, command);
                        pause(500);
                        sendCommandCode(CommandCodes.cancelCode);
                    } else {
                        // A successful C12 reply waits one second, then records state 3 and
                        // acknowledges.
                        pause(1000);
                        if (transactionCallback != null) {
                            transactionCallback.state = 3;
                        }
                        sendAck(true);
                    }
                    Logger.log("Mensaje terminado C12");
                    messageState.finished = true;
                    if (callbackStatus == 0) {
                        lastResponse = messageState.toJson();
                        Logger.log("" + lastResponse);
                        if (transactionCallback != null) {
                            transactionCallback.state = 3;
                        }
                    } else {
                        if (transactionCallback != null) {
                            transactionCallback.state = 4;
                        }
                    }
                } else {
                    Logger.log("El mensaje no ha terminado. ");
                }
                Logger.log("Paso 3 C12");
                if (transactionCallback != null) {
                    transactionCallback.notifyState();
                }
            } else if (message_name.equalsIgnoreCase("C54")) {
                int callbackStatus;
                String command = "C54";
                // C54, C55, C56, Z10 to Z14 and C50 skip the acknowledgement check on incoming
                // data. They act only once the message is complete, and an incomplete one leaves
                // the call without any reply.
                if (messageState.isEndOfMessage()) {
                    // C54 acknowledges before reading the result. The reply code for
                    // messageState.receivedCodes is sent whatever the outcome.
                    sendAck(true);
                    sendCommandCode(messageState.toCommandCode(messageState.receivedCodes));

                    // The status is read after both replies have gone out, so a failure still
                    // leaves the pinpad acknowledged. It is then reported with the text for this
                    // status.
                    callbackStatus = messageState.readStatus();
                    String err_message = CommandCodes.textFor(callbackStatus);
                    if (callbackStatus != 0) {
                        Logger.log("[AndroidLibrary._procesaRespuestaC54()] La respuesta NO fue exitosa.");
                        sendErrorMessage(err_message, command);
                    } else {
                        Logger.log("[AndroidLibrary._procesaRespuestaC54()] La respuesta fue exitosa. Enviar el acuse");
                    }

                    Logger.log("[AndroidLibrary._procesaRespuestaC54()] Mensaje terminado c54");
                    messageState.finished = true;
                    if (callbackStatus == 0) {
                        JsonObject nuevoJSON = this.messageState.toJson();
                        String jsonTxString = this.gson.toJson(nuevoJSON);
                        this.logSession("[AndroidLibrary._procesaRespuestaC54()] " + jsonTxString);
                        sendResponseWith(nuevoJSON, command);
                    } else {
                        this.connectionType.equalsIgnoreCase("bt");
                    }
                }
            } else if (message_name.equalsIgnoreCase("C55")) {
                int callbackStatus;
                String command = "C55";
                // finished is set before replying, so a second call for the same C55 message only
                // logs.
                if (messageState.isEndOfMessage()) {
                    Logger.log("Mensaje terminado C55");
                    messageState.finished = true;
                    sendCommandCode(messageState.toCommandCode(messageState.receivedCodes));

                    callbackStatus = messageState.readStatus();
                    int code = callbackStatus;
                    String err_message = CommandCodes.textFor(callbackStatus);
                    if (callbackStatus != 0) {
                        // Statuses 62 and 99 take their own branch but send the same ACK and error
                        // message. Only the log text differs.
                        if (code != 62 && code != 99) {
                            Logger.log("La respuesta NO fue exitosa: " + err_message);
                            sendAck(true);
                            sendErrorMessage(err_message, command);
                        } else {
                            Logger.log("" + err_message);
                            sendAck(true);
                            sendErrorMessage(err_message, command);
                        }
                    } else {
                        Logger.log("La respuesta fue exitosa. Enviar el acuse");
                        sendAck(true);
                        this.logSession("" + this.gson.toJson(this.messageState.toJson()));
                        this.sendResponseWith(this.messageState.toJson(), command);
                    }
                }
            } else if (message_name.equalsIgnoreCase("C56")) {
                int callbackStatus;
                String command = "C56";
                if (messageState.isEndOfMessage()) {
                    Logger.log("Mensaje terminado C56");
                    messageState.finished = true;
                    sendCommandCode(messageState.toCommandCode(messageState.receivedCodes));

                    callbackStatus = messageState.readStatus();
                    String err_message = CommandCodes.textFor(callbackStatus);
                    if (callbackStatus != 0) {
                        // Status 60 also sends EOT after the ACK when the connection is "bt".
                        // Other failures report the parser's own status code through
                        // sendErrorResponse.
                        if (callbackStatus != 60) {
                            Logger.log("La respuesta NO fue exitosa.");
                            sendAck(true);
                            sendErrorResponse(command);
                        } else {
                            Logger.log("Comando erroneo.");
                            sendAck(true);
                            if (connectionType.equalsIgnoreCase("bt")) {
                                sendEot();
                            }
                            sendErrorMessage(err_message, command);
                        }
                    } else {
                        Logger.log("La respuesta fue exitosa. Enviar el acuse");
                        sendAck(true);

                        this.logSession("" + gson.toJson(this.messageState.toJson()));
                        // messageState.toJson is called twice here, once for the log and once for
                        // the response.
                        sendResponseWith(this.messageState.toJson(), command);

                    }
                }
            } else if (message_name.equalsIgnoreCase("Q7")) {
                String command = "Q7";
                Logger.log("Paso 1");
                // Q7 follows C25 without a callback: acknowledgement check, LRC check, then either
                // ACK or ACK, error and cancel. A JSON result is sent only for status 0.
                if (messageState.hasAck()) {
                    if (!messageState.isAckValid()) {
                        Logger.log("Mensaje terminado x error en el acuse.");
                        messageState.finished = true;
                        messageState.stage = 1;
                        sendCommandCode(CommandCodes.nakCode);
                        sendErrorResponse(command);
                        return;
                    }
                } else {
                    Logger.log("ACK or NAK NOT Received.");
                }
                Logger.log("Paso 2");
                if (messageState.isEndOfMessage()) {
                    messageState.consumeAck();
                    messageState.parseData();
                    if (!messageState.isLrcValid()) {
                        Logger.log("Mensaje terminado x error : LRC Invalido.");
                        messageState.finished = true;
                        messageState.stage = 1;
                        sendCommandCode(CommandCodes.nakCode);
                        sendErrorResponse(command);
                        sendErrorMessage("Mensaje terminado x error : LRC Invalido.", command);
                        return;
                    }
                    int callbackStatus = messageState.readStatus();
                    if (callbackStatus != 0) {
                        Logger.log("La respuesta NO fue exitosa. ");
                        messageState.finished = true;
                        sendCommandCode(CommandCodes.ackCode);
                        sendErrorCode(callbackStatus, command);
                        pause(500);
                        sendCommandCode(CommandCodes.cancelCode);
                    } else {
                        sendAck(true);
                    }
                    Logger.log("Mensaje terminado");
                    messageState.finished = true;
                    if (callbackStatus == 0) {
                        lastResponse = messageState.toJson();
                        Logger.log("Respuesta Json:" + lastResponse);
                        sendResponseWith(lastResponse, command);
                    }
                } else {
                    Logger.log("El mensaje no ha terminado.");
                }
                Logger.log("Paso 3");
            } else if (message_name.equalsIgnoreCase("Q8")) {
                String command = "Q8";
                // Q8 consumes the acknowledgement as soon as it is found valid, before the
                // end-of-message check. A bad one gets sendAck(false), which sends NAK.
                if (messageState.hasAck()) {
                    if (!messageState.isAckValid()) {
                        Logger.log("[AndroidLibrary._procesaRespuestaQ8()] Mensaje terminado x error en el acuse.");
                        messageState.finished = true;
                        messageState.stage = 1;
                        this.sendAck(false);
                        this.sendErrorResponse(command);
                        return;
                    }
                    Logger.log("[AndroidLibrary._procesaRespuestaQ8()] El acuse es bueno. Podemos continuar.");
                    messageState.consumeAck();
                } else {
                    Logger.log("ACK or NAK NOT Received.");
                }
                if (messageState.isEndOfMessage()) {
                    Logger.log("El mensaje ha llegado a su fin.");
                    messageState.finished = true;
                    // The reply code for receivedCodes goes out before the LRC check. Q8 reads no
                    // status: a valid LRC reports the parsed data with the status text for code 0.
                    sendCommandCode(messageState.toCommandCode(messageState.receivedCodes));
                    if (!messageState.isLrcValid()) {
                        Logger.log("Mensaje terminado x error : LRC Invalido.");
                        messageState.finished = true;
                        messageState.stage = 1;
                        sendAck(false);
                        sendErrorMessage("Invalid LRC.", command);
                        logSession("Mensaje terminado x error : LRC Invalido.");
                    } else {
                        this.sendAck(true);
                        this.logSession("" + gson.toJson(this.messageState.toJson()));
                        Logger.log("" + gson.toJson(this.messageState.toJson()));
                        this.sendResponseWithCode(this.messageState.toJson(), 0, command);
                    }
                }
            } else if (message_name.equalsIgnoreCase("Q9")) {
                String command = "Q9";
                // Q9 follows Q8, but a valid LRC goes on to readStatus. Both outcomes acknowledge
                // with the raw ack code instead of through sendAck.
                if (messageState.hasAck()) {
                    if (!messageState.isAckValid()) {
                        Logger.log("Mensaje terminado x error en el acuse.");
                        messageState.finished = true;
                        this.sendAck(false);
                        this.sendErrorResponse(command);
                        return;
                    }
                    Logger.log("El acuse es bueno. Podemos continuar.");
                    messageState.consumeAck();
                } else {
                    Logger.log("ACK or NAK NOT Received.");
                }
                if (messageState.isEndOfMessage()) {
                    Logger.log("El mensaje ha llegado a su fin");
                    messageState.finished = true;
                    this.sendCommandCode(messageState.toCommandCode(messageState.receivedCodes));
                    if (!messageState.isLrcValid()) {
                        Logger.log("Mensaje terminado x error : LRC Invalido.");
                        sendAck(false);
                        this.sendErrorMessage("Mensaje terminado x error : LRC Invalido.", command);
                    } else {
                        int status = messageState.readStatus();
                        String err_message = CommandCodes.textFor(status);
                        if (status != 0) {
                            Logger.log("La respuesta NO fue exitosa.");
                            messageState.finished = true;
                            sendCommandCode(CommandCodes.ackCode);
                            sendErrorMessage(err_message, command);
                        } else {
                            Logger.log("La respuesta fue exitosa. Enviar el acuse");
                            sendCommandCode(CommandCodes.ackCode);
                            this.logSession("" + gson.toJson(this.messageState.toJson()));
                            this.sendResponseWith(this.messageState.toJson(), command);
                        }
                    }
                }
            } else if (message_name.equalsIgnoreCase("Z12")) {
                String command = "Z12";
                if (messageState.isEndOfMessage()) {
                    Logger.log("Mensaje terminado Z12");
                    messageState.finished = true;
                    sendCommandCode(messageState.toCommandCode(messageState.receivedCodes));

                    int callbackStatus = messageState.readStatus();

                    int code = callbackStatus;
                    String err_message = CommandCodes.textFor(callbackStatus);
                    if (callbackStatus != 0) {
                        // Statuses 2, 62 and 99 send the ACK before the error message. Other
                        // failures send the error message first.
                        if (code != 2 && code != 62 && code != 99) {
                            Logger.log("La respuesta NO fue exitosa.");
                            sendErrorMessage(err_message, command);
                            sendAck(true);
                        } else {
                            Logger.log("" + err_message);
                            sendAck(true);
                            sendErrorMessage(err_message, command);
                        }
                    } else {
                        Logger.log("La respuesta fue exitosa. Enviar el acuse");
                        sendAck(true);
                        this.logSession("" + gson.toJson(this.messageState.toJson()));
                        this.sendResponseWith(this.messageState.toJson(), command);
                    }
                }
            } else if (message_name.equalsIgnoreCase("Z13")) {
                String command = "Z13";
                if (messageState.isEndOfMessage()) {
                    messageState.finished = true;
                    sendCommandCode(messageState.toCommandCode(messageState.receivedCodes));

                    int callbackStatus = messageState.readStatus();
                    int code = callbackStatus;
                    String errMessage = CommandCodes.textFor(callbackStatus);
                    if (callbackStatus != 0) {
                        // 52 and 99 still report the parsed data together with the error status
                        if (code != 52) {
                            if (code != 99) {
                                Logger.log("La respuesta NO fue exitosa.");
                                sendAck(true);
                                sendErrorMessage(errMessage, command);
                                return;
                            }
                            // Status 99 waits 100 ms before the ACK, while 52 goes on at once.
                            // Both then report the error together with the parsed fields.
                            this.pause(100);
                        }
                        Logger.log("" + errMessage);
                        sendAck(true);
                        // The error fields go in first and the parsed fields second, so a parsed
                        // field with the same key replaces codResponse, status or msg. The final
                        // "command" replaces both. For example, a parsed "msg" overrides the text
                        // from CommandCodes.textFor(code).
                        JsonObject jsonObj = messageState.toJson();
                        String msg = CommandCodes.textFor(code);
                        String status = Checksum.statusFor(code);
                        JsonObject respObj = new JsonObject();
                        JsonUtils.addProperties(-1, respObj, "codResponse", "status", status);
                        respObj.addProperty("msg", msg);
                        JsonObject mergeObj = new JsonObject();
                        Iterator<Map.Entry<String, JsonElement>> it = respObj.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, JsonElement> entry = it.next();
                            mergeObj.add(entry.getKey(), entry.getValue());
                        }
                        it = jsonObj.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, JsonElement> entry = it.next();
                            mergeObj.add(entry.getKey(), entry.getValue());
                        }
                        mergeObj.addProperty("command", command);
                        showMessage(gson.toJson(mergeObj));
                    } else {
                        Logger.log("La respuesta fue exitosa. Enviar el acuse");
                        sendAck(true);
                        this.logSession("" + gson.toJson(this.messageState.toJson()));
                        this.sendResponseWith(this.messageState.toJson(), command);
                    }
                }
            } else if (message_name.equalsIgnoreCase("Z14")) {
                String command = "Z14";
                if (messageState.isEndOfMessage()) {
                    // Z14 sends the reply code, then an ACK for any outcome. A nonzero status is
                    // reported with its text.
                    messageState.finished = true;
                    sendCommandCode(messageState.toCommandCode(messageState.receivedCodes));

                    int callbackStatus = messageState.readStatus();
                    String errMessage = CommandCodes.textFor(callbackStatus);
                    if (callbackStatus != 0) {
                        Logger.log("" + errMessage);
                        sendAck(true);
                        sendErrorMessage(errMessage, command);
                    } else {
                        sendAck(true);
                        this.logSession("" + gson.toJson(this.messageState.toJson()));
                        this.sendResponseWith(this.messageState.toJson(), command);
                    }
                }
            } else if (message_name.equalsIgnoreCase("SEQ1")) {
                // SEQ1 and SEQ2 reply with the code for receivedCodes, then let processAck report
                // only whether the acknowledgement was valid. No data is parsed or checked for
                // completeness.
                sendCommandCode(messageState.toCommandCode(messageState.receivedCodes));

                processAck();
            } else if (message_name.equalsIgnoreCase("SEQ2")) {
                sendCommandCode(messageState.toCommandCode(messageState.receivedCodes));

                processAck();
            } else if (message_name.equalsIgnoreCase("Z10")) {
                String command = "Z10";
                if (messageState.isEndOfMessage()) {
                    Logger.log("Mensaje terminado Z10");
                    messageState.finished = true;
                    sendCommandCode(messageState.toCommandCode(messageState.receivedCodes));

                    int callbackStatus = messageState.readStatus();

                    int code = callbackStatus;
                    String err_message = CommandCodes.textFor(callbackStatus);
                    if (callbackStatus != 0) {
                        // Statuses 52 and 99 are split off but handled the same as other failures:
                        // ACK, then the error text.
                        if (code != 52 && code != 99) {
                            Logger.log("" + err_message);
                            sendAck(true);
                            sendErrorMessage(err_message, command);
                        } else {
                            Logger.log("" + err_message);
                            sendAck(true);
                            sendErrorMessage(err_message, command);
                        }
                    } else {
                        Logger.log("La respuesta fue exitosa. Enviar el acuse");
                        sendAck(true);
                        this.logSession("" + this.gson.toJson(this.messageState.toJson()));
                        this.sendResponseWith(this.messageState.toJson(), command);
                    }
                }
            } else if (message_name.equalsIgnoreCase("Z11")) {
                String command = "Z11";
                if (messageState.isEndOfMessage()) {
                    Logger.log("Mensaje terminado Z11 ");
                    messageState.finished = true;
                    // Z11 parses the data before sending its reply code and reading the status.
                    messageState.parseData();
                    sendCommandCode(messageState.toCommandCode(messageState.receivedCodes));

                    int status = messageState.readStatus();
                    String err_message = CommandCodes.textFor(status);

                    if (status != 0) {
                        Logger.log("" + err_message);
                        sendAck(true);
                        sendErrorMessage(err_message, command);
                    } else {
                        Logger.log("La respuesta fue exitosa. Enviar el acuse");
                        sendAck(true);
                        this.logSession("" + this.gson.toJson(this.messageState.toJson()));
                        this.sendResponseWith(this.messageState.toJson(), command);
                    }
                }
            } else if (message_name.equalsIgnoreCase("C50")) {
                String command = "C50";
                // Like C51, C50 requires endOfMessageState to be 0, but any other value, including
                // an invalid length, leaves the call without a reply. The ACK goes out first,
                // before parsing.
                if (messageState.endOfMessageState() == 0) {
                    sendAck(true);

                    Logger.log("Mensaje terminado C50 ");
                    messageState.finished = true;
                    messageState.parseData();
                    sendCommandCode(messageState.toCommandCode(messageState.receivedCodes));

                    int status = messageState.readStatus();
                    int code = status;
                    String err_message = CommandCodes.textFor(status);
                    if (status != 0) {
                        // Status 99 differs from other failures only in its log text. Both send
                        // the error message.
                        if (code != 99) {
                            Logger.log("La respuesta NO fue exitosa.");
                            sendErrorMessage(err_message, command);
                        } else {
                            Logger.log("Falla sin determinar. Cancelar desde pinpad");
                            sendErrorMessage(err_message, command);
                        }
                    } else {
                        Logger.log("La respuesta fue exitosa. Enviar el acuse");
                        this.logSession("" + this.gson.toJson(this.messageState.toJson()));
                        this.sendResponseWith(this.messageState.toJson(), command);
                    }
                }
            } else {
                // An unrecognised message name still gets the reply code for receivedCodes and an error
                // report. Its command field is the local errorMessage, which is never changed from
                // its initial value.
                sendCommandCode(messageState.toCommandCode(messageState.receivedCodes));
                sendErrorResponse(errorMessage);
            }
        } else {
            Logger.log("Ya termine el " + message_name + " ...........");
        }
    }

    /**
     * Reports the acknowledgement outcome under "72". A valid one gives a code-0 status result. An
     * invalid one finishes the message and sends NAK. A missing one reports an error but leaves
     * the message open for later data.
     */
    public final void processAck() {
        String command = "72";
        if (messageState.hasAck()) {
            if (messageState.isAckValid()) {
                Logger.log("El acuse es bueno.");
                sendStatusResponse(command);
            } else {
                Logger.log("Mensaje terminado x error en el acuse.");
                messageState.finished = true;
                messageState.stage = 1;
                sendAck(false);
                sendErrorResponse(command);
            }
        } else {
            sendErrorMessage("ACK or NAK NOT Received", command);
            Logger.log("ACK or NAK NOT Received.");
        }
    }

    /**
     * Returns the built packet, or null when a parameter check fails or building throws. The error
     * then goes to the terminal's handleUnrelatedError. With newMessage false, the existing parser
     * is reused and keeps its old command name, so messageState must already exist.
     */
    public byte[] executeCommand(final String command, final String[] params, final boolean newMessage) {
        // Whether the response timeout timer is started after sending
        boolean startTimer = true;
        Logger.log("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        Logger.log("Ejecutando comando : " + command);
        logSession("Ejecutando comando : " + command);
        String value = "No Data";
        byte[] packet = null;
        if (newMessage) {
            // The new parser takes the command name that processResponse later dispatches on.
            messageState = new ResponseParser();
            messageState.command = command;
            messageState.newMessage = newMessage;
        }
        // Stage defaults to 2 for each call. Z2, Z3, 72, ACK, NAK and EOT set it to 1.
        messageState.stage = 2;
        PacketBuilder packetBuilder = new PacketBuilder();
        pendingAckSend = false;
        try {
            switch (command) {
                case "Z2":
                    value = "";
                    // Z2 falls back to an empty string and treats only null as missing. A null or
                    // empty params array throws here, and the generic catch turns that into error
                    // 3.
                    if (params[0] != null) {
                        value = params[0];
                    }
                    messageState.stage = 1;
                    packet = packetBuilder.buildPanCommand(value);
                    break;
                case "Z3":
                    value = "No Data";
                    // Z3 falls back to "No Data" for both a null and an empty first parameter.
                    if (params[0] != null && !params[0].isEmpty()) {
                        value = params[0];
                    }
                    messageState.stage = 1;
                    packet = packetBuilder.buildTrackCommand(value);
                    break;
                case "Q8":
                    packet = packetBuilder.buildStatusQuery();
                    break;
                case "Q9":
                    packet = packetBuilder.buildDataPacket(params);
                    break;
                case "72":
                    messageState.stage = 1;
                    packet = packetBuilder.buildStatusRequest();
                    break;
                case "C51": {
                    // C51 is the only command that asks processResponse to send an ACK on its
                    // first call.
                    pendingAckSend = true;
                    packet = packetBuilder.buildDateTimePacket(params);
                    break;
                }
                case "C25":
                    packet = packetBuilder.buildPersonalizeCommand(params);
                    break;
                case "C12":
                    packet = packetBuilder.buildSelectCommand(params);
                    break;
                case "Q7":
                    packet = packetBuilder.buildTokenCommand(params);
                    break;
                case "C54":
                    packet = packetBuilder.buildDateTimeCommand(params);
                    break;
                case "C55":
                    packet = packetBuilder.buildKeyRecordPacket(params);
                    break;
                case "C56":
                    packet = packetBuilder.buildShortRecordPacket(params);
                    break;
                case "Z12":
                    packet = packetBuilder.buildFourFieldPacket(params);
                    break;
                case "Z13": {
                    // The first parameter goes into the static pendingParam before the packet is
                    // built, so it is stored even if building then throws.
                    pendingParam = params[0];
                    packet = packetBuilder.buildListPacket(params);
                    break;
                }
                case "Z14":
                    // value names the checked parameter in the length error, giving "... in param:
                    // KeyName".
                    value = "KeyName";
                    String keyName = params[0];
                    // Known keys must have their exact expected length
                    switch (keyName) {
                        case "OPENPRIVAD":
                            // OPENPRIVAD must be exactly 3298 characters and OPENPUBLIC exactly
                            // 796. A mismatch reports error 4 for Z14 and returns null before
                            // lastCommand or the timer are touched. Other key names skip the
                            // length check, and a null key name throws into the error-3 path.
                            if (params[1].length() != 3298) {
                                String errMessage = ResultMessages.describeError(4) + " in param: " + value;
                                ((TerminalIntegrationOpenpay) this.terminal).handleUnrelatedError(gson.toJson(new ResultMessages(errMessage, 4, "Z14")));
                                return null;
                            }
                            break;
                        case "OPENPUBLIC":
                            if (params[1].length() != 796) {
                                String errMessage = ResultMessages.describeError(4) + " in param: " + value;
                                ((TerminalIntegrationOpenpay) this.terminal).handleUnrelatedError(gson.toJson(new ResultMessages(errMessage, 4, "Z14")));
                                return null;
                            }
                            break;
                    }
                    packet = packetBuilder.buildKeyPacket(params);
                    break;
                case "ACK":
                    Logger.log("Execute Enviando ACK");
                    messageState.stage = 1;
                    // The ACK case builds the single byte inline. A non-null params[0] decides
                    // whether a timer starts, through Boolean.parseBoolean, so only "true" in any
                    // letter case starts it. Otherwise no timer starts.
                    packet = new byte[1];
                    packet[0] = 6;
                    if (params != null && params[0] != null) {
                        startTimer = Boolean.parseBoolean(params[0]);
                        break;
                    }
                    startTimer = false;
                    break;
                case "NAK":
                    messageState.stage = 1;
                    // One-byte NAK packet, and no timer waits for a reply.
                    packet = new byte[]{21};
                    startTimer = false;
                    break;
                case "EOT":
                    messageState.stage = 1;
                    packet = packetBuilder.buildEot();
                    startTimer = false;
                    break;
                // An unknown name sends EOT without a timer and returns a packet. A new parser
                // keeps the unknown name, which processResponse answers through its final else.
                // Where default sits among the cases does not affect matching, so the cases below
                // are still matched by name.
                default: {
                    packet = packetBuilder.buildEot();
                    startTimer = false;
                    break;
                }
                case "SEQ1":
                    // Same packet as 72, but stage stays 2 and a timer starts.
                    packet = packetBuilder.buildStatusRequest();
                    break;
                case "SEQ2":
                    value = "No Data";
                    if (params[0] != null && !params[0].isEmpty()) {
                        value = params[0];
                    }
                    // Same builder as Z2, but with "No Data" as the fallback for a null or empty
                    // parameter, and stage stays 2.
                    packet = packetBuilder.buildPanCommand(value);
                    break;
                case "Z10":
                    packet = packetBuilder.buildNamePacket(params);
                    break;
                case "Z11":
                    packet = packetBuilder.buildTwoFieldPacket(params);
                    break;
                case "C50":
                    packet = packetBuilder.buildShortDateTimePacket(params);
                    break;
            }
        } catch (ReaderException ex) {
            Logger.log(ex.getMessage());
            sendParamError(ex.errorCode, ex.response, command);
            return null;
        } catch (Exception e) {
            Logger.log(e.getMessage());
            sendError(3, command);
            return null;
        }
        // Only a packet built without error gets here. It is dumped and recorded as lastCommand
        // for the timeout report.
        this.logSentData(packet);
        this.lastCommand = command;
        // expectsResponse is set on the parser on every call. The timer thread starts only if none
        // is running, so a command issued while one runs shares the earlier ten-second window.
        if (startTimer) {
            messageState.expectsResponse = true;
            if (this.timerThread == null) {
                (this.timerThread = new Thread(this.timeoutTask, "timer")).start();
            }
        }

        return packet;
    }

    /**
     * Blocks the calling thread, including during processResponse. An interrupt cuts the wait
     * short and its message is only printed.
     */
    public void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Drops the current message: until the next command, received bytes are only dumped.
     */
    public final void reset() {
        messageState = null;
    }

    // Reports a timeout for the last command if it is still running after 10 seconds
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Sleeps the whole ten seconds, and replies that arrive meanwhile do not shorten
                // it.
                Thread.sleep(10000);
                // lastCommand is read when the sleep ends, so a command issued during the wait is
                // the one reported.
                final String command = lastCommand;
                logSession("Timeout en la recepci\u00f3n del mensaje");
                // Error code 6 is sent through sendErrorCode, which never reads messageState, so
                // it works even after reset.
                sendErrorCode(6, command);
                // Clearing timerThread lets the next executeCommand start a fresh timer.
                // Interrupting the current thread only sets its flag, since run ends right after.
                if (timerThread != null) {
                    timerThread.interrupt();
                    timerThread = null;
                }
            } catch (InterruptedException ex) {
                Logger.log("InterruptedException : " + ex.getLocalizedMessage());
            }
        }
    };

    /**
     * Reports a code with its described text through handleUnrelatedError instead of showMessage.
     * executeCommand uses it with code 3 when building fails.
     */
    public final void sendError(int code, String command) {
        String errMessage = ResultMessages.describeError(code);
        String json = gson.toJson(new ResultMessages(errMessage, code, command));
        ((TerminalIntegrationOpenpay) this.terminal).handleUnrelatedError(json);
    }

    /**
     * Appends the failing parameter's name from the FieldChecker, in the same form the Z14 length
     * check builds by hand.
     */
    public final void sendParamError(int code, FieldChecker fieldChecker, String command) {
        String errMessage = ResultMessages.describeError(code);
        String json = gson.toJson(new ResultMessages(errMessage + " in param: " + fieldChecker.paramName, code, command));
        ((TerminalIntegrationOpenpay) this.terminal).handleUnrelatedError(json);
    }

}
