/*
 * Prepares refund requests from a captured card read and wraps voucher outcomes for LiveData
 * observers. copyCardData fills the refund only when the read matches the refund's card number on
 * the first six digits, the last four digits and the read mode. It then converts the read with
 * TerminalChargeMapper and copies that result's tokens and encrypted card fields.
 * postVoucherResult posts a code and message as a SendVoucherResponseDTO.
 */
package app.terminal;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.lifecycle.MutableLiveData;

import com.lorneno.terminallibrary.models.requests.ChargesRequestDTO;
import com.lorneno.terminallibrary.models.requests.EncryptedCardDTO;
import com.lorneno.terminallibrary.models.requests.RefundRequestDTO;
import com.lorneno.terminallibrary.models.requests.TerminalRequestDTO;
import com.lorneno.terminallibrary.models.responses.SendVoucherResponseDTO;

import app.providers.AppComponents;
import mapping.TerminalChargeMapper;

public class ChargeRefundMapper {

    public TransactionDao transactionDao;

    public ChargeRefundMapper(Activity activity) {
        AppComponents components = AppComponents.getInstance(activity);
        this.transactionDao = components.createTransactionDao();
    }

    /**
     * Returns true only after copying. On a mismatch, refundRequest is left untouched and false is
     * returned. cardNumber, the read's bin and its pan need at least six, six and four characters,
     * or substring throws. For example, cardNumber 4111111111111111 gives bin 411111 and last four
     * 1111.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public boolean copyCardData(TerminalRequestDTO terminalRequestDTO, String cardNumber, RefundRequestDTO refundRequest, String readMode) {
        boolean copyData = false;
        String binRefund = cardNumber.substring(0, 6);
        String panRefund = cardNumber.substring(cardNumber.length() - 4);

        if (terminalRequestDTO.getCardbin().substring(0, 6).equals(binRefund)
                && terminalRequestDTO.getPan().substring(terminalRequestDTO.getPan().length() - 4).equals(panRefund)
                && terminalRequestDTO.getReadMode().equals(readMode)) {
            TerminalChargeMapper mapper = new TerminalChargeMapper();
            ChargesRequestDTO chargesRequestDTO = mapper.apply(terminalRequestDTO);

            // Tokens are taken from the mapped charge request, not directly from
            // terminalRequestDTO.
            refundRequest.setTokenEs(chargesRequestDTO.getEncryptedCard().getTokenES());
            refundRequest.setTokenEy(chargesRequestDTO.getEncryptedCard().getTokenEY());
            refundRequest.setTokenEz(chargesRequestDTO.getEncryptedCard().getTokenEZ());

            // A new EncryptedCardDTO replaces any card already on the refund, so only the fields
            // set below are carried over.
            refundRequest.setEncryptedCard(new EncryptedCardDTO());

            refundRequest.getEncryptedCard().setEmvTags(chargesRequestDTO.getEncryptedCard().getEmvTags());
            refundRequest.getEncryptedCard().setReadMode(chargesRequestDTO.getEncryptedCard().getReadMode());
            refundRequest.getEncryptedCard().setPinStatus(chargesRequestDTO.getEncryptedCard().getPinStatus());
            refundRequest.getEncryptedCard().setVersion(chargesRequestDTO.getEncryptedCard().getVersion());
            refundRequest.getEncryptedCard().setModel(chargesRequestDTO.getEncryptedCard().getModel());
            refundRequest.getEncryptedCard().setVersionName(chargesRequestDTO.getEncryptedCard().getVersionName());
            refundRequest.getEncryptedCard().setLongitude(chargesRequestDTO.getEncryptedCard().getLongitude());
            refundRequest.getEncryptedCard().setLatitude(chargesRequestDTO.getEncryptedCard().getLatitude());
            // Serial is taken from the raw read rather than from the mapped charge.
            refundRequest.getEncryptedCard().setSerial(terminalRequestDTO.getSerial());

            // TokenCZ is copied only when the mapped read mode is 07; other modes leave it unset
            // on the refund.
            if (chargesRequestDTO.getEncryptedCard().getReadMode().equals("07")) {
                refundRequest.setTokenCz(chargesRequestDTO.getEncryptedCard().getTokenCZ());
            }
            copyData = true;
        }
        return copyData;
    }

    /**
     * postValue may be called from a background thread; observers see only the latest value posted
     * before delivery.
     */
    public void postVoucherResult(MutableLiveData<SendVoucherResponseDTO> liveData, int code, String message) {
        SendVoucherResponseDTO result = new SendVoucherResponseDTO();
        result.setCode(code);
        result.setMessage(message);
        liveData.postValue(result);
    }
}
