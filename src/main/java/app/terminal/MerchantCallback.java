/*
 * Processes the merchant registration response. It adds a MERCHANT_DATA row for the returned slot
 * and merchant name, and a MERCHANT_KEYS row linking the slot to the terminal, each only when no
 * matching row exists. For a physical terminal it may start a firmware download and it sends the
 * merchant name to the terminal. Finally it refreshes bines: unforced when the server flags an
 * update, forced when the request reported zero bines. An empty or unsuccessful response and
 * connection failures post code 700 to liveData.
 */
package app.terminal;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.lifecycle.MutableLiveData;

import com.lorneno.terminallibrary.models.SettingEnvironmentDTO;
import com.lorneno.terminallibrary.models.requests.MerchantRequestDTO;
import com.lorneno.terminallibrary.models.responses.MerchantResponseDTO;
import com.lorneno.terminallibrary.models.responses.SlotResponseDTO;

import api.ApiServiceFactory;
import common.CommandCodes;
import app.providers.LocationPermissionHelper;
import cardinfo.CardData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MerchantCallback implements Callback<MerchantResponseDTO> {

    public final boolean showResult;
    public final SettingEnvironmentDTO settings;
    /**
     * Its index is overwritten with the returned slot number.
     */
    public final CardData terminal;
    public final MutableLiveData liveData;
    /**
     * Only its bines count is read, to decide whether a forced bines fetch is needed.
     */
    public final MerchantRequestDTO request;
    public final TerminalRepository repository;

    public MerchantCallback(TerminalRepository repository, boolean showResult, SettingEnvironmentDTO settings, CardData terminal, MutableLiveData liveData, MerchantRequestDTO request) {
        this.repository = repository;
        this.showResult = showResult;
        this.settings = settings;
        this.terminal = terminal;
        this.liveData = liveData;
        this.request = request;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onResponse(Call<MerchantResponseDTO> call, Response<MerchantResponseDTO> response) {
        if (response.body() != null && response.isSuccessful()) {
            MerchantResponseDTO merchant = response.body();
            TransactionDao dao = repository.transactionDao;
            SlotResponseDTO slots = merchant.getSlots();
            String merchantName = merchant.getMerchantName();
            // Integer.valueOf throws NumberFormatException on a non-numeric slot key; for example,
            // "3" gives index 3.
            terminal.index = Integer.valueOf(slots.getSlotKey());

            // Register the merchant for this slot if it is not stored yet
            String keyName = slots.getKeyName();
            String slotKey = slots.getSlotKey();
            int slot = Integer.parseInt(slotKey);
            // The count check before the insert keeps one MERCHANT_DATA row per slot and merchant
            // name, so a repeated response with the same pair inserts nothing.
            dao.helper.openDatabase();
            Cursor merchantCursor = dao.helper.database.rawQuery("select count(*) from  MERCHANT_DATA where SLOT_KEY =? and MERCHANT_NAME=?",
                    new String[]{String.valueOf(slot), String.valueOf(merchantName)});
            int merchantCount = 0;
            if (merchantCursor.moveToNext()) {
                merchantCount = merchantCursor.getInt(0);
            }
            merchantCursor.close();
            if (merchantCount == 0) {
                dao.helper.openDatabase();
                ContentValues values = new ContentValues();
                values.put("SLOT_KEY", Integer.valueOf(slotKey));
                values.put("MERCHANT_NAME", merchantName);
                values.put("KEY_NAME", keyName);
                Log.i("Insert", "Antes de realizar el insert");
                dao.helper.database.insert("MERCHANT_DATA", null, values);
                dao.helper.dbHelper.close();
            }

            // Register the slot for the terminal if it is not stored yet
            String keySlotKey = slots.getSlotKey();
            // The terminal id is resolved from terminal.value through the DAO before the
            // MERCHANT_KEYS count, so the check matches on slot and terminal id.
            int terminalId = dao.getTerminalId(terminal.value);
            int keySlot = Integer.parseInt(keySlotKey);
            dao.helper.openDatabase();
            Cursor keysCursor = dao.helper.database.rawQuery("select count(*) from  MERCHANT_KEYS where SLOT_KEY =? and TERMINAL_ID=?",
                    new String[]{String.valueOf(keySlot), String.valueOf(terminalId)});
            int keysCount = 0;
            if (keysCursor.moveToNext()) {
                keysCount = keysCursor.getInt(0);
            }
            keysCursor.close();
            // A new slot row starts with KEY_INJECTED 0 and RENEW_FLAG 0. TerminalKeysCallback
            // calls updateRenewFlag with 2 when the key request fails.
            if (keysCount == 0) {
                Integer slotValue = Integer.valueOf(keySlotKey);
                dao.helper.openDatabase();
                Log.i("SaveTerminal", "Saving Slot : " + slotValue + " in the terminal :" + terminalId);
                ContentValues values = new ContentValues();
                values.put("KEY_INJECTED", 0);
                values.put("RENEW_FLAG", 0);
                values.put("SLOT_KEY", slotValue);
                values.put("TERMINAL_ID", terminalId);
                dao.helper.database.insert("MERCHANT_KEYS", null, values);
                dao.helper.dbHelper.close();
            }

            // The download starts only if the server asks for a version update and the settings
            // mark a physical terminal. It runs asynchronously, so it can overlap with the command
            // sent below.
            if (merchant.isUpdateVersion() && settings.isPhysicalTerminal()) {
                ApiServiceFactory.createService(settings.getEnvironment())
                        .downloadFirmware(settings.getAuth(), settings.getMerchantId())
                        .enqueue(new FirmwareDownloadCallback(repository, showResult, liveData));
            }
            // repository.listener must be a TerminalController here, or the cast throws
            // ClassCastException.
            if (settings.isPhysicalTerminal()) {
                String name = merchant.getMerchantName();
                ((TerminalController) repository.listener).sendCommand(CommandCodes.MERCHANT_NAME, new String[]{name}, true, showResult);
            }

            MerchantResponseDTO body = response.body();
            // Worked cases: isUpdateBines true fetches unforced whatever the count; false with
            // count 0 forces a fetch; false with count 5 fetches nothing.
            int binesCount = request.getCountBines();
            if (body.isUpdateBines()) {
                repository.fetchBines(settings, false, liveData);
            } else if (!body.isUpdateBines() && binesCount == 0) {
                repository.fetchBines(settings, true, liveData);
            }
        } else {
            LocationPermissionHelper.postVoucherResponse(700, "El servicio para obtener datos no esta disponible, Intente de nuevo", liveData);
        }
    }

    @Override
    public void onFailure(Call<MerchantResponseDTO> call, Throwable t) {
        LocationPermissionHelper.postVoucherResponse(700, "Fallo la conexion , intente de nuevo mas tarde", liveData);
        call.cancel();
    }
}
