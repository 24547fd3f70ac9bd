package app.terminal;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.lorneno.terminallibrary.models.requests.ChargesRequestDTO;

import app.providers.AppComponents;
import storage.DatabaseManager;

/**
 *   Persistence of the transactions, merchant keys and terminals
 */
public class TransactionDao {

    /**
     * Database manager instance
     */
    public DatabaseManager helper;

    /**
     * Each method opens the database through helper.openDatabase, and most close the open helper
     * before returning.
     */
    public TransactionDao(Activity activityContext) {
        AppComponents component = AppComponents.getInstance(activityContext);
        helper = component.getDatabaseManager();
    }


    /**
     * @param request               charge request stored as json
     * @param id                    id transaction
     */
    public void saveTransaction(ChargesRequestDTO request, String id) {
        // The request is stored as Gson JSON with TC_DATA_SENT 0. MarkSentCallback later sets it
        // to 1.
        helper.openDatabase();
        Gson gson = new Gson();
        String data = gson.toJson(request);
        int tcDataSend = 0;
        Log.i("IdTRansaction", "Valor de la transaccion a guardar : " + id);
        ContentValues values = new ContentValues();
        values.put("ID_TRANSACTION", id);
        values.put("TRANSACTION_DATA", data);
        values.put("TC_DATA_SENT", tcDataSend);
        helper.database.insert("TERMINAL_TRANSACTION", null, values);
        helper.dbHelper.close();
    }

    /**
     * This method works as a local storaged manager
     *
     * @param recoverData true to get the transaction data, false to get the id transaction
     * @return the value of the first stored transaction, or null when there is none
     */
    public String getTransactionColumn(boolean recoverData) {
        helper.openDatabase();
        String dataResponse = null;
        String column = recoverData ? "TRANSACTION_DATA" : "ID_TRANSACTION";
        Log.i("Column","Columna que se obtendra en el query : "+column);
        // No filter and no ordering, so "first" is whatever row SQLite returns first. Only one
        // column is selected, so the index of the other is -1; only the index matching recoverData
        // is read.
        Cursor cursor = helper.database.query("TERMINAL_TRANSACTION", new String[]{column}, null, null, null, null, null);
        if (cursor.moveToNext()) {
            int dataIndex = cursor.getColumnIndex("TRANSACTION_DATA");
            int idTranIndex = cursor.getColumnIndex("ID_TRANSACTION");
            if(recoverData)
                dataResponse =  cursor.getString(dataIndex);
            else
                dataResponse =  cursor.getString(idTranIndex);
        }
        cursor.close();
        return dataResponse;
    }

    /**
     * Renew flag stored for the slot key of the terminal
     *
     * @param slotKey        slot to be searched
     * @param terminalSerial terminal serial id
     * @return flag value
     */
    public int getRenewFlag(int slotKey, String terminalSerial) {
        // getTerminalId closes the helper, so the database is opened again after it. An unknown
        // serial gives 0, which matches only rows whose TERMINAL_ID is 0.
        int terminalId = getTerminalId(terminalSerial);
        helper.openDatabase();
        Cursor cursor = helper.database.query("MERCHANT_KEYS", new String[]{"RENEW_FLAG"}, "SLOT_KEY=? and TERMINAL_ID=?",
                new String[]{String.valueOf(slotKey), String.valueOf(terminalId)}, null, null, null);
        // Returns 0 when no row matches.
        int flag = 0;
        if (cursor.moveToNext()) {
            int index = cursor.getColumnIndex("RENEW_FLAG");
            flag = cursor.getInt(index);
        }
        cursor.close();
        helper.dbHelper.close();
        return flag;
    }
    /**
     * This method works as a local storaged manager
     *
     * @return true when the first stored transaction is marked as sent
     */
    public boolean isTcDataSent() {
        helper.openDatabase();
        boolean isSend = false;
        Cursor cursor = helper.database.query("TERMINAL_TRANSACTION", new String[]{"TC_DATA_SENT"}, null, null, null, null, null);
        // Only the first row is checked. An empty table returns false.
        while (cursor.moveToNext()) {
            Integer tcDataSent = cursor.getInt(cursor.getColumnIndex("TC_DATA_SENT"));
            isSend = tcDataSent == 1;
            break;
        }
        cursor.close();
        helper.dbHelper.close();
        return isSend;
    }

    /**
     * Retrieving keys
     *
     * @param keySlot        slot to be searched
     * @return key name
     */
    public String getKeyName(int keySlot) {
        helper.openDatabase();
        String keyname = null;
        // Reads MERCHANT_DATA, not MERCHANT_KEYS, and ignores the terminal. Returns null when the
        // slot has no row, and sendPayment and sendStatus then pass that null as the key name.
        Cursor cursor = helper.database.query("MERCHANT_DATA", new String[]{"KEY_NAME"}, "SLOT_KEY=?",
                new String[]{String.valueOf(keySlot)}, null, null, null);
        while (cursor.moveToNext()) {
            int index = cursor.getColumnIndex("KEY_NAME");
            keyname= cursor.getString(index);
            break;
        }
        cursor.close();
        helper.dbHelper.close();
        return keyname;
    }

    public void clearTransactions(){
        helper.openDatabase();
        // Deletes every stored transaction, whether sent or not.
        helper.database.delete("TERMINAL_TRANSACTION", null, null);
        helper.dbHelper.close();
    }

    /**
     * Updates the renew flag stored for the slot key of the terminal
     *
     * @param flag               flag value
     * @param slotKey            slot to be searched
     * @param terminalSerial     terminal serial id
     */
    public void updateRenewFlag(int flag, int slotKey, String terminalSerial) {
        // Opened again after getTerminalId for the same reason as in getRenewFlag. Updating with
        // no matching row changes nothing and reports nothing.
        int terminalId = getTerminalId(terminalSerial);
        helper.openDatabase();
        ContentValues values = new ContentValues();
        String[] args = new String[]{String.valueOf(slotKey), String.valueOf(terminalId)};
        values.put("RENEW_FLAG", flag);
        helper.database.update("MERCHANT_KEYS", values, "SLOT_KEY=? and TERMINAL_ID=?", args);
        helper.dbHelper.close();
    }

    /**
     * Setting for key injected 
     *
     * @param injectedValue key injected value
     * @param slotKey       slot to te updated
     * @param terminalSerial  terminal serial id
     */
    public void updateKeyInjected(int slotKey, String terminalSerial, int injectedValue) {
        // Same reopen order as updateRenewFlag. Only KEY_INJECTED of the matching slot and
        // terminal changes.
        int terminalId = getTerminalId(terminalSerial);
        helper.openDatabase();
        String[] args = new String[]{String.valueOf(slotKey), String.valueOf(terminalId)};
        ContentValues values = new ContentValues();
        values.put("KEY_INJECTED", injectedValue);
        helper.database.update("MERCHANT_KEYS", values, "SLOT_KEY=? and TERMINAL_ID=?", args);
        helper.dbHelper.close();
    }

    /**
     * Returns 0 when the serial is not found. Only the first matching row is used.
     */
    public final Integer getTerminalId(String serial) {
        helper.openDatabase();
        Cursor cursor = helper.database.query("TERMINAL", new String[]{"TERMINAL_ID", "SERIAL_ID"}, "SERIAL_ID=?",
                new String[]{serial}, null, null, null);
        int tId = 0;
        if (cursor.moveToNext()) {
            int index = cursor.getColumnIndex("TERMINAL_ID");
            tId = cursor.getInt(index);
        }
        cursor.close();
        helper.dbHelper.close();
        return tId;
    }
}
