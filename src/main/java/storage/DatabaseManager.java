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
        //Database
        this.dbHelper = new TerminalDatabaseHelper(this.context);
        // The first call creates or upgrades the schema through the helper and can throw if the
        // file cannot be opened.
        this.database = this.dbHelper.getWritableDatabase();
    }
}
