package app.terminal;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.lorneno.terminallibrary.TerminalIntegrationOpenpay;
import com.lorneno.terminallibrary.models.responses.GatewayResponseDTO;
import com.lorneno.terminallibrary.models.responses.KeyRSAResponseDTO;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.bluetooth.BluetoothService;
import app.config.FileTransmitter;
import app.config.PinpadProtocolHandler;
import app.contracts.ActivityHandlerContract;
import common.CommandCodes;
import common.Logger;
import app.providers.AppComponents;
import mode.ConnectionMode;
import result.ResultMessages;
import transaction.TransactionCallback;

/**
 * terminal session
 */
public class TerminalController implements ActivityHandlerContract {
    public TransactionDao transactionDao;
    public TerminalIntegrationOpenpay terminal;
    /**
     * Reference to the Protocol handler used in the pinpad library
     */
    public PinpadProtocolHandler session;
    /**
     * Bluetooth service used to write the command bytes
     */
    public BluetoothService bluetoothService;
    /**
     * keys list already sent
     */
    public List<Integer> slotKeys = new ArrayList<>();
    /**
     * Default bluetooth block size
     */
    public int blockSize = 512;
    /**
     * Current app context
     */
    public Activity activity;
    /**
     * Key slot as two digits, e.g. 3 gives "03"
     */
    public DecimalFormat slotFormatter = new DecimalFormat("00");

    /**
     * Initialize the terminal controller
     *
     * @param activityContext current activity context
     */
    public TerminalController(Activity activityContext) {
        AppComponents component = AppComponents.getInstance(activityContext);
        transactionDao = component.createTransactionDao();
        activity = activityContext;
    }

    /**
     * Must run before any send, because sendCommand uses session and sendBytes writes through
     * bluetoothService.
     */
    public void initialize(boolean logEnabled, TerminalIntegrationOpenpay verifoneTerminal, BluetoothService bService) {
        session = new PinpadProtocolHandler();
        final List<ConnectionMode> modes = new ArrayList<>();
        modes.add(ConnectionMode.communication);
        modes.add(ConnectionMode.debug);
        session.connectionType = "BT";
        if (logEnabled) {
            Logger.enabledModes = new HashSet<>(modes);
        }
        session.logEnabled = logEnabled;
        session.terminal = verifoneTerminal;
        bluetoothService = bService;
        terminal = verifoneTerminal;
    }

    /**
     * Sending the first key whose slot has not been sent yet
     *
     * @param keysData      get the list of keys and send
     * @param useBluetooth boolean value for non bluetooth mode
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void sendKeys(List<KeyRSAResponseDTO> keysData, final boolean useBluetooth) {
        // Sends at most one key per call: the first whose slot is not in slotKeys. Call again to
        // send the next one.
        for (KeyRSAResponseDTO keyResponseData : keysData) {
            String[] data;
            if (!slotKeys.stream().noneMatch(slot -> slot.equals(keyResponseData.getSlotKey()))) {
                continue;
            }
            String keyName = keyResponseData.getKeyName().toUpperCase();
            String rsa = keyResponseData.getRsa().toUpperCase();

            // Slots 0 and 4 carry only name and modulus. Other slots also add the exponent, the
            // slot, mode "10" and status "01".
            if (keyResponseData.getSlotKey() == 0 || 4 == keyResponseData.getSlotKey()) {
                data = new String[]{keyName, rsa};
            } else {
                // A "0" is prefixed without padding to a width, so slot 3 gives "03" but slot 12
                // gives "012".
                String slotKey = ("0" + String.valueOf(keyResponseData.getSlotKey()));
                String exp = "010001";
                String modeEnc = "10";
                String keyStatus = "01";
                data = new String[]{keyName, rsa, exp, slotKey, modeEnc, keyStatus};
            }

            // The slot is recorded before the command goes out, so it is skipped later even when
            // useBluetooth was false and nothing was sent.
            slotKeys.add(keyResponseData.getSlotKey());
            sendCommand(CommandCodes.COMMAND_Z14, data, true,useBluetooth);
            break;
        }
    }

    /**
     * Sending tag values to start payment
     *
     * @param requestBalance     balance of the payment request
     * @param useBluetooth      boolean value for non bluetooth mode
     * @param isFallback        fallback mode
     * @param appcryptoKeySlot  app crypto
     */
    public void sendPayment(String requestBalance, final boolean useBluetooth, final boolean isFallback, final int appcryptoKeySlot) {
        // Throws NumberFormatException on empty or non-numeric input. Leading zeros are dropped,
        // e.g. "000150" is sent as "150".
        Integer amount = Integer.parseInt(requestBalance);
        // The last field depends on slot and fallback. Slot 1 always gives "67", while other slots
        // give "07" in fallback and "47" otherwise.
        String data[] = new String[]{
                "99",
                amount.toString(),
                "484",
                "5f2a8284959a9c9f029f039f099f109f1a9f1e9f269f279f339f349f359f369f379f419f539f6e9f70",
                "OPENPUBLIC",

                transactionDao.getKeyName(appcryptoKeySlot),
                isFallback ? appcryptoKeySlot != 1 ? "07" : "67" : appcryptoKeySlot != 1 ? "47" : "67"
        };
        sendCommand(CommandCodes.COMMAND_C51, data, true,useBluetooth);
    }

