package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.lorneno.terminallibrary.TerminalIntegrationOpenpay;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import api.ApiServiceFactory;
import app.providers.AppComponents;
import storage.DatabaseManager;

/**
 * What the SDK tests share: a fresh start of the SDK, an Activity as a host app has it, and
 * waits that run the main looper until something has happened.
 */
public final class SdkHost {

    private SdkHost() {
    }

    /** The SDK keeps these in statics; each test starts from a new gateway service, database and SDK. */
    public static void resetStatics() {
        ApiServiceFactory.service = null;
        AppComponents.instance = null;
        DatabaseManager.instance = null;
        TerminalIntegrationOpenpay.instance = null;
    }

    /** An Activity with Bluetooth on and the location and Bluetooth permissions granted. */
    public static Activity newActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        return activity;
    }

    /** Runs the main looper until done; fails after 20 s. */
    public static void await(String what, BooleanSupplier done) {
        await(what, done, false);
    }

    /**
     * As await, but the looper runs only while no gateway call has been running for a moment.
     * Off Android, Retrofit runs the SDK's callbacks on OkHttp's threads, and they share the SDK's
     * database helper with the main thread; on a device those callbacks run on the main thread.
     */
    public static void awaitQuiet(String what, BooleanSupplier done) {
        await(what, done, true);
    }

    /** Runs the main looper until data holds a value that passes until, and returns it. */
    public static <T> T await(LiveData<T> data, Predicate<T> until) {
        await("LiveData value", () -> data.getValue() != null && until.test(data.getValue()));
        return data.getValue();
    }

    /**
     * Waits until no SDK call to the gateway is running, running the looper meanwhile. The SDK's
     * callbacks use the database, so a test reads it only after this.
     */
    public static void settle() {
        int[] quiet = {0};
        await("gateway calls to end", () -> (quiet[0] = gatewayCallRunning() ? 0 : quiet[0] + 1) >= 3);
    }

    /** OkHttp names its thread after the URL while a call and its callback run. */
    private static boolean gatewayCallRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http"));
    }

    private static void await(String what, BooleanSupplier done, boolean onlyWhenQuiet) {
        long deadline = System.currentTimeMillis() + 20_000;
        int quiet = 0;
        while (System.currentTimeMillis() < deadline) {
            quiet = onlyWhenQuiet && gatewayCallRunning() ? 0 : quiet + 1;
            if (!onlyWhenQuiet || quiet >= 3) {
                shadowOf(Looper.getMainLooper()).idle();
                if (done.getAsBoolean()) return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
