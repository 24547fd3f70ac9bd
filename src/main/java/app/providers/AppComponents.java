/*
 * Builds the program's terminal, storage and database objects around the Activity last given to
 * getInstance, which must be called first because the other methods read that static field. Each
 * create method returns a new object per call, while getDatabaseManager keeps one shared
 * DatabaseManager.
 */
package app.providers;

import android.app.Activity;

import activity.ActivityHandler;
import app.contracts.ActivityHandlerContract;
import storage.DatabaseManager;
import app.terminal.ChargeRefundMapper;
import app.terminal.TerminalController;
import app.terminal.TerminalRepository;
import app.terminal.TransactionDao;
import app.terminal2.TerminalRequestBuilder;

public class AppComponents {

    public static AppComponents instance;
    public static Activity activity;

    public static AppComponents getInstance(Activity activity){

        // Replaced on every call, not only the first, so objects built afterwards use the newest
        // Activity.
        AppComponents.activity = activity;

        if (instance == null) {
            synchronized (AppComponents.class) {
                instance = new AppComponents();
            }
        }
        return instance;
    }

    public DatabaseManager getDatabaseManager() {

        Activity activity = AppComponents.activity;
        // Made once with the Activity stored at that moment; later calls return it unchanged even
        // after getInstance stores another Activity.
        if (DatabaseManager.instance == null) {
            DatabaseManager.instance = new DatabaseManager(activity);
        }
        return DatabaseManager.instance;
    }

    public TerminalRequestBuilder createRequestBuilder(){
        return new TerminalRequestBuilder();
    }

    public TransactionDao createTransactionDao() {

        return new TransactionDao(activity);
    }

    public ChargeRefundMapper createChargeRefundMapper() {

        return new ChargeRefundMapper(activity);
    }

    public ActivityHandlerContract createTerminalController() {

        return new TerminalController(activity);
    }

    public ActivityHandler createTerminalRepository() {

        return new TerminalRepository(activity);
    }
}