    /**
     * Sending success or failure message to the terminal
     *
     * @param finalEmvData      tag value list
     * @param isError           error message sent when there is no gateway response
     * @param gateWayResData    end result from gateway, may be null
     * @param useBluetooth      boolean value for non bluetooth mode
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void sendResult(String finalEmvData, String isError, GatewayResponseDTO gateWayResData, final boolean useBluetooth) {
        // A gateway response gives "01" with its code and an empty error. Without one, "00"/"00"
        // is sent with isError. EMV data gets the "910A" prefix ("ABCD" becomes "910AABCD"), and
        // missing data is sent as "9100".
        if (finalEmvData != null) {
            if (gateWayResData != null) {
                finalEmvData = "910A" + finalEmvData;
                sendResponseCode("01", gateWayResData.getCode(), finalEmvData, "", useBluetooth);
            } else {
                sendResponseCode("00", "00", "910A" + finalEmvData, isError, useBluetooth);
            }
        } else {
            if (gateWayResData != null) {
                sendResponseCode("01", gateWayResData.getCode(), "9100", "", useBluetooth);
            } else {
                sendResponseCode("00", "00", "9100", isError, useBluetooth);
            }
        }
    }

    /**
     * Sending success or failure message to the terminal
     *
     * @param responseCode tag value 8A
     * @param gatewayCode  tag value 91
     * @param emvData      tag values
     * @param errorMessage error message
     * @param useBluetooth boolean value for non bluetooth mode
     */
    public void sendResponseCode(String responseCode, String gatewayCode, String emvData, String errorMessage, final boolean useBluetooth) {
        // The field order differs from the parameter order: the error message comes second and the
        // gateway code third.
        String data[] = new String[]{responseCode, errorMessage, gatewayCode, emvData, "9F269F279F36959F109F379B8A"};
        sendCommand(CommandCodes.COMMAND_C54, data, true,useBluetooth);
    }

    /**
     * Sending the key name stored for the key slot
     *
     * @param keySlot           terminal key slot
     * @param useBluetooth      boolean value for non bluetooth mode
     */
    public void sendStatus(int keySlot, final boolean useBluetooth) {
        String data[] = new String[]{transactionDao.getKeyName(keySlot)};
        sendCommand(CommandCodes.COMMAND_Z10, data, true,useBluetooth);
    }

    /**
     * Sending a command and generate the bytes if it is necessary
     *
     * @param code          command to be sent
     * @param data          data values according to the command
     * @param isSubcommand  is subcommand of other command
     * @param useBluetooth  boolean value for non bluetooth mode
     */
    public void sendCommand(int code, String[] data, boolean isSubcommand, final boolean useBluetooth) {
        // Without bluetooth only a toast is shown. No bytes are built, and C25 and Q7 are not
        // started either.
        if(!useBluetooth) {
            Toast.makeText(activity, "Terminal no conectada", Toast.LENGTH_SHORT).show();
        }else{
            Log.i("SendingCommand:", CommandCodes.getCommandName(code));

            byte[] rawBytes = null;
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    Log.i("info", " param[" + i + "] " + data[i]);
                }
            }

