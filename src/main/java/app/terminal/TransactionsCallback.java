/*
 * Retrofit callback for a transaction list request. A 200 response posts the body to
 * transactionsData. Any other status, or a network failure, posts code 700 with a message to
 * messageData through LocationPermissionHelper.postVoucherResponse.
 */
package app.terminal;

import androidx.lifecycle.MutableLiveData;

import com.lorneno.terminallibrary.models.responses.TransactionResponseDTO;

import java.util.ArrayList;

import app.providers.LocationPermissionHelper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransactionsCallback implements Callback<ArrayList<TransactionResponseDTO>> {

    public final MutableLiveData transactionsData;
    public final MutableLiveData messageData;

    public TransactionsCallback(TerminalRepository terminalRepository, MutableLiveData transactionsData, MutableLiveData messageData){
        this.transactionsData= transactionsData;
        this.messageData= messageData;
    }

    @Override
    public void onResponse(Call<ArrayList<TransactionResponseDTO>> call, Response<ArrayList<TransactionResponseDTO>> response) {
        // Both checks must hold, so only exactly 200 counts; a 201 or 204, though successful, goes
        // to the error message.
        if (response.isSuccessful() && response.code() == 200) {
            transactionsData.postValue(response.body());
        } else {
            String errorMessage = "El servicio para obtener datos no esta disponible, Intente de nuevo";
            LocationPermissionHelper.postVoucherResponse(700, errorMessage,messageData);
        }
    }

    @Override
    public void onFailure(Call<ArrayList<TransactionResponseDTO>>  call, Throwable t) {
        // The throwable's text is not appended, so observers get only this fixed message.
        LocationPermissionHelper.postVoucherResponse(700, "Rest service failed : ",messageData);
        call.cancel();
    }
}
