package storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import schema.TerminalDatabaseHelper;

/**
 *
 *  Database manager in terminal
 *
 */
public class DatabaseManager {

    //Database
    public TerminalDatabaseHelper dbHelper;
    public SQLiteDatabase database;
    public static DatabaseManager instance;

    //Context
    public Context context;

    /**
     * database stays null until openDatabase is called.
     */
    public DatabaseManager(Context context){
        this.context = context;
    }

    public void openDatabase(){
        //Database: one helper and one connection serve every thread; the callers' close() must not
        // close it under another thread that is still using it.
        if (this.dbHelper == null) {
            this.dbHelper = new TerminalDatabaseHelper(this.context) {
                @Override
                public synchronized void close() {
                }
            };
        }
        // The first call creates or upgrades the schema through the helper and can throw if the
        // file cannot be opened.
        this.database = this.dbHelper.getWritableDatabase();
    }
}