            // Q8, 72, NAK and EOT ignore data and pass null.
            if(code == CommandCodes.COMMAND_Q8) {
                rawBytes = session.executeCommand("Q8", null, isSubcommand);
            
            } else if(code == CommandCodes.COMMAND_72) {
                rawBytes = session.executeCommand("72", null, isSubcommand);

            } else if(code == CommandCodes.COMMAND_C51) {
                rawBytes = session.executeCommand("C51", data, isSubcommand);

            } else if(code == CommandCodes.COMMAND_C54) {
                // C54 is always built as a subcommand, whatever isSubcommand says.
                rawBytes = session.executeCommand("C54", data, true);

            } else if(code == CommandCodes.COMMAND_Z2) {
                // data must hold at least one element. A null first value is replaced by "".
                String[] datas = new String[1];
                datas[0] = "";
                if(data[0] != null){
                    datas[0] = data[0];
                }
                rawBytes = session.executeCommand("Z2", datas, isSubcommand);

            } else if(code == CommandCodes.COMMAND_C50) {
                rawBytes = session.executeCommand("C50", data, isSubcommand);

            } else if(code == CommandCodes.COMMAND_Z12) {
                rawBytes = session.executeCommand("Z12", data, isSubcommand);

            } else if(code == CommandCodes.COMMAND_Z13) {
                rawBytes = session.executeCommand("Z13", data, isSubcommand);

            } else if(code == CommandCodes.COMMAND_Z14) {
                rawBytes = session.executeCommand("Z14", data, isSubcommand);

            } else if(code == CommandCodes.COMMAND_Z10) {
                rawBytes = session.executeCommand("Z10", data, isSubcommand);

            } else if(code == CommandCodes.COMMAND_Z11) {
                rawBytes = session.executeCommand("Z11", data, isSubcommand);

            } else if(code == CommandCodes.COMMAND_ACK) {
                rawBytes = session.executeCommand("ACK", data, isSubcommand);

            } else if(code == CommandCodes.COMMAND_NAK) {
                rawBytes = session.executeCommand("NAK", null, isSubcommand);

            } else if(code == CommandCodes.COMMAND_EOT) {
                // eotCode and cancelCode
                rawBytes = session.executeCommand("EOT", null, isSubcommand);

            } else if(code == CommandCodes.COMMAND_Q9) {
                rawBytes = session.executeCommand("Q9", data, isSubcommand);
            }
           
            // C25 and Q7 are outside the chain above, so rawBytes stays null for them and nothing
            // is written here. Codes matched nowhere send nothing.
            if(code == CommandCodes.COMMAND_C25) {
                // Needs two elements. Both empty reports error 2. Otherwise a new
                // TransactionCallback replaces the session's one, starting at 0 scripts sent.
                if (data[0].compareTo("") == 0 && data[1].compareTo("") == 0) {
                    session.sendError(2, "C25");
                } else {
                    TransactionCallback transactionCallback = new TransactionCallback(this.terminal, session, data[0], data[1]);
                    session.transactionCallback = transactionCallback;
                    transactionCallback.scriptsSent = 0;
                    transactionCallback.start();
                }
            } else if(code == CommandCodes.COMMAND_Q7) {
                String filePath = data[0];
                File file = new File(filePath);
                // A missing path or a directory reports error 1. An IOException during load or
                // send goes to handleUnrelatedError as JSON with code 1.
                if (file.isDirectory() || !file.exists()) {
                    session.sendError(1, "Q7");
                } else {
                    session.fileTransmitter = new FileTransmitter(session, this.terminal, filePath);
                    try {
                        session.fileTransmitter.loadFile();
                        session.fileTransmitter.sendNextChunk();
                    } catch (IOException e) {
                        String json = session.gson.toJson(new ResultMessages(e.getMessage(), 1, "Q7"));
                        ((TerminalIntegrationOpenpay) session.terminal).handleUnrelatedError(json);
                    }
                }
            }
            if(rawBytes != null) {
                sendBytes(rawBytes);
            }
        }
    }

    /**
     * Sending bytes through the bluetooth service manager split in blocks
     *
     * @param rawBytes bytes to be written
     */
    public final void sendBytes(byte[] rawBytes) {
        // Writes in blockSize chunks with 200 ms between them. With blockSize 512, 1300 bytes go
        // out as 512, 512 and 276, with two pauses. A chunk of exactly blockSize is written
        // directly by the recursive call.
        boolean repeat = true;
        while (repeat) {
            try {
                if (rawBytes.length > blockSize) {
                    sendBytes(Arrays.copyOfRange(rawBytes, 0, blockSize));
                    Thread.sleep(200);
                    rawBytes = Arrays.copyOfRange(rawBytes, blockSize, rawBytes.length);
                } else {
                    repeat = false;
                    bluetoothService.write(rawBytes);
                }
            } catch (InterruptedException e) {
                Logger.logError(e.getMessage());
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
