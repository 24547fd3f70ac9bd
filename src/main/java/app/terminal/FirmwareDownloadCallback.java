/*
 * Receives the firmware download response and passes its body, together with a new temp file, to
 * TerminalRepository.saveFirmware. That method writes the image and then sends the file path to
 * the terminal as a FIRMWARE command. A connection failure posts code 700 with a retry message to
 * liveData.
 */
package app.terminal;

import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;

import app.providers.LocationPermissionHelper;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirmwareDownloadCallback implements Callback<ResponseBody> {

    public final TerminalRepository repository;
    public final boolean notifyOnResult;
    public final MutableLiveData liveData;

    public FirmwareDownloadCallback(TerminalRepository repository, boolean notifyOnResult, MutableLiveData liveData) {
        this.repository = repository;
        this.notifyOnResult = notifyOnResult;
        this.liveData = liveData;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        ResponseBody body = response.body();
        try {
            // The temp file gets prefix PXD180, suffix .VFI and a generated middle part.
            // notifyOnResult is forwarded as the notify flag of the command that saveFirmware
            // sends.
            repository.saveFirmware(File.createTempFile("PXD180", ".VFI"), body, notifyOnResult);
        } catch (IOException e) {
            // A failure to create the temp file is only logged; nothing is posted to liveData.
            Log.e("Exception", e.getMessage(), e);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        LocationPermissionHelper.postVoucherResponse(700, "Fallo la conexion , intente de nuevo mas tarde", liveData);
        call.cancel();
    }
}
