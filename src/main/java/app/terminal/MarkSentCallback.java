package app.terminal;

import android.content.ContentValues;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarkSentCallback implements Callback<Void> {

    public final TerminalRepository repository;
    public final String transactionId;

    public MarkSentCallback(TerminalRepository terminalRepository, String transactionId){
        repository=terminalRepository;
        this.transactionId=transactionId;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        // Only a 200 marks the row. Failures leave TC_DATA_SENT at 0, so isTcDataSent keeps returning
        // false.
        if (response.code() == 200) {
            // marks the transaction whose capacity data was sent
            TransactionDao transactionDao = repository.transactionDao;
            transactionDao.helper.openDatabase();
            ContentValues values = new ContentValues();
            values.put("TC_DATA_SENT", 1);
            // Rows stored while the request was in flight keep their flag.
            transactionDao.helper.database.update("TERMINAL_TRANSACTION", values, "ID_TRANSACTION=?", new String[]{transactionId});
            transactionDao.helper.dbHelper.close();
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        call.cancel();
    }
}
