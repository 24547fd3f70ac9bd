package app.terminal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarkSentCallback implements Callback<Void> {

    public final TerminalRepository repository;

    public MarkSentCallback(TerminalRepository terminalRepository){
        repository=terminalRepository;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        // Only a 200 marks rows. Failures leave TC_DATA_SENT at 0, so isTcDataSent keeps returning
        // false.
        if (response.code() == 200) {
            // marks the stored transactions as sent
            TransactionDao transactionDao = repository.database;
            transactionDao.helper.openDatabase();
            ContentValues values = new ContentValues();
            values.put("TC_DATA_SENT", 1);
            // The null where clause sets the flag on every row of TERMINAL_TRANSACTION.
            transactionDao.helper.database.update("TERMINAL_TRANSACTION", values, null, null);
            ((SQLiteOpenHelper) transactionDao.helper.dbHelper).close();
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        call.cancel();
    }
}
