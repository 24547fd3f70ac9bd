/*
 * Declares the operations a terminal integration offers: connecting to a Bluetooth device by MAC
 * address, scanning and listing devices, running charges, refunds, signatures and voucher sends,
 * and writing raw bytes. The commands return void, and the getters hand out MutableLiveData
 * holders that callers can observe. These cover device lists, transactions, refunds, the signing
 * and points flags, and voucher messages.
 */
package com.lorneno.terminallibrary;

import androidx.lifecycle.MutableLiveData;

import com.lorneno.terminallibrary.models.DeviceDTO;
import com.lorneno.terminallibrary.models.responses.SendVoucherResponseDTO;
import com.lorneno.terminallibrary.models.responses.TransactionResponseDTO;

import java.util.List;

public interface ITerminalIntegrationOpenpay {

    void connectToBluetoothDevice(String remoteDeviceMacAddress);

    void executeCharge(String amount, String reference, Integer meses);

    void changeStateEglobalRefundLiveData();

    void scanNewDevices();

    void chargeTransactions();

    void applyTransactionRefund(TransactionResponseDTO transactionResponseDTO);

    void cancelSendVoucher();

    void callSign(String base64Signature);

    void callTransactionWithPoints(boolean points);

    void callSendVoucherByEmail(String email);

    /**
     * showDevices returns a plain list directly, while getDevicesResult returns an observable
     * holder of the same element type.
     */
    List<DeviceDTO> showDevices();

    MutableLiveData<List<DeviceDTO>> getDevicesResult();

    MutableLiveData<List<TransactionResponseDTO>> getTransactionsList();

    MutableLiveData<Boolean> getTransactionSign();

    MutableLiveData<TransactionResponseDTO> getTransactionRefund();

    MutableLiveData<Boolean> getWithPoints();

    MutableLiveData<SendVoucherResponseDTO> getSdkMessage();

    MutableLiveData<SendVoucherResponseDTO> getEglobalTransactionRefundFailed();

    void write(byte[] data);

    boolean isConnected();
}
