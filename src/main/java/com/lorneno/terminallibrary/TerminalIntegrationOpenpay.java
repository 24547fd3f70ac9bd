package com.lorneno.terminallibrary;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.bluetooth.BluetoothMessageHandler;
import app.bluetooth.BluetoothService;
import app.bluetooth.TerminalEvents;
import app.bluetooth.TerminalNameFilter;
import app.config.ByteWriter;
import app.config.CardReader;
import app.providers.AppComponents;
import app.providers.LocationPermissionHelper;
import app.terminal.ChargeRefundMapper;
import app.terminal.MarkSentCallback;
import app.terminal.MerchantCallback;
import app.terminal.TerminalController;
import app.terminal.TerminalKeysCallback;
import app.terminal.TerminalRepository;
import app.terminal.TransactionDao;
import app.terminal.TransactionsCallback;
import app.terminal.VoucherCallback;
import app.terminal2.TerminalRequestBuilder;

import api.ApiServiceFactory;
import cardinfo.CardData;
import emv.EmvTagParser;
import common.CommandCodes;
import common.Logger;
import mapping.TerminalChargeMapper;
import payment.PaymentResult;
import activity.ActivityHandler;
import app.contracts.ActivityHandlerContract;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorneno.terminallibrary.models.DeviceDTO;
import com.lorneno.terminallibrary.models.SettingEnvironmentDTO;
import com.lorneno.terminallibrary.models.requests.ChargesRequestDTO;
import com.lorneno.terminallibrary.models.requests.MerchantRequestDTO;
import com.lorneno.terminallibrary.models.requests.RefundRequestDTO;
import com.lorneno.terminallibrary.models.requests.ReverseRequestDTO;
import com.lorneno.terminallibrary.models.requests.SendVoucherRequestDTO;
import com.lorneno.terminallibrary.models.requests.TerminalCapacityRequestDTO;
import com.lorneno.terminallibrary.models.requests.TerminalKeysRequestDTO;
import com.lorneno.terminallibrary.models.requests.TerminalRequestDTO;
import com.lorneno.terminallibrary.models.responses.ChargesResponseDTO;
import com.lorneno.terminallibrary.models.responses.EmvTerminalDataResponseDTO;
import com.lorneno.terminallibrary.models.responses.GatewayResponseDTO;
import com.lorneno.terminallibrary.models.responses.KeyRSAResponseDTO;
import com.lorneno.terminallibrary.models.responses.SendVoucherResponseDTO;
import com.lorneno.terminallibrary.models.responses.TransactionErrorResponseDTO;
import com.lorneno.terminallibrary.models.responses.TransactionResponseDTO;

import listener.PaymentListener;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implementacion del contrato de integracion, aqui se realizaran los requests y el manejo de las
 * respuestas y eventos.
 */
