/*
 * Retrofit callback for a voucher send with no body. Whichever way the call ends, it posts code
 * 700 to messageData, with the success text only for status 200.
 */
package app.terminal;

import androidx.lifecycle.MutableLiveData;

import app.providers.LocationPermissionHelper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoucherCallback implements Callback<Void> {
    public final MutableLiveData messageData;

    public VoucherCallback(TerminalRepository terminalRepository, MutableLiveData messageData){
        this.messageData= messageData;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        // Only the status is checked; any non-200 code, including other 2xx codes, posts the
        // unavailable-service text.
        if (response.code() == 200) {
            LocationPermissionHelper.postVoucherResponse(700, "El voucher fue enviado con exito ",messageData);
        } else {
            String errorMessage = "El servicio para obtener datos no esta disponible, Intente de nuevo";
            LocationPermissionHelper.postVoucherResponse(700, errorMessage,messageData);
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        // Unlike the response path, a failure also cancels the call before posting.
        call.cancel();
        LocationPermissionHelper.postVoucherResponse(700, "Rest service failed : ",messageData);
    }
}
