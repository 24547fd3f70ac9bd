/*
 * Runs terminal-side network and storage work. It resends a reversal until it is answered 204,
 * saves a downloaded firmware image and sends it to the terminal, and replaces the stored bines
 * table with the server's list. The callbacks in this package reach its transactionDao and the
 * listener set through setListener via these public fields. setListener must have been given a
 * TerminalController before saveFirmware or MerchantCallback use it, or the cast fails.
 */
package app.terminal;

import android.app.Activity;
import android.content.ContentValues;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.lorneno.terminallibrary.models.SettingEnvironmentDTO;
import com.lorneno.terminallibrary.models.requests.ReverseRequestDTO;
import com.lorneno.terminallibrary.models.responses.SendVoucherResponseDTO;
import com.lorneno.terminallibrary.models.responses.TransactionBinesResponseDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import api.ApiServiceFactory;
import api.TerminalApi;
import activity.ActivityHandler;
import app.contracts.ActivityHandlerContract;
import common.CommandCodes;
import app.providers.AppComponents;
import app.providers.LocationPermissionHelper;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TerminalRepository implements ActivityHandler {

    public ActivityHandlerContract listener;
    public TransactionDao transactionDao;
    public Activity activity;
    // Sends of the reversal in progress; one that is not answered 204 is sent at most three times
    public int reverseAttempts = 0;

    public TerminalRepository(Activity activity) {
        AppComponents components = AppComponents.getInstance(activity);
        this.transactionDao = components.createTransactionDao();
        this.activity = activity;
    }

    public void setListener(ActivityHandlerContract listener) {
        this.listener = listener;
    }

    /**
     * Retry by re-entry: each send increments reverseAttempts before enqueueing, and a non-204
     * answer or a failure calls this method again until the count reaches 3. For example, three
     * failures give attempts 1, 2 and 3, and the fourth call returns at once. The counter belongs
     * to the repository rather than to one reversal, so once it is at 3 later reversals return
     * immediately unless it is reset from outside this class.
     */
    public void reverseTransaction(ReverseRequestDTO reverseRequestDTO, SettingEnvironmentDTO settings, String transactionId) {
        if (reverseAttempts >= 3) {
            return;
        }
        TerminalApi service = ApiServiceFactory.createService(settings.getEnvironment());
        // transactionId fills the ptid path segment of reverseCharge.
        Call<Void> call = service.reverseCharge(settings.getAuth(), settings.getMerchantId(), transactionId, reverseRequestDTO);
        reverseAttempts = reverseAttempts + 1;
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.code() == 204) {
                    Toast.makeText(activity, "reverso exitoso", Toast.LENGTH_SHORT).show();
                } else {
                    reverseTransaction(reverseRequestDTO, settings, transactionId);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                reverseTransaction(reverseRequestDTO, settings, transactionId);
            }
        });
    }

    /**
     * body.bytes() reads the whole image into memory. The FIRMWARE command, with the file path as
     * its single parameter, is sent only after the write succeeds. try-with-resources closes the
     * stream on both paths; on an IOException the error is logged and no command is sent.
     */
    public final void saveFirmware(File file, ResponseBody body, boolean notifyOnResult) {
        try (OutputStream firmware = new FileOutputStream(file)) {
            firmware.write(body.bytes());
            ((TerminalController) listener).sendCommand(CommandCodes.FIRMWARE, new String[]{file.getPath()}, true, notifyOnResult);
        } catch (IOException e) {
            Log.e("IOException", e.getMessage(), e);
        }
    }

    public final void fetchBines(SettingEnvironmentDTO settings, boolean forceUpdate,
                                 final MutableLiveData<SendVoucherResponseDTO> liveData) {
        TerminalApi service = ApiServiceFactory.createService(settings.getEnvironment());
        Call<ArrayList<TransactionBinesResponseDTO>> call = null;
        // true selects the query variant with forceUpdate, and false selects the plain endpoint.
        if (forceUpdate) {
            call = service.getBinesForced(settings.getAuth(),
                    settings.getMerchantId(), forceUpdate);
        } else {
            call = service.getBines(settings.getAuth(),
                    settings.getMerchantId());
        }
        call.enqueue(new Callback<ArrayList<TransactionBinesResponseDTO>>() {
            @Override
            public void onResponse(Call<ArrayList<TransactionBinesResponseDTO>> call, Response<ArrayList<TransactionBinesResponseDTO>> response) {
                if (response.body() != null && response.isSuccessful()) {
                    ArrayList<TransactionBinesResponseDTO> listBines = response.body();
                    // Replace the stored bines with the received list
                    transactionDao.helper.openDatabase();
                    // Deleting with a null where clause removes every row, and VACUUM then
                    // compacts the database file. An empty list therefore leaves the table empty.
                    transactionDao.helper.database.delete("TERMINAL_BINES", null, null);
                    transactionDao.helper.database.execSQL("VACUUM");
                    transactionDao.helper.dbHelper.close();
                    // The database is opened before and closed after each single insert.
                    for (TransactionBinesResponseDTO bin : listBines) {
                        transactionDao.helper.openDatabase();
                        Log.i("SaveBines", "Saving Bines : ");
                        ContentValues values = new ContentValues();
                        values.put("ID_BIN", bin.getIdBin());
                        values.put("BIN", bin.getBin());
                        values.put("BANK_CODE", bin.getBankCode());
                        values.put("BANK", bin.getBank());
                        values.put("BRAND", bin.getBrand());
                        values.put("TYPE", bin.getType());
                        values.put("CATEGORY", bin.getCategory());
                        values.put("POINTS_TYPE", bin.getPointsType());
                        values.put("IS_BBVA_WALET", bin.isBbvaWallet());
                        transactionDao.helper.database.insert("TERMINAL_BINES", null, values);
                        transactionDao.helper.dbHelper.close();
                    }
                } else {
                    // An empty or unsuccessful response leaves the stored bines unchanged and only
                    // posts code 700.
                    LocationPermissionHelper.postVoucherResponse(700, "El servicio para obtener datos no esta disponible, Intente de nuevo", liveData);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<TransactionBinesResponseDTO>> call, Throwable t) {
                LocationPermissionHelper.postVoucherResponse(700, "Fallo la conexion , intente de nuevo mas tarde", liveData);
                call.cancel();
            }
        });
    }
}
