/*
 * Turns the terminal keys response into an INJECT_KEY command, sent through the repository's
 * TerminalController listener with terminal.index as the key slot. When the response is
 * unsuccessful or empty, or the call fails, it posts code 700 to liveData. In those cases it also
 * calls updateRenewFlag with 2 for that slot and terminal value.
 */
package app.terminal;

import androidx.lifecycle.MutableLiveData;

import com.lorneno.terminallibrary.models.responses.TerminalKeysResponseDTO;

import common.CommandCodes;
import app.providers.LocationPermissionHelper;
import cardinfo.CardData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TerminalKeysCallback implements Callback<TerminalKeysResponseDTO> {

    public final CardData terminal;
    public final boolean notify;
    public final MutableLiveData liveData;
    public final TerminalRepository repository;

    public TerminalKeysCallback(TerminalRepository repository, CardData terminal,
                                boolean notify, MutableLiveData liveData) {
        this.repository = repository;
        this.terminal = terminal;
        this.notify = notify;
        this.liveData = liveData;
    }

    @Override
    public void onResponse(Call<TerminalKeysResponseDTO> call, Response<TerminalKeysResponseDTO> response) {
        if (response.isSuccessful() && response.body() != null) {
            TerminalKeysResponseDTO keys = response.body();
            int slot = terminal.index;
            TerminalController handler = (TerminalController) repository.listener;
            // Key injection command built from the received key data
            String command = "! EX00068 " + keys.getNewKey() + keys.getKsn() + keys.getCheckValue() + "00" + keys.getCrc32();
            // Fields are joined without separators after the fixed prefix. Both parameters are
            // uppercased, so the casing of the response fields does not change the command.
            String[] params = new String[2];
            // The slot is the index stored on this CardData, formatted by the controller's
            // slotFormatter.
            params[0] = handler.slotFormatter.format(slot).toUpperCase();
            params[1] = command.toUpperCase();
            handler.sendCommand(CommandCodes.INJECT_KEY, params, true, notify);
        } else {
            LocationPermissionHelper.postVoucherResponse(700, "El servicio para obtener datos no esta disponible, Intente de nuevo", liveData);
            // Records value 2 through updateRenewFlag for this slot and terminal when the keys
            // cannot be obtained.
            repository.transactionDao.updateRenewFlag(2, terminal.index, terminal.value);
        }
    }

    @Override
    public void onFailure(Call<TerminalKeysResponseDTO> call, Throwable t) {
        LocationPermissionHelper.postVoucherResponse(700, "Fallo la conexion , intente de nuevo mas tarde", liveData);
        repository.transactionDao.updateRenewFlag(2, terminal.index, terminal.value);
        call.cancel();
    }
}