public class TerminalIntegrationOpenpay extends ViewModel implements ITerminalIntegrationOpenpay, TerminalEvents,
        CardReader, PaymentListener, ByteWriter, app.bluetooth.ResponseListener, app.config.ResponseListener {

    /**
     * Created by the first getTerminalIntegration call and returned by every later call, so all
     * host screens share one flow state.
     */
    public static TerminalIntegrationOpenpay instance;
    public Activity activity;
    public TransactionDao transactionDao;
    public TerminalRequestBuilder requestBuilder;
    public ChargeRefundMapper chargeRefundMapper;
    public ActivityHandlerContract view;
    public ActivityHandler service;
    public BluetoothService bluetooth;
    public BluetoothMessageHandler bluetoothListener;
    /**
     * Terminal identity built from the Q8 message. index is used as the key slot (SLOT_KEY,
     * setSlot), and value is stored as SERIAL_ID and passed to the REST calls. It is null until Q8
     * arrives and is set back to null on disconnect statuses 1 and 4. While it is null,
     * processCharge posts "Terminal no conectada" and does not charge.
     */
    public CardData terminalInfo;
    /**
     * Amount in cents as a decimal string, for example "1250" for 12.50. processCharge or
     * applyTransactionRefund sets it, and it is read when the terminal is asked for payment and in
     * C51, which divides it back by 100.
     */
    public String amount;
    public int plan = 0;
    public String order;
    /**
     * Number of Z14 acknowledgements since the last key fetch, compared against keyCount in the
     * Z14 branch.
     */
    public int keysAcknowledged = 0;
    public boolean connected = false;
    public boolean hasIssuerScript = false;
    /**
     * Set by a reverse, a rejected charge or a terminal error. The next C54 that finds it set only
     * clears it and does not post the "Rest was Success" message, so a failed charge is not
     * followed by a success report.
     */
    public boolean waitingResponse = false;
    /**
     * True while a refund reads the card on the terminal; applyTransactionRefund sets it and every
     * C54 and error message clears it. While it is true, C51 compares the card instead of
     * charging, Z11 and startCardTransaction restart the refund, and sendRefund answers the
     * terminal with a response code.
     */
    public boolean refunding = false;
    /**
     * Set by Z2 when the renew flag is 1. The next startCardTransaction on a physical terminal
     * only clears it and sends no payment, so the status reply after a reconnect does not start a
     * charge.
     */
    public boolean pendingConnected = false;
    /**
     * Set when C51 could not build a request from the amount. The next C54 then posts the
     * invalid-card message instead of the success branch, and clears the flag.
     */
    public boolean noCardFound = false;
    /**
     * Issuer scripts from the last charge response with spaces removed. They are sent together
     * with ISSUER_SCRIPT and reset to "" when the terminal answers C25.
     */
    public String issuerScript71 = "";
    public String issuerScript72 = "";
    public int keyCount = 0;
    /**
     * Read mode of the card in the last sendCharge. C54 reverses a charge for a failed cryptogram
     * check only when this is "05".
     */
    public String readMode = "";
    /**
     * Gateway code of the last charge, or "00" when the charge response carried no gateway error
     * object. C54 and the C54 error branch reverse only while it is "00".
     */
    public String gatewayCode = "";
    /**
     * Key list from the last successful fetchRsaKeys response. It is sent to the terminal again on
     * each Z14 until every key is acknowledged.
     */
    public List<KeyRSAResponseDTO> keys = new ArrayList<>();
    public SettingEnvironmentDTO settings;
    /**
     * Result kept by handleEmvResponse in environments 1 and 10, so that it can be sent to the
     * terminal after the issuer script has been applied (C25).
     */
    public PaymentResult issuerResponse = new PaymentResult();
    public boolean physicalTerminal;
    public boolean logEnabled = true;
    /**
     * cardNumber and refundRequest hold the refund between applyTransactionRefund and the C51 that
     * reads the card, and sendRefund clears both on success. refundedTransaction is kept so the
     * refund can be restarted from Z11 or startCardTransaction.
     */
    public String cardNumber;
    public RefundRequestDTO refundRequest;
    public TransactionResponseDTO refundedTransaction;
    /**
     * requiresNewKey of the last charge response as an int. It is 0 when the field is absent or
     * the response had no EMV data, and Z11 sends a new payment request only when it is 2.
     */
    public int newKeyRequired = 0;
    /**
     * Host outputs, written with postValue, which may be called from any thread.
     */
    public MutableLiveData<List<TransactionResponseDTO>> transactionsList = new MutableLiveData<>();
    public MutableLiveData<List<DeviceDTO>> devicesResult = new MutableLiveData<>();
    public MutableLiveData<Boolean> transactionSign = new MutableLiveData<>();
    public MutableLiveData<SendVoucherResponseDTO> eglobalRefundFailed = new MutableLiveData<>();
    public MutableLiveData<SendVoucherResponseDTO> sdkMessage = new MutableLiveData<>();
    public MutableLiveData<TransactionResponseDTO> transactionRefund = new MutableLiveData<>();
    public MutableLiveData<Boolean> withPoints = new MutableLiveData<>();

    /**
     * Singleton principal que se utiliza para integrar el SDK de Openpay
     *
     * @param apiKey   Credentials API KEY
     * @param id       Credentials merchant id
     * @param activity instanced activity host
     * @param config   setting environment
     * @return TerminalIntegrationOpenpay instance
     */
    public static TerminalIntegrationOpenpay getTerminalIntegration(final String apiKey, final String id, final Activity activity, final SettingEnvironmentDTO config) {

        // The first call fixes the credentials and settings. A later call only hands on its
        // activity, e.g. the one recreated on rotation, so the destroyed one is not kept.
        if (instance == null) {
            // The first call's credentials and settings are fixed here for the life of the
            // instance.
            instance = new TerminalIntegrationOpenpay(apiKey, id, activity, config);
        } else {
            instance.activity = activity;
            instance.bluetooth.activityRef = activity;
            ((TerminalController) instance.view).activity = activity;
            ((TerminalRepository) instance.service).activity = activity;
        }

        return instance;
    }

    /**
     * Constructor
     *
     * @param apiKey   Credentials API KEY
     * @param id       Credentials merchant id
     * @param activity instanced activity host
     * @param settings setting environment
     */
    private TerminalIntegrationOpenpay(String apiKey, String id, Activity activity, SettingEnvironmentDTO settings) {
        this.settings = settings;
        String credentials = apiKey + ":";
        // HTTP Basic authentication with the API key as user name and an empty password. For
        // example, key "k" becomes "k:", and this line stores "Basic azo=". NO_WRAP keeps the
        // value on one line, as a header requires.
        this.settings.setAuth("Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        this.settings.setMerchantId(id);
        this.activity = activity;
        physicalTerminal = settings.isPhysicalTerminal();
        // Bluetooth is started before the controller is created because the controller's
        // initialize call receives this bluetooth field.
        initBluetooth(false);
        requestBuilder = AppComponents.getInstance(this.activity).createRequestBuilder();
        transactionDao = AppComponents.getInstance(this.activity).createTransactionDao();
        this.chargeRefundMapper = AppComponents.getInstance(this.activity).createChargeRefundMapper();
        this.view = AppComponents.getInstance(this.activity).createTerminalController();
        ((TerminalController) view).initialize(logEnabled, this, bluetooth);
        // The repository reports to the controller through setListener, so the controller has to
        // exist before the repository is wired.
        this.service = AppComponents.getInstance(this.activity).createTerminalRepository();
        ((TerminalRepository) service).setListener(view);
    }

    /**
     * This must be called to instantiate Bluetooth Service
     *
     * @param autoDiscover indicates if the service should seek for devices immediately
     */
    public final void initBluetooth(boolean autoDiscover) {
        // Bluetooth events are routed back to this object through mListener, so terminal messages
        // reach processJsonResponse and handleScanResult.
        bluetoothListener = new BluetoothMessageHandler();
        bluetoothListener.mListener = this;
        bluetooth = new BluetoothService(bluetoothListener);
        bluetooth.start(autoDiscover);
        // The service needs the activity for permission checks and discovery, so
        // getTerminalIntegration also updates this reference on later calls.
        bluetooth.activityRef = activity;
    }

    /**
     * Parsea la lista de dispositivos para la vista
     *
     * @param pairedList lista de dispositivos nativos
     * @return devices
     */
    public final List<DeviceDTO> parseDevices(JsonArray pairedList) {
        // A null array, as showDevices passes when no terminal was found, gives an empty list.
        // Each element is mapped by Gson on DeviceDTO's field names.
        List<DeviceDTO> devices = new ArrayList<>();
        if (pairedList != null) {
            for (JsonElement element : pairedList) {
                DeviceDTO device = new Gson().fromJson(element, DeviceDTO.class);
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Retrieves the terminal rsa keys and sends them to the terminal
     *
     * @param merchantId identifier to retrieve the keys
     * @return device keys
     */
    public final List<KeyRSAResponseDTO> fetchRsaKeys(String merchantId) {
        List<KeyRSAResponseDTO> keys = new ArrayList<>();
        Call<ArrayList<KeyRSAResponseDTO>> keysCall = ApiServiceFactory.createService(settings.getEnvironment())
                .getRsaKey(settings.getAuth(), merchantId);
        keysCall.enqueue(new Callback<ArrayList<KeyRSAResponseDTO>>() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public void onResponse(Call<ArrayList<KeyRSAResponseDTO>> call, Response<ArrayList<KeyRSAResponseDTO>> response) {
                // The fetched keys replace the field keys. keyCount sets how many Z14
                // acknowledgements complete the injection. The returned list is not the fetched
                // one.
                if (response.body() != null) {
                    keyCount = response.body().size();
                    // a new key load counts its acknowledgements and sends every slot again
                    keysAcknowledged = 0;
                    ((TerminalController) view).slotKeys.clear();
                    TerminalIntegrationOpenpay.this.keys = response.body();
                    ((TerminalController) view).sendKeys(TerminalIntegrationOpenpay.this.keys, connected);
                } else {
                    // Code 700 is the code this class uses for locally detected errors posted to
                    // sdkMessage.
                    LocationPermissionHelper.postVoucherResponse(700, "El servicio para obtener datos no esta disponible, Intente de nuevo", sdkMessage);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<KeyRSAResponseDTO>> call, Throwable t) {
                LocationPermissionHelper.postVoucherResponse(700, "Fallo la conexion , intente de nuevo mas tarde", sdkMessage);
            }
        });
        return keys;
    }

    /**
     * Metodo para generar y enviar todos los parametros necesarios al servicio de Openpay
     *
     * @param chargeRequest payload
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public final void sendCharge(ChargesRequestDTO chargeRequest) {
        // The C51 status is cleared before the request is serialized, so neither the REST payload
        // nor the row saved on success carries it.
        chargeRequest.setStatusOkCommandC51(null);
        //Se traera el chip like si es transaccion con esta lectura
        readMode = chargeRequest.getEncryptedCard().getReadMode();

        // terminalInfo must be set here because its value is passed to the charge endpoint.
        Call<ChargesResponseDTO> chargesCall = ApiServiceFactory.createService(settings.getEnvironment())
                .createCharge(settings.getAuth(), settings.getMerchantId(), terminalInfo.value, chargeRequest);
        chargesCall.enqueue(new Callback<ChargesResponseDTO>() {
            @Override
            public void onResponse(Call<ChargesResponseDTO> call, Response<ChargesResponseDTO> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String id = response.body().getId();
                    // A saved row exists when chargeTransaction or the C51 points branch stored
                    // the request before signature or points selection. It is overwritten with the
                    // request actually sent, including any signature, and with the new id.
                    // TC_DATA_SENT 0 marks its TC as not yet reported.
                    if (transactionDao.getTransactionColumn(true) != null) {
                        // actualiza la transaccion guardada con el id asignado
                        transactionDao.helper.openDatabase();
                        String transactionData = new Gson().toJson(chargeRequest);
                        ContentValues values = new ContentValues();
                        values.put("TRANSACTION_DATA", transactionData);
                        values.put("ID_TRANSACTION", id);
                        values.put("TC_DATA_SENT", 0);
                        // A null where clause updates every row of TERMINAL_TRANSACTION.
                        transactionDao.helper.database.update("TERMINAL_TRANSACTION", values, null, null);
                        transactionDao.helper.dbHelper.close();
                    } else {
                        transactionDao.saveTransaction(chargeRequest, id);
                    }
                    // Passing null as the gateway response makes handleEmvResponse set gatewayCode
                    // to "00", and the issuer data is then sent to the terminal.
                    handleEmvResponse(response.body().getEmvTerminalData(), response.body().getAuthorization(), null);
                } else {
                    // Set so the C54 that follows does not also post a success message.
                    waitingResponse = true;
                    int code = 0;
                    String description = "";
                    // Starts with an empty gateway object so handleEmvResponse gets a value to
                    // read when the error body cannot be parsed.
                    TransactionErrorResponseDTO errorResponse = new TransactionErrorResponseDTO();
                    errorResponse.setGatewayResponseDTO(new GatewayResponseDTO());
                    try {
                        String error = response.errorBody().string();
                        JsonObject jsonObject = new Gson().fromJson(error, JsonObject.class);
                        if (jsonObject != null) {
                            // The error body is expected to carry error_code and description. code
                            // stays 0 and description "" when the body is not JSON or lacks them.
                            code = jsonObject.get("error_code").getAsInt();
                            description = jsonObject.get("description").getAsString();
                            if (jsonObject.has("transaction")) {
                                JsonObject transactionObject = jsonObject.get("transaction").getAsJsonObject();
                                Log.i("json", transactionObject.toString());
                                errorResponse = new Gson().fromJson(transactionObject.toString(), TransactionErrorResponseDTO.class);
                            }
                        }
                    } catch (IOException | RuntimeException e) {
                        // A parse failure leaves code 0 and description "" for the message posted
                        // below.
                        Log.e("ErrorBody", e.getMessage(), e);
                    }
                    // The terminal is told about the rejection before the host gets the error
                    // code.
                    handleEmvResponse(errorResponse.getGatewayResponseDTO().getEmvTerminalDataResponse(), "", errorResponse.getGatewayResponseDTO());
                    LocationPermissionHelper.postVoucherResponse(code, description, sdkMessage);
                }
            }

            @Override
            public void onFailure(Call<ChargesResponseDTO> call, Throwable t) {
                // A network failure counts as a timeout, so the reverse is sent without reason 40.
                // The terminal is then told through handleEmvResponse, and 500 is posted.
                reverseTransaction(chargeRequest.getOrderId(), true);
                call.cancel();
                TransactionErrorResponseDTO transactionErrorResponseDTO = new TransactionErrorResponseDTO();
                transactionErrorResponseDTO.setGatewayResponseDTO(new GatewayResponseDTO());
                handleEmvResponse(null, "", transactionErrorResponseDTO.getGatewayResponseDTO());
                LocationPermissionHelper.postVoucherResponse(500, "Service failed , TimeOut", sdkMessage);
            }
        });
    }

    /**
     * Anula una transaccion.
     *
     * @param orderId id de transaccion a anular
     */
    public final void reverseTransaction(String orderId, boolean isTimeOut) {
        // Set so the next C54 posts no success message.
        waitingResponse = true;
        ReverseRequestDTO reverseRequest = new ReverseRequestDTO(orderId, true);
        // Reason 40 is set only for a non-timeout reverse in slot 2. For example, a reverse from
        // C54 on slot 2 gets it, but a charge timeout on slot 2 does not. The repository's attempt
        // counter is then set to 0 before each new reverse request. terminalInfo must be non-null.
        if (!isTimeOut && terminalInfo.index == 2) {
            reverseRequest.setReasonReverse(40);
        }
        ((TerminalRepository) service).reverseAttempts = 0;
        ((TerminalRepository) service).reverseTransaction(reverseRequest, settings, terminalInfo.value);
    }

    /**
     * Sends the refund of a transaction to the REST service
     *
     * @param transactionId identificador de transaccion
     * @param refundRequest payload
     */
    public final void sendRefund(String transactionId, final RefundRequestDTO refundRequest) {
        // The transactionId parameter already holds the id, so the payload can drop it while the
        // URL path keeps it. This matters when C51 passes refundRequest.getTransactionId() as that
        // parameter.
        refundRequest.setTransactionId(null);
        Call<TransactionResponseDTO> refundCall = ApiServiceFactory.createService(settings.getEnvironment()).refundCharge(settings.getAuth(), settings.getMerchantId(), transactionId, refundRequest);
        refundCall.enqueue(new Callback<TransactionResponseDTO>() {
            @Override
            public void onResponse(Call<TransactionResponseDTO> call, Response<TransactionResponseDTO> response) {
                // Success is judged only by a non-null body, not by the HTTP status.
                if (response.body() != null) {
                    TerminalIntegrationOpenpay.this.refundRequest = null;
                    TerminalIntegrationOpenpay.this.cardNumber = null;
                    transactionRefund.postValue(response.body());
                    // Only a refund read on the terminal has refunding set, so only that refund is
                    // answered with a response code. Other refunds only post transactionRefund.
                    if (TerminalIntegrationOpenpay.this.refunding) {
                        ((TerminalController) view).sendResponseCode("00", "00", "9100", "", connected);
                    }
                } else {
                    // A refused refund is reported with the HTTP code, and a terminal that read the
                    // card for it is told it failed.
                    LocationPermissionHelper.postVoucherResponse(response.code(), "No fue posible cancelar la transacción", sdkMessage);
                    // The HTTP code of the refused refund is posted as the message code.
                    if (TerminalIntegrationOpenpay.this.refunding) {
                        ((TerminalController) view).sendResponseCode("01", "", "9100", "", connected);
                    }
                }
            }

            @Override
            public void onFailure(Call<TransactionResponseDTO> call, Throwable t) {
                // A network failure answers "01" to the terminal whether or not the refund was
                // read on it.
                call.cancel();
                ((TerminalController) view).sendResponseCode("01", "", "9100", "", connected);
            }
        });
    }

    /**
     * Starts a card transaction depending on the environment mode
     *
     * @param fetchKeys indicates whether the keys should be fetch it on this instance
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public final void startCardTransaction(boolean fetchKeys) {
        //si es fisica mandar al servicio de pago
        if (physicalTerminal) {
            // A physical terminal with a refund pending restarts the refund, for example after a
            // Z11 or Z12 reply. A pending Z2 reconnect only consumes the flag.
            if (refunding) {
                applyTransactionRefund(refundedTransaction);
            } else if (pendingConnected) {
                pendingConnected = false;
            } else {
                ((TerminalController) view).sendPayment(amount, connected, fetchKeys, terminalInfo.index);
            }
        } else {
            // Without a physical terminal, requestBuilder turns the amount into a terminal-style
            // JSON message that goes through the normal dispatch. Null means the amount maps to no
            // valid card.
            String response = requestBuilder.buildRequestJson(amount);
            if (response != null) {
                processJsonResponse(response);
            } else {
                LocationPermissionHelper.postVoucherResponse(700, "El monto ingresado no pertenece a una tarjeta valida", sdkMessage);
            }
        }
    }

    /**
     * Processes the charge information in order to figure out the connectivity status
     *
     * @param amount                payment amount
     * @param order                 order identifier
     * @param numberOfInstallments desired number of installments
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public final void processCharge(String amount, String order, Integer numberOfInstallments) {
        // Nothing happens and nothing is posted when the location permission is not granted.
        boolean granted = LocationPermissionHelper.checkLocationPermission(activity);
        if (!granted) return;
        String transactionId;
        // The previous transaction's TC is reported before clearTransactions runs, because
        // sendCapacityRequest reads TC_DATA from the table synchronously before sending.
        if (!transactionDao.isTcDataSent()) {
            transactionId = transactionDao.getTransactionColumn(false);
            sendCapacityRequest(transactionId);
        }
        // Clearing here leaves the table free for the new charge's saved request.
        transactionDao.clearTransactions();
        this.amount = amount;
        this.order = order;
        this.plan = numberOfInstallments;
        if (terminalInfo != null) {
            // Renew flag 2 means the key must be renewed first. The terminal is asked for status,
            // and the Z11, Z12 or Q9 reply continues the flow.
            if (transactionDao.getRenewFlag(terminalInfo.index, terminalInfo.value) == 2) {
                ((TerminalController) view).sendStatus(terminalInfo.index, connected);
            } else {
                if (physicalTerminal) {
                    //antes de realizar una transaccion se consulta en la base de datos si tiene la llave inicilizada.
                    String nameKey = transactionDao.getKeyName(terminalInfo.index);
                    if (nameKey != null) {
                        //buscar si ya se inyecto el requestKey de la terminal en bd y si la respuesta es false pedir los keys al servicio.
                        int terminalId = transactionDao.getTerminalId(terminalInfo.value);
                        transactionDao.helper.openDatabase();
                        Cursor cursor = transactionDao.helper.database.query("MERCHANT_KEYS",
                                new String[]{"RENEW_FLAG", "SLOT_KEY", "KEY_INJECTED"},
                                "TERMINAL_ID=? and SLOT_KEY=?",
                                new String[]{String.valueOf(terminalId), String.valueOf(terminalInfo.index)},
                                null, null, null);
                        int keyInjected = 0;
                        if (cursor.moveToNext()) {
                            keyInjected = cursor.getInt(cursor.getColumnIndex("KEY_INJECTED"));
                        }
                        cursor.close();
                        transactionDao.helper.dbHelper.close();
                        boolean result;
                        if (keyInjected == 1) {
                            result = true;
                        } else {
                            result = false;
                        }
                        // Without injected keys, fetchRsaKeys sends them, and the Z14
                        // acknowledgements end with a status request that continues the charge.
                        if (!result) {
                            //pedir keys al servicio
                            fetchRsaKeys(settings.getMerchantId());
                        } else {
                            //cobrar con la terminal
                            startCardTransaction(true);
                        }
                    } else {
                        //se debe inicializar la llave
                        LocationPermissionHelper.postVoucherResponse(700, "Se debe inicializar LLave", sdkMessage);
                    }
                } else {
                    // Without a physical terminal, no key check is made.
                    startCardTransaction(true);
                }
            }
        } else {
            LocationPermissionHelper.postVoucherResponse(700, "Terminal no conectada", sdkMessage);
        }
    }

    /**
     * Manage the payment flow depending on the current terminal status
     *
     * @param status type of response status
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public final void handleTerminalResponse(String status) {
        // A message that is not a JSON object, or has neither a usable error_code nor a status,
        // throws here; nothing in this method catches it.
        JsonObject jsonObject = new Gson().fromJson(status, JsonObject.class);
        // statusCode is taken from error_code only when it is -6, 23 or 99. Any other error_code
        // is ignored and status decides. A message without one of those codes must therefore carry
        // a numeric status.
        int statusCode = jsonObject.has("error_code") && (-6 == jsonObject.get("error_code").getAsInt() || 23 == jsonObject.get("error_code").getAsInt() || 99 == jsonObject.get("error_code").getAsInt()) ? jsonObject.get("error_code").getAsInt() : jsonObject.get("status").getAsInt();
        Log.i("Status", "Estatus en el switch de la terminal ResponseManager:: " + statusCode);
        // Statuses 0, 10, 21 and 22 are dispatched by command. -6, 6, 23, 50 and 99 are errors.
        // Status 52 triggers a key fetch, and anything else is ignored.
        switch (statusCode) {
            case 0:
            case 10:
            case 21:
            case 22:
                // Every message with a success status must carry a command string, or this throws.
                String command = jsonObject.get("command").getAsString();
                switch (command) {
                    case "Z10": {
                        // In environment 1, the terminal's two tokens are sent to the key service
                        // with the merchant's slot key. Other environments send a WORKING_KEY
                        // command directly.
                        if (settings.getEnvironment() == 1) {
                            String tokenEs = jsonObject.get("tokenes").getAsString();
                            String tokenEw = jsonObject.get("tokenew").getAsString();
                            transactionDao.helper.openDatabase();
                            // slotKey stays 0 when MERCHANT_DATA has no row; only the first row is
                            // read.
                            Integer slotKey = 0;
                            Cursor cursor = transactionDao.helper.database.query("MERCHANT_DATA", new String[]{"SLOT_KEY"}, null, null, null, null, null);
                            if (cursor.moveToNext()) {
                                slotKey = cursor.getInt(cursor.getColumnIndex("SLOT_KEY"));
                            }
                            cursor.close();
                            transactionDao.helper.dbHelper.close();
                            TerminalKeysRequestDTO keysRequest = new TerminalKeysRequestDTO(tokenEs, tokenEw, slotKey);
                            TerminalRepository terminalRepository = (TerminalRepository) service;
                            ApiServiceFactory.createService(settings.getEnvironment())
                                    .createTerminalKeys(settings.getAuth(), settings.getMerchantId(), terminalInfo.value, keysRequest)
                                    .enqueue(new TerminalKeysCallback(terminalRepository, terminalInfo, connected, sdkMessage));
                            break;
                        }
                        // The slot is sent with a leading "0"; for example, index 1 becomes "01".
                        String slot = String.valueOf(terminalInfo.index);
                        String[] workingKey = new String[]{
                                "WORKING_KEY_PLACEHOLDER".toUpperCase(),
                                "0" + slot.toUpperCase(),
                                "3030303034".toUpperCase(),
                                "30303030303030303031".toUpperCase(),
                                "10".toUpperCase()
                        };
                        ((TerminalController) view).sendCommand(CommandCodes.WORKING_KEY, workingKey, true, connected);
                        break;
                    }
                    case "Z11": {
                        // Z11 clears the renew flag, then resumes a pending refund, or repeats the
                        // payment request when the last charge response asked for a new card read
                        // (newKeyRequired 2).
                        transactionDao.updateRenewFlag(0, terminalInfo.index, terminalInfo.value);
                        if (refunding) {
                            applyTransactionRefund(refundedTransaction);
                        } else if (newKeyRequired == 2) {
                            ((TerminalController) view).sendPayment(amount, connected, true, terminalInfo.index);
                        }
                        break;
                    }
                    case "Q9":
                    case "Z12": {
                        // Clears the renew flag and restarts the card flow, which also consumes a
                        // pending Z2 reconnect or a pending refund.
                        transactionDao.updateRenewFlag(0, terminalInfo.index, terminalInfo.value);
                        startCardTransaction(true);
                        break;
                    }
                    // Z13 asks the terminal for payment again with the current amount and slot.
                    case "Z13": {
                        ((TerminalController) view).sendPayment(amount, connected, true, terminalInfo.index);
                        break;
                    }
                    case "Z14": {
                        // Each Z14 acknowledges one key. Once the count reaches keyCount (the
                        // size of the fetched key list), the key is marked injected and status is
                        // requested; until then the key list is sent again.
                        keysAcknowledged = keysAcknowledged + 1;
                        if (keyCount == keysAcknowledged) {
                            transactionDao.updateKeyInjected(terminalInfo.index, terminalInfo.value, 1);
                            ((TerminalController) view).sendStatus(terminalInfo.index, connected);
                        } else {
                            ((TerminalController) view).sendKeys(keys, connected);
                        }
                        break;
                    }
                    case "Q7": {
                        // The key is marked not injected and the terminal is treated as
                        // disconnected, so the next processCharge fetches keys again.
                        transactionDao.updateKeyInjected(terminalInfo.index, terminalInfo.value, 0);
                        connected = false;
                        break;
                    }
                    case "Q8": {
                        // Q8 replaces terminalInfo entirely, so the slot index and serial come
                        // from the terminal itself. The battery, version, serial and model fields
                        // must all be present, or this throws.
                        this.terminalInfo = new CardData(jsonObject.get("batery_check").getAsInt(),
                                jsonObject.get("app_ver").getAsString(), jsonObject.get("serial").getAsString(),
                                jsonObject.get("modelo").getAsString());
                        CardData newTerminal = terminalInfo;
                        // The terminal is inserted into TERMINAL only when getTerminalId returns 0
                        // for its serial.
                        if (transactionDao.getTerminalId(newTerminal.value) == 0) {
                            transactionDao.helper.openDatabase();
                            Log.i("SaveTerminal", "Saving terminal : " + newTerminal.value);
                            ContentValues values = new ContentValues();
                            values.put("SERIAL_ID", newTerminal.value);
                            transactionDao.helper.database.insert("TERMINAL", null, values);
                            transactionDao.helper.dbHelper.close();
                        }
                        TerminalRepository terminalRepository = (TerminalRepository) service;
                        MerchantRequestDTO merchantRequest = new MerchantRequestDTO();
                        merchantRequest.setVersion(terminalInfo.label);
                        terminalRepository.transactionDao.helper.openDatabase();
                        // The number of locally stored BIN rows goes to the merchant registration
                        // along with terminalInfo.label as the version.
                        Cursor cursor = terminalRepository.transactionDao.helper.database.rawQuery("select count(BIN) from  TERMINAL_BINES", null);
                        int bines = 0;
                        if (cursor.moveToNext()) {
                            bines = cursor.getInt(0);
                        }
                        cursor.close();
                        terminalRepository.transactionDao.helper.dbHelper.close();
                        merchantRequest.setCountBines(bines);
                        ApiServiceFactory.createService(settings.getEnvironment())
                                .registerMerchant(settings.getAuth(), settings.getMerchantId(), merchantRequest)
                                .enqueue(new MerchantCallback(terminalRepository, connected, settings, terminalInfo, sdkMessage, merchantRequest));
                        break;
                    }
                    case "C25": {
                        // C25 answers the issuer script. The script state is cleared, and the
                        // result kept by handleEmvResponse is sent to the terminal.
                        hasIssuerScript = false;
                        issuerScript71 = "";
                        issuerScript72 = "";
                        ((TerminalController) view).sendResult(issuerResponse.code, issuerResponse.message, issuerResponse.response, connected);
                        break;
                    }
                    case "C51": {
                        // Kept as statusOkCommandC51 on the charge request built below; sendCharge
                        // clears it before sending.
                        int statusC51 = jsonObject.get("status").getAsInt();
                        TerminalRequestDTO terminalRequestDTO;
                        // Outside environments 1 and 10, the request is rebuilt from the amount by
                        // requestBuilder. Inside them, it is read from the terminal message and
                        // completed locally.
                        if (settings.getEnvironment() != 1 && settings.getEnvironment() != 10) {
                            String response = requestBuilder.buildRequestJson(amount);
                            terminalRequestDTO = response != null ? new Gson().fromJson(response, TerminalRequestDTO.class) : null;
                        } else {
                            terminalRequestDTO = new Gson().fromJson(jsonObject, TerminalRequestDTO.class);
                            // Converts cents back to units; for example, "1250" becomes 12.5.
                            // Division by 100 always ends, so BigDecimal.divide does not throw
                            // here.
                            terminalRequestDTO.setAmount(new BigDecimal(amount).divide(new BigDecimal(100)));
                            terminalRequestDTO.setOrder(order);
                            terminalRequestDTO.setPlan(plan);
                            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                            HashMap<String, Double> location = null;//Punto de Venta
                            // The sale location is attached only when GPS is on, a location
                            // permission is held and a last known fix exists. Otherwise it stays
                            // null. A missing permission is requested, and a disabled GPS opens
                            // the location settings screen, but the charge continues without a
                            // location either way.
                            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                    location = null;
                                } else {
                                    // se realizo la transaccion en location
                                    Location lastKnownLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                    if (lastKnownLocation != null) {
                                        location = new HashMap<>();
                                        location.put("latitud", lastKnownLocation.getLatitude());
                                        location.put("longitud", lastKnownLocation.getLongitude());
                                    }
                                }
                            } else {//activar gps
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                activity.startActivity(intent);
                            }
                            terminalRequestDTO.setSaleLocation(location);
                            String version = "";
                            AssetManager am = activity.getAssets();
                            // The version is read from the config.properties asset. It stays ""
                            // when the asset cannot be opened, and becomes null when the key is
                            // absent.
                            try (InputStream inputStream = am.open("config.properties")) {
                                Properties properties = new Properties();
                                properties.load(inputStream);
                                version = properties.getProperty("version");
                            } catch (IOException e) {
                                Log.e("exception", e.getMessage(), e);
                            }
                            terminalRequestDTO.setApplicationVersion(version);
                        }

                        if (terminalRequestDTO != null) {
                            terminalRequestDTO.setSlot(terminalInfo.index);
                            if (refunding) {
                                // A refund proceeds only when the card just read matches the
                                // stored card number. On a mismatch, code 12 is posted to
                                // eglobalRefundFailed, and the terminal gets "01" with "05".
                                boolean cardMatches = chargeRefundMapper.copyCardData(terminalRequestDTO, cardNumber, refundRequest, refundedTransaction.getReadMode());
                                if (cardMatches) {
                                    sendRefund(refundRequest.getTransactionId(), refundRequest);
                                } else {
                                    chargeRefundMapper.postVoucherResult(eglobalRefundFailed, 12, "La tarjeta que ingresó no es la misma con la que se realizo la transacción que desea cancelar");
                                    ((TerminalController) view).sendResponseCode("01", "05", "9100", "", connected);
                                }
                            } else {
                                ChargesRequestDTO chargeRequest = new TerminalChargeMapper().apply(terminalRequestDTO);
                                chargeRequest.setStatusOkCommandC51(statusC51);
                                // valida si se cobra con fisico o no
                                terminalInfo.index = physicalTerminal ? terminalInfo.index : (terminalInfo.index == 0 ? 1 : terminalInfo.index);
                                String cardBin = terminalRequestDTO.getCardbin();
                                int index = terminalInfo.index;
                                // The card BIN must have at least six characters, or substring
                                // throws.
                                String first6Digits = cardBin.substring(0, 6);
                                TransactionDao transactionDao = chargeRefundMapper.transactionDao;
                                // verifica si el bin de la tarjeta admite pago con puntos
                                transactionDao.helper.openDatabase();
                                // Counts TERMINAL_BINES rows for the card's first six digits with
                                // fixed BANK_CODE and POINTS_TYPE values.
                                Cursor cursor = transactionDao.helper.database.rawQuery("Select count(*) from TERMINAL_BINES WHERE BIN =? and BANK_CODE =? and POINTS_TYPE =? ",
                                        new String[]{first6Digits, "012", "BANCOMER"});
                                int count = 0;
                                if (cursor.moveToNext()) {
                                    count = cursor.getInt(0);
                                }
                                cursor.close();
                                transactionDao.helper.dbHelper.close();
                                // A points-capable card on slot 2 is stored and the host is asked,
                                // through withPoints, to choose. callTransactionWithPoints then
                                // resumes the charge. Every other card goes straight to
                                // chargeTransaction.
                                if (count > 0 && index == 2) {
                                    chargeRefundMapper.transactionDao.saveTransaction(chargeRequest, null);
                                    withPoints.postValue(true);
                                } else {
                                    chargeTransaction(chargeRequest);
                                }
                            }
                        } else {
                            // Marks the read as failed so the following C54 posts the invalid-card
                            // message.
                            noCardFound = true;
                            ((TerminalController) view).sendResponseCode("01", "", "9100", "", connected);
                        }
                        break;
                    }
                    case "C54": {
                        // C54 ends the terminal's part of the transaction, so the stored result is
                        // dropped.
                        issuerResponse = null;
                        if (!noCardFound) {
                            if (jsonObject.has("E2")) {
                                String emvData = jsonObject.get("E2").getAsString();
                                if (!emvData.isEmpty()) {
                                    EmvTagParser tagParser = new EmvTagParser();
                                    HashMap<String, String> emvCode = (HashMap<String, String>) tagParser.parseTags(emvData);
                                    // A chip read ("05") whose 9F27 tag is "00", after a charge
                                    // the gateway accepted, is reversed; refunds are excluded.
                                    if ("00".equals(emvCode.get("9F27")) && "00".equals(gatewayCode) && "05".equals(readMode) && !refunding) {
                                        reverseTransaction(order, false);//reverso por issuer auth invalido
                                        gatewayCode = null;//para que no entre al if que reversa dos veces
                                        LocationPermissionHelper.postVoucherResponse(500, "Issuer authentication invalido", sdkMessage);
                                    }

                                    String arqc = emvCode.get("9F26");
                                    // Only the last four characters of tag 9F26 are kept as the
                                    // TC; for a 16-character value, those are characters 12 to 15.
                                    String tc = arqc.substring(arqc.length() - 4);
                                    transactionDao.helper.openDatabase();
                                    ContentValues values = new ContentValues();
                                    values.put("TC_DATA", tc);
                                    // The TC is written to every TERMINAL_TRANSACTION row, and
                                    // sendCapacityRequest later reads it from the first row.
                                    transactionDao.helper.database.update("TERMINAL_TRANSACTION", values, null, null);
                                    transactionDao.helper.dbHelper.close();
                                }
                            }
                            // Success is posted only when no reverse or failure is pending and no
                            // refund is running; otherwise the pending flag is consumed.
                            if (!waitingResponse && !refunding) {
                                LocationPermissionHelper.postVoucherResponse(200, "Rest was Success: ", sdkMessage);
                            } else {
                                waitingResponse = false;
                            }
                            refunding = false;
                        } else {
                            // A C54 after a failed C51 read reports the invalid amount instead.
                            LocationPermissionHelper.postVoucherResponse(700, "El monto ingresado no pertenece a una tarjeta valida", sdkMessage);
                            noCardFound = false;
                        }
                        break;
                    }
                    case "Z2": {
                        // Z2 confirms the connection. With renew flag 1, a status request is sent
                        // and pendingConnected stops the reply from starting a payment.
                        if (settings.isPhysicalTerminal()) {
                            LocationPermissionHelper.postVoucherResponse(700, "Terminal Conectada", sdkMessage);
                        }
                        if (transactionDao.getRenewFlag(terminalInfo.index, terminalInfo.value) == 1) {
                            pendingConnected = true;
                            ((TerminalController) view).sendStatus(terminalInfo.index, connected);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case -6:
            case 6:
            case 23:
            case 50:
            case 99:
                // Error statuses must also carry a command, or this throws.
                String errorCommand = jsonObject.get("command").getAsString();
                if (errorCommand.equals("C54")) {
                    waitingResponse = true;
                    // Without a physical terminal, a fixed C54 message is dispatched at once.
                    // Because waitingResponse is already true, that nested C54 only clears it and
                    // posts no success message.
                    if (physicalTerminal) {
                        ((TerminalController) view).sendResponseCode("01", "", "9100", "", connected);
                    } else {
                        // mock
                        processJsonResponse("{\n" +
                                "\t\"codResponse\": 0,\n" +
                                "\t\"status\": \"00\",\n" +
                                "\t\"msg\": \"Message was successful\",\n" +
                                "\t\"command\": \"C54\",\n" +
                                "\t\"E2\": \"9f260899da8e329c3a2f919f2701409f36020141950580800080009f10120110650005020000000000000000000000ff9f3704febeb6489b0268008a023030\"\n" +
                                "}");
                    }
                    // A C54 reverse sets gatewayCode to null, so the same transaction is not
                    // reversed here a second time.
                    if ("00".equals(gatewayCode) && !refunding) { // reverso por pin fallido
                        reverseTransaction(order, false);
                    }
                } else if (errorCommand.equals("Z11")) {
                    // A failed Z11 sets renew flag 2, so the next processCharge or terminal refund
                    // asks for status before charging.
                    transactionDao.updateRenewFlag(2, terminalInfo.index, terminalInfo.value);
                } else {
                    Log.i("Command", "comando invalido");
                }
                // Any error ends a running refund.
                refunding = false;
                break;
            default:
                // Status 52 starts a new key load through fetchRsaKeys.
                if (52 == statusCode) {
                    fetchRsaKeys(settings.getMerchantId());
                }
                break;
        }
    }

    /**
     * Manage the emv transaction status
     *
     * @param data     payload
     * @param authorization authorization code, empty when the charge failed
     * @param response status response
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public final void handleEmvResponse(EmvTerminalDataResponseDTO data, String authorization, GatewayResponseDTO response) {
        // Without a physical terminal, a fixed C54 message is dispatched instead, and C54 then
        // decides what to post.
        if (physicalTerminal) {
            // A successful charge passes no gateway object, so "00" is stored. A rejected one
            // stores the gateway's own code, which C54 and the error branch compare against "00".
            gatewayCode = response != null ? response.getCode() : "00";
            if (data != null) {
                if (settings.getEnvironment() == 1 || settings.getEnvironment() == 10) {
                    issuerResponse = new PaymentResult(data.getIssuerAuthData(), authorization, response);
                    // Integer.valueOf throws NumberFormatException when requiresNewKey is present
                    // but not numeric.
                    newKeyRequired = data.getRequiresNewKey() != null ? Integer.valueOf(data.getRequiresNewKey()) : 0;//2 indica que se volvera a intentar leer tarjeta
                    String requiresNewKey = data.getRequiresNewKey();
                    // Only "1" and "2" are written as the renew flag; other values leave the
                    // database unchanged.
                    if (requiresNewKey != null && ("1".equals(requiresNewKey) || "2".equals(requiresNewKey))) {
                        transactionDao.updateRenewFlag(Integer.valueOf(requiresNewKey), terminalInfo.index, terminalInfo.value);
                    }
                    String issuerScript71 = data.getIssuerScript71();
                    String issuerScript72 = data.getIssuerScript72();
                    // Either script may be missing. The ones present lose their spaces and the
                    // missing one is sent as "", and no script at all sends the result directly.
                    if (issuerScript71 != null && !issuerScript71.isEmpty() && issuerScript72 != null && !issuerScript72.isEmpty()) {
                        this.issuerScript71 = issuerScript71.replace(" ", "");
                        this.issuerScript72 = issuerScript72.replace(" ", "");
                        hasIssuerScript = true;
                    } else if (issuerScript71 != null && !issuerScript71.isEmpty()) {
                        this.issuerScript71 = issuerScript71.replace(" ", "");
                        this.issuerScript72 = "";
                        hasIssuerScript = true;
                    } else if (issuerScript72 != null && !issuerScript72.isEmpty()) {
                        this.issuerScript71 = "";
                        this.issuerScript72 = issuerScript72.replace(" ", "");
                        hasIssuerScript = true;
                    }
                    // With a script, the result waits in issuerResponse until the terminal answers
                    // C25.
                    if (hasIssuerScript) {
                        String[] scripts = new String[]{this.issuerScript71, this.issuerScript72};
                        ((TerminalController) view).sendCommand(CommandCodes.ISSUER_SCRIPT, scripts, true, connected);
                    } else {
                        ((TerminalController) view).sendResult(issuerResponse.code, issuerResponse.message, issuerResponse.response, connected);
                    }
                } else {
                    ((TerminalController) view).sendResult(data.getIssuerAuthData(), authorization, response, connected);
                }
            } else {
                // No EMV data means the terminal gets the authorization and gateway response
                // without issuer data.
                newKeyRequired = 0;
                ((TerminalController) view).sendResult(null, authorization, response, connected);
            }
        } else {
            // mock
            processJsonResponse("{\n" +
                    "\t\"codResponse\": 0,\n" +
                    "\t\"status\": \"00\",\n" +
                    "\t\"msg\": \"Message was successful\",\n" +
                    "\t\"command\": \"C54\",\n" +
                    "\t\"E2\": \"9f260899da8e329c3a2f919f2701409f36020141950580800080009f10120110650005020000000000000000000000ff9f3704febeb6489b0268008a023030\"\n" +
                    "}");
        }
    }

    /**
     * Decides whether the charge needs a signature before being sent
     *
     * @param chargesRequestDTO carga util
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public final void chargeTransaction(ChargesRequestDTO chargesRequestDTO) {

        // Signature rules: a card with PIN status "00" needs one when read mode is "90", "80" or
        // "05", or when the amount is above 400. For example, with status "00" and another read
        // mode, 400 is sent directly and 400.01 needs a signature. Any other PIN status never
        // needs one.
        boolean signatureRequired = false;

        if ("00".equals(chargesRequestDTO.getEncryptedCard().getPinStatus()) &&
                ("90".equals(chargesRequestDTO.getEncryptedCard().getReadMode()) ||
                        "80".equals(chargesRequestDTO.getEncryptedCard().getReadMode()) ||
                        chargesRequestDTO.getAmount().compareTo(new BigDecimal(400)) > 0)) {

            signatureRequired = true;
        } else if ("00".equals(chargesRequestDTO.getEncryptedCard().getPinStatus()) && "05".equals(chargesRequestDTO.getEncryptedCard().getReadMode())) {
            signatureRequired = true;
        }

        if (signatureRequired) {
            // The table is cleared first so the saved request is the only row, and callSign reads
            // it back.
            transactionDao.clearTransactions();
            transactionDao.saveTransaction(chargesRequestDTO, null);
            // The host must collect the signature and pass it to callSign, which sends the charge.
            transactionSign.postValue(true);
        } else {
            sendCharge(chargesRequestDTO);
        }

    }

    /**
     * Envia las columnas de detalle de la transaccion del ETL
     *
     * @param transactionId id de la transaccion actual
     */
    public final void sendCapacityRequest(String transactionId) {
        //recuperar tc de bd
        transactionDao.helper.openDatabase();
        // Only the first row's TC is read, and nothing is sent when it is null or empty.
        Cursor cursor = transactionDao.helper.database.query("TERMINAL_TRANSACTION", new String[]{"TC_DATA"}, null, null, null, null, null);
        String tc = null;
        if (cursor.moveToNext()) {
            tc = cursor.getString(cursor.getColumnIndex("TC_DATA"));
        }
        cursor.close();
        transactionDao.helper.dbHelper.close();

        if (tc != null && !tc.isEmpty()) {
            TerminalCapacityRequestDTO terminalCapacityRequestDTO = new TerminalCapacityRequestDTO();
            terminalCapacityRequestDTO.setTc(tc);
            terminalCapacityRequestDTO.setTransactionId(transactionId);

            TerminalRepository terminalRepository = (TerminalRepository) service;
            // MarkSentCallback receives the transaction id with the repository.
            ApiServiceFactory.createService(settings.getEnvironment())
                    .sendTerminalCapacity(settings.getAuth(), settings.getMerchantId(), terminalCapacityRequestDTO)
                    .enqueue(new MarkSentCallback(terminalRepository, transactionId));
        }
    }

    /**
     * Checks the location permissions and starts scanning for devices
     */
    @Override
    public void scanNewDevices() {
        // From API 29, scanning stops when the location helper reports no permission. On API 23 to
        // 28, coarse location is requested when it is missing and no rationale is due, but
        // discovery still starts.
        BluetoothService bluetooth = this.bluetooth;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 29) {
            if (!LocationPermissionHelper.checkLocationPermission(bluetooth.activityRef)) {
                return;
            }
        } else if (sdkVersion >= 23 && ContextCompat.checkSelfPermission(bluetooth.activityRef, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(bluetooth.activityRef, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Request code 6 comes back to the host's permission result callback.
            ActivityCompat.requestPermissions(bluetooth.activityRef, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 6);
        }
        bluetooth.startDiscovery();
    }

    /**
     * Returns the paired terminals.
     *
     * @return list of terminals
     */
    @Override
    public List<DeviceDTO> showDevices() {
        // A status JSON is built and parsed back, and only a found terminal list adds the
        // pairedlist member. Every other case yields an empty list.
        BluetoothService bluetooth = this.bluetooth;
        String pairedList;
        if (bluetooth.adapter == null) {
            JsonObject response = new JsonObject();
            response.addProperty("codResponse", -1);
            response.addProperty("status", "99");
            response.addProperty("msg", "Device doesn't support Bluetooth");
            pairedList = bluetooth.gson.toJson(response);
        } else {
            // Discovery is cancelled before listing bonded devices.
            if (bluetooth.adapter.isDiscovering()) {
                bluetooth.adapter.cancelDiscovery();
            }
            Set<BluetoothDevice> bondedDevices = bluetooth.adapter.getBondedDevices();
            if (bondedDevices.size() > 0) {
                JsonObject paired = new JsonObject();
                JsonArray array = new JsonArray();
                for (BluetoothDevice device : bondedDevices) {
                    Log.i("info", "getListPairedDevices2 Devices " + device.getName());
                    // Devices without a name, or whose name TerminalNameFilter does not accept,
                    // are left out.
                    if (device.getName() != null && TerminalNameFilter.isKnownTerminal(device.getName())) {
                        JsonObject deviceObject = new JsonObject();
                        deviceObject.addProperty("devicename", device.getName());
                        deviceObject.addProperty("deviceaddress", device.getAddress());
                        array.add(deviceObject);
                    }
                }
                if (array.size() > 0) {
                    paired.add("pairedlist", array);
                    JsonObject header = new JsonObject();
                    header.addProperty("codResponse", 0);
                    header.addProperty("status", "20");
                    header.addProperty("msg", "Message was successfull");
                    // Header fields are copied first and the list last, so the merged object has
                    // codResponse, status, msg and pairedlist.
                    JsonObject merged = new JsonObject();
                    for (Map.Entry<String, JsonElement> entry : header.entrySet()) {
                        merged.add(entry.getKey(), entry.getValue());
                    }
                    for (Map.Entry<String, JsonElement> entry : paired.entrySet()) {
                        merged.add(entry.getKey(), entry.getValue());
                    }
                    pairedList = bluetooth.gson.toJson(merged);
                } else {
                    JsonObject response = new JsonObject();
                    response.addProperty("codResponse", 0);
                    response.addProperty("status", "23");
                    response.addProperty("msg", "Not devices found");
                    pairedList = bluetooth.gson.toJson(response);
                }
            } else {
                JsonObject response = new JsonObject();
                response.addProperty("codResponse", -1);
                response.addProperty("status", "23");
                response.addProperty("msg", "Not devices found");
                pairedList = bluetooth.gson.toJson(response);
            }
        }
        JsonObject jsonObject = new Gson().fromJson(pairedList, JsonObject.class);
        // getAsJsonArray returns null when pairedlist is absent, and parseDevices turns that into
        // an empty list.
        JsonArray jsonArray = jsonObject.getAsJsonArray("pairedlist");
        List<DeviceDTO> devices = parseDevices(jsonArray);
        return devices;
    }

    /**
     * Connect to a selected device
     *
     * @param deviceAddress hex id of the selected device
     */
    @Override
    public void connectToBluetoothDevice(String deviceAddress) {
        BluetoothService bluetooth = this.bluetooth;
        // Locked on the service so that replacing the connect and connected threads cannot
        // interleave with another connect call.
        synchronized (bluetooth) {
            BluetoothDevice remoteDevice;
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address. The
                // error is sent to the handler as message 17 with its description, and no
                // connection is attempted.
                remoteDevice = bluetooth.adapter.getRemoteDevice(deviceAddress);
            } catch (Exception e) {
                Message message = bluetooth.handler.obtainMessage(17);
                Bundle bundle = new Bundle();
                bundle.putString("error_description", e.getLocalizedMessage());
                message.setData(bundle);
                bluetooth.handler.sendMessage(message);
                return;
            }
            if (!BluetoothAdapter.checkBluetoothAddress(remoteDevice.getAddress())) {
                Message message = bluetooth.handler.obtainMessage(17);
                Bundle bundle = new Bundle();
                bundle.putString("error_description", "Invalid MAC Address");
                message.setData(bundle);
                bluetooth.handler.sendMessage(message);
            } else {
                // Any running attempt and any open connection are cancelled before a new
                // ConnectThread starts, so only one connection thread exists at a time.
                if (bluetooth.state == 2) {
                    if (bluetooth.connectThread != null) {
                        bluetooth.connectThread.cancel();
                        bluetooth.connectThread = null;
                    }
                }
                if (bluetooth.connectedThread != null) {
                    bluetooth.connectedThread.cancel();
                    bluetooth.connectedThread = null;
                }
                bluetooth.connectThread = bluetooth.new ConnectThread(remoteDevice);
                bluetooth.connectThread.start();
                bluetooth.setState(2);
            }
        }
    }

    /**
     * Fetches the terminal transactions from the REST service
     */
    @Override
    public void chargeTransactions() {
        // The refund-failure output is reset to code 0 before listing, so an older failure is not
        // shown again with the new list.
        changeStateEglobalRefundLiveData();
        TerminalRepository terminalRepository = (TerminalRepository) service;
        ApiServiceFactory.createService(settings.getEnvironment())
                .getTransactions(settings.getAuth(), settings.getMerchantId())
                .enqueue(new TransactionsCallback(terminalRepository, transactionsList, sdkMessage));
    }

    /**
     * Inicia un cobro
     *
     * @param amount               monto a cobrar
     * @param order                identificador de la orden
     * @param numberOfInstallments meses sin interes
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void executeCharge(String amount, String order, Integer numberOfInstallments) {
        // Without a physical terminal, a fixed Q8 message fills terminalInfo, so processCharge
        // finds a terminal.
        if (!physicalTerminal) {
            String responseMock = "{\n" +
                    "      \"codResponse\": 0,\n" +
                    "      \"status\": \"00\",\n" +
                    "      \"msg\": \"Message was successful\",\n" +
                    "      \"command\": \"Q8\",\n" +
                    "      \"batery_check\": \"100\",\n" +
                    "      \"app_ver\": \"01.04\",\n" +
                    "      \"serial\": \"7L348900\",\n" +
                    "      \"modelo\": \"PXD180\"\n" +
                    "    }";

            processJsonResponse(responseMock);
        }
        // Amounts with up to two decimals are multiplied by 100 into cents. For example, "12"
        // becomes "1200", "12.5" becomes "1250", and "12." splits to one part and becomes "1200".
        // "12.345" is refused, and a non-numeric amount makes new BigDecimal throw
        // NumberFormatException.
        String[] split = amount.split("\\.");
        //validate if decimals are bigger than 2
        if (split.length == 1) {
            BigDecimal bdAmount = new BigDecimal(amount);
            BigDecimal amount100 = bdAmount.multiply(new BigDecimal(100));
            processCharge(String.valueOf(amount100.longValue()), order, numberOfInstallments);
        } else {
            if (split[1].length() <= 2) {
                BigDecimal bdAmount = new BigDecimal(amount);
                BigDecimal amount100 = bdAmount.multiply(new BigDecimal(100));
                processCharge(String.valueOf(amount100.longValue()), order, numberOfInstallments);
            } else {
                LocationPermissionHelper.postVoucherResponse(700, "Monto invalido, solo se permiten 1 o 2 decimales", sdkMessage);
            }
        }
    }

    /**
     * Inicia el flujo de cancelacion de la transaccion
     *
     * @param transaction payload
     */
    @Override
    public void applyTransactionRefund(TransactionResponseDTO transaction) {
        // Stored first so startCardTransaction and Z11 can restart this refund later.
        refundedTransaction = transaction;

        RefundRequestDTO refundRequest = new RefundRequestDTO(transaction.getDescription(), transaction.getOrderId(), transaction.getAmount(), transaction.getId());

        //validamo si la transaccion es eglobal
        boolean isEglobal = "bancomer".equals(transaction.getGatewayCardPresent());

        // Transactions of one card-present gateway are refunded by reading the card on the
        // terminal. Every other transaction is refunded through REST directly.
        if (isEglobal) {
            //si es eglobal , validar si hay terminal conectada y cobrar con terminal
            if (terminalInfo != null) {
                // Renew flag 2 leads to a status request instead of a card read.
                if (transactionDao.getRenewFlag(terminalInfo.index, terminalInfo.value) == 2) {
                    ((TerminalController) view).sendStatus(terminalInfo.index, connected);
                } else {
                    this.cardNumber = transaction.getCard().getCardNumber();
                    this.refundRequest = refundRequest;
                    refunding = true;
                    // The amount goes through String.valueOf so its printed digits are kept; for
                    // example, 12.5 becomes "1250" cents.
                    BigDecimal bdAmount = new BigDecimal(String.valueOf(transaction.getAmount()));
                    BigDecimal amount100 = bdAmount.multiply(new BigDecimal(100));
                    amount = String.valueOf(amount100.longValue());
                    ((TerminalController) view).sendPayment(amount, connected, false, terminalInfo.index);
                }
            } else {
                // Code 12 is posted to the refund-failure output when no terminal is connected.
                chargeRefundMapper.postVoucherResult(eglobalRefundFailed, 12, "La terminal debe estar conectada para cancelar la transacción");
            }
        } else {
            // Uses the transaction id both in the path and in the request, which sendRefund clears
            // from the payload.
            sendRefund(transaction.getId(), refundRequest);
        }

    }

    /**
     * Receives a json response from the terminal
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void processJsonResponse(String jsonResponse) {
        Logger.log("=====================================");
        Logger.log("           Respuesta Json            ");
        Logger.log("=====================================");
        Logger.log(jsonResponse);
        Log.i("ListenerResponse", jsonResponse);
        // Terminal messages and errors not raised by the PIN pad go through the same dispatch.
        handleTerminalResponse(jsonResponse);
    }

    /**
     * Receives an error not related to the PINpad
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void handleUnrelatedError(String jsonResponse) {
        Logger.log("=====================================");
        Logger.log(" Error no relacionado con la PINpad  ");
        Logger.log("=====================================");
        Logger.log(jsonResponse);
        // The error JSON goes through the same status and command dispatch as terminal messages.
        handleTerminalResponse(jsonResponse);
    }

    /**
     * Handles the bluetooth scan and connection status
     *
     * @param status response status
     */
    public void handleScanResult(String status) {
        Logger.log("=====================================");
        Log.i("TAG", status);
        Logger.log("=====================================");
        JsonObject jsonObject = new Gson().fromJson(status, JsonObject.class);
        // Statuses 1 and 4 drop the connection and terminalInfo. Status 10 publishes the scan
        // list, status 30 marks the link as connected and sends SCAN, and other statuses post
        // messages or are ignored.
        switch (jsonObject.get("status").getAsInt()) {
            case 1:
            case 4:
                LocationPermissionHelper.postVoucherResponse(700, "Terminal Desconectada", sdkMessage);
                connected = false;
                terminalInfo = null;
                break;
            case 10:
                JsonArray jsonArray = jsonObject.getAsJsonArray("scanlist");
                List<DeviceDTO> devices = parseDevices(jsonArray);
                devicesResult.postValue(devices);
                break;
            case 30:
                // The link is connected before SCAN is sent, and the terminal's reply goes through
                // handleTerminalResponse.
                connected = true;
                ((TerminalController) view).sendCommand(CommandCodes.SCAN, null, true, true);
                break;
            case 13:
                LocationPermissionHelper.postVoucherResponse(700, "No se Encontraron Dispositivos", sdkMessage);
                break;
            case 19:
                LocationPermissionHelper.postVoucherResponse(700, "Inicio de Escaneo", sdkMessage);
                break;
            default:
                break;
        }
    }


    /**
     * This method needs to be called after confirming if the charge needs a signature
     *
     * @param sign bytes obtenidos del spay
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void callSign(String sign) {
        // A null or empty signature is refused with code 700, and the stored request stays for a
        // retry.
        if (sign != null && !sign.isEmpty()) {
            // Reads the request saved by chargeTransaction, attaches the hex signature and sends
            // it. sendCharge then overwrites that row with the sent request.
            String requestCharge = transactionDao.getTransactionColumn(true);
            Gson gson = new Gson();
            ChargesRequestDTO chargesRequestDTO = gson.fromJson(requestCharge, ChargesRequestDTO.class);
            chargesRequestDTO.getEncryptedCard().setHexSign(sign);
            sendCharge(chargesRequestDTO);
        } else {
            LocationPermissionHelper.postVoucherResponse(700, "La firma no puede estar vacia", sdkMessage);
        }
    }

    /**
     * This method needs to be called in case the charge will result in a points transaction
     *
     * @param withPoints indicador para indicar si se usan puntos
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void callTransactionWithPoints(boolean withPoints) {
        // Reads the request saved by the C51 points branch. The flag is set only when points are
        // chosen, and chargeTransaction may still ask for a signature.
        String requestCharge = transactionDao.getTransactionColumn(true);
        Gson gson = new Gson();
        ChargesRequestDTO chargesRequestDTO = gson.fromJson(requestCharge, ChargesRequestDTO.class);
        if (withPoints) {
            chargesRequestDTO.setUseCardPoints(withPoints);
        }
        chargeTransaction(chargesRequestDTO);
    }

    /**
     * Sends the capacity data of the last transaction and requests its voucher by email
     */
    @Override
    public void callSendVoucherByEmail(String customerEmail) {
        // The last transaction's TC is reported before the voucher is requested, and nothing
        // happens when there is no stored id.
        String lastTransaction = transactionDao.getTransactionColumn(false);//ultima transaccion
        if (lastTransaction != null && !lastTransaction.isEmpty()) {
            sendCapacityRequest(lastTransaction);
            SendVoucherRequestDTO sendVoucherRequestDTO = new SendVoucherRequestDTO(lastTransaction, customerEmail);
            TerminalRepository terminalRepository = (TerminalRepository) service;
            ApiServiceFactory.createService(settings.getEnvironment())
                    .sendVoucher(settings.getAuth(), settings.getMerchantId(), sendVoucherRequestDTO)
                    .enqueue(new VoucherCallback(terminalRepository, sdkMessage));
        }
    }

    /**
     * Sends the capacity data of the last transaction
     */
    @Override
    public void cancelSendVoucher() {
        // Reports the last transaction's TC without a voucher; sendCapacityRequest sends nothing
        // when no TC is stored.
        String lastTransaction = transactionDao.getTransactionColumn(false);//ultima transaccion
        sendCapacityRequest(lastTransaction);
    }

    /**
     * Returns the transactions list
     *
     * @return lista de transacciones
     */
    @Override
    public MutableLiveData<List<TransactionResponseDTO>> getTransactionsList() {
        // Filled by TransactionsCallback after chargeTransactions.
        return transactionsList;
    }

    /**
     * Returns the found devices after scan command execution
     *
     * @return lista de dispositivos
     */
    @Override
    public MutableLiveData<List<DeviceDTO>> getDevicesResult() {
        // Filled by handleScanResult when a scan reports status 10.
        return devicesResult;
    }

    /**
     * Returns the flag to indicate whether a transaction need a signature to be processed
     *
     * @return flag
     */
    @Override
    public MutableLiveData<Boolean> getTransactionSign() {
        // Set to true when chargeTransaction needs a signature; the host should answer with
        // callSign.
        return transactionSign;
    }

    /**
     * Response to indicate the refunded transaction
     *
     * @return objeto de la transaccion que fue reversada
     */
    @Override
    public MutableLiveData<TransactionResponseDTO> getTransactionRefund() {
        // Receives the refunded transaction returned by the REST refund.
        return transactionRefund;
    }

    /**
     * Use points or not
     *
     * @return True if can use points
     */
    @Override
    public MutableLiveData<Boolean> getWithPoints() {
        // Set to true when the card's BIN allows points on slot 2; the host should answer with
        // callTransactionWithPoints.
        return withPoints;
    }

    /**
     * Receive back the message
     *
     * @return respuesta
     */
    @Override
    public MutableLiveData<SendVoucherResponseDTO> getSdkMessage() {
        // Carries codes and messages for most outcomes; 700 marks locally detected errors.
        return sdkMessage;
    }

    /**
     * Returns when an eGlobal transaction refund has failed
     *
     * @return response
     */
    @Override
    public MutableLiveData<SendVoucherResponseDTO> getEglobalTransactionRefundFailed() {
        // Receives code 12 when a terminal refund cannot start or the card does not match.
        return eglobalRefundFailed;
    }

    /**
     * Resets the eGlobal refund failed status
     */
    @Override
    public void changeStateEglobalRefundLiveData() {
        // Posting code 0 with an empty message resets the output.
        chargeRefundMapper.postVoucherResult(eglobalRefundFailed, 0, "");
    }

    /**
     * Obtains the connection status of the terminal
     *
     * @return el estatus de la terminal fisica
     */
    @Override
    public boolean isConnected() {
        // True after scan status 30. It becomes false on disconnect statuses 1 and 4 and on Q7,
        // and is passed to every controller command.
        return connected;
    }

    /**
     * Delegates the write into the bluetooth service
     *
     * @param data payload
     */
    @Override
    public void write(byte[] data) {
        // Writes the bytes through the current Bluetooth service.
        bluetooth.write(data);
    }
}
