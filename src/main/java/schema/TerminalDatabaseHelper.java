/*
 * Defines the terminal's local SQLite schema of five tables for transactions, card BINs, merchant
 * data, merchant keys and terminals. SQLiteOpenHelper calls onCreate when the database file is
 * first made, and onUpgrade when the stored version is lower than DATABASE_VERSION. onUpgrade here
 * drops every table and builds them again, discarding all stored rows.
 */
package schema;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TerminalDatabaseHelper extends SQLiteOpenHelper {

    //DATABASE BASIC INFO
    private static final int DATABASE_VERSION = 1;
    /**
     * Name and version are handed to SQLiteOpenHelper in the constructor; raising the version is
     * what triggers onUpgrade on an existing database.
     */
    private static final String DATABASE_NAME = "TerminalLibrary.db";

    //TABLE
    private static final String TERMINAL_TRANSACTION_TABLE = "CREATE TABLE TERMINAL_TRANSACTION (" +
            "_id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL," +
            "TRANSACTION_DATA TEXT NOT NULL," +
            "ID_TRANSACTION VARCHAR(150) NULL," +
            "TC_DATA VARCHAR(250) NULL," +
            "TC_DATA_SENT INTEGER NOT NULL)";

    //Bins Table
    private static final String TERMINAL_BINS_TABLE = "CREATE TABLE TERMINAL_BINES (" +
            "_id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL," +
            "ID_BIN INTEGER NOT NULL," +
            "BIN VARCHAR(6) NOT NULL," +
            "BANK_CODE VARCHAR(45) NOT NULL," +
            "BANK VARCHAR(256) NULL," +
            "BRAND VARCHAR(100) NOT NULL," +
            "TYPE VARCHAR(10) NULL," +
            "CATEGORY VARCHAR(45) NULL," +
            "POINTS_TYPE VARCHAR(15) NOT NULL," +
            "IS_BBVA_WALET INTEGER(4) NOT NULL)";

    private static final String MERCHANT_TABLE = "CREATE TABLE MERCHANT_DATA ("+
            "_id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL," +
            "SLOT_KEY INTEGER NOT NULL," +
            "MERCHANT_NAME VARCHAR(255) NOT NULL," +
            "KEY_NAME VARCHAR(150) NOT NULL)";

    /**
     * SQLite checks the foreign key to TERMINAL only when foreign-key enforcement is switched on
     * for the connection.
     */
    private static final String COMMERCE_KEY_TABLE = "CREATE TABLE MERCHANT_KEYS ("+
            "_id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL," +
            "SLOT_KEY INTEGER  NULL," +
            " KEY_INJECTED INTEGER NOT NULL," +
            "RENEW_FLAG INTEGER NOT NULL," +
            "TERMINAL_ID INTEGER NOT NULL," +
            " FOREIGN KEY (TERMINAL_ID) REFERENCES TERMINAL(TERMINAL_ID))";

    /**
     * The unique constraint on SERIAL_ID makes a second insert of the same serial fail.
     */
    private static final String TERMINAL_TABLE = "CREATE TABLE TERMINAL ("+
            "TERMINAL_ID INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL," +
            "SERIAL_ID VARCHAR(15) NOT NULL," +
            " CONSTRAINT name_unique UNIQUE (SERIAL_ID))";

    public TerminalDatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MERCHANT_TABLE);
        db.execSQL(TERMINAL_TRANSACTION_TABLE);
        db.execSQL(TERMINAL_TABLE);
        db.execSQL(COMMERCE_KEY_TABLE);
        db.execSQL(TERMINAL_BINS_TABLE);
    }

    /**
     * Every upgrade empties all five tables whatever oldVersion and newVersion are, then onCreate
     * rebuilds them with the current definitions.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Log.i("Upgrade", "On Upgrade : ");
        db.execSQL("DROP TABLE IF EXISTS MERCHANT_DATA");
        db.execSQL("DROP TABLE IF EXISTS TERMINAL_TRANSACTION");
        db.execSQL("DROP TABLE IF EXISTS TERMINAL");
        db.execSQL("DROP TABLE IF EXISTS MERCHANT_KEYS");
        db.execSQL("DROP TABLE IF EXISTS TERMINAL_BINES");
        onCreate(db);
    }
}
