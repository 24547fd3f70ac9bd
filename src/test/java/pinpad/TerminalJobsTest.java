/*
 * Checks how the SDK links with a PinpadStub over Bluetooth and validates the merchant with a
 * GatewayStub, using the same setup as ChargeJobsTest but environment 10, with no GPS fix and
 * message texts only. Its connect uses awaitQuiet, which idles the main looper only once no OkHttp
 * thread has been seen for three polls 20 ms apart. The trailing awaitQuiet with a condition that
 * is always true therefore returns only after the gateway callbacks have finished. That matters
 * because those callbacks share the SDK's database helper, and the tests read the database right
 * after connect. The tests cover connect and what it stores, the BIN fetch, refused addresses, raw
 * writes and a lost link.
 */
package pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.SdkHost.awaitQuiet;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.lorneno.terminallibrary.TerminalIntegrationOpenpay;
import com.lorneno.terminallibrary.models.SettingEnvironmentDTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import gateway.GatewayStub;
import schema.TerminalDatabaseHelper;
import support.SdkHost;

/**
 * Jobs 4 and 14 with a physical terminal: the SDK links up with the PIN-pad stand-in over the
 * shadow Bluetooth socket and validates the merchant with the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalJobsTest {

    private static final String API_KEY = "sk_test_0123456789";
    private static final String MERCHANT_ID = "mtest0123456789";
    private static final String MAC = "00:1B:DC:0F:2A:61";

    private GatewayStub gateway;
    private PinpadStub pinpad;
    private Activity activity;
    private TerminalIntegrationOpenpay sdk;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStub(API_KEY, MERCHANT_ID);
        System.setProperty("terminal.gateway.url", gateway.start());
        SdkHost.resetStatics();
        activity = SdkHost.newActivity();
        pinpad = PinpadStub.pair("PAX D180 Openpay", MAC);
        sdk = TerminalIntegrationOpenpay.getTerminalIntegration(API_KEY, MERCHANT_ID, activity,
                new SettingEnvironmentDTO(10, true));
        sdk.getSdkMessage().observeForever(m -> messages.add(m.getMessage()));
    }

    @After
    public void tearDown() throws Exception {
        pinpad.stop();
        gateway.close();
        System.clearProperty("terminal.gateway.url");
    }

    private void connect() {
        sdk.connectToBluetoothDevice(MAC);
        awaitQuiet("Terminal Conectada", () -> messages.contains("Terminal Conectada"));
        awaitQuiet("gateway calls to end", () -> true);
    }


    /**
     * This gives the first int column of the first row, or 0 when there are no rows; every caller
     * passes a count(*) query, which always returns one row.
     */
    private int count(String sql, String... args) {
        SQLiteDatabase db = new TerminalDatabaseHelper(activity).getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToNext() ? cursor.getInt(0) : 0;
        } finally {
            db.close();
        }
    }


    @Test
    public void connectReadsTerminalValidatesMerchantAndShowsItsName() {
        // One BIN on the gateway against none stored gives update_bines true, so the table is
        // fetched.
        gateway.addBin("411111", "012", "BANCOMER", "BANCOMER");
        connect();
        assertTrue(sdk.isConnected());
        // With no charge, connect sends only Q8 and Z2.
        assertEquals(Arrays.asList("Q8", "Z2"), pinpad.framed());
        // Q8: the terminal row, and its version in the merchant validation
        assertEquals(pinpad.serial, sdk.terminalInfo.value);
        assertEquals(pinpad.version, sdk.terminalInfo.label);
        assertEquals(1, count("select count(*) from TERMINAL where SERIAL_ID=?", pinpad.serial));
        JsonObject merchant = gateway.lastBody("/merchant");
        assertEquals(pinpad.version, merchant.get("version").getAsString());
        // count_bines is 0 because the table is still empty when the merchant is validated.
        assertEquals(0, merchant.get("count_bines").getAsInt());
        // the merchant's slot is stored, and its name is on the PIN pad
        assertEquals(1, count("select count(*) from MERCHANT_DATA where SLOT_KEY=? and MERCHANT_NAME=? and KEY_NAME=?",
                String.valueOf(gateway.slot), gateway.merchantName, gateway.keyName));
        // Connect creates the key row for this serial and slot, but does not inject the key or ask
        // for renewal.
        assertEquals(1, count("select count(*) from MERCHANT_KEYS k join TERMINAL t on k.TERMINAL_ID=t.TERMINAL_ID"
                + " where t.SERIAL_ID=? and k.SLOT_KEY=? and k.KEY_INJECTED=0 and k.RENEW_FLAG=0",
                pinpad.serial, String.valueOf(gateway.slot)));
        assertEquals(Collections.singletonList(gateway.merchantName), pinpad.shown);
        // the gateway's BIN count differs from the stored one, so the table is fetched
        assertEquals(1, count("select count(*) from TERMINAL_BINES where BIN=? and BANK_CODE=?", "411111", "012"));
    }

    @Test
    public void binTableIsFetchedWhenNoneIsStored() {
        connect();
        assertEquals(1, gateway.count("/bines"));
        // With no BINs stored, the fetch asks forceUpdate=true even though the gateway's table is
        // empty here.
        assertTrue(gateway.received.stream().anyMatch(r -> r.path.contains("/bines?forceUpdate=true")));
    }

    @Test
    public void malformedMacConnectsNothing() {
        sdk.connectToBluetoothDevice("not a mac");
        // Even the lower-case spelling of the paired address is refused.
        sdk.connectToBluetoothDevice("00:1b:dc:0f:2a:61");
        // Idling the main looper runs any posted work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Neither Bluetooth thread is created for a refused address.
        assertNull(sdk.bluetooth.connectThread);
        assertNull(sdk.bluetooth.connectedThread);
        assertFalse(sdk.isConnected());
        assertEquals(0, pinpad.received().length);
        assertTrue(gateway.received.isEmpty());
    }

    @Test
    public void writeReachesThePinpadOnlyWhileConnected() {
        byte[] data = "PING".getBytes(StandardCharsets.US_ASCII);
        assertFalse(sdk.isConnected());
        // This write happens while disconnected; the later check that PING is not among the first
        // bytes shows it was dropped, not queued.
        sdk.write(data);
        connect();
        byte[] before = pinpad.received();
        // ISO-8859-1 maps each byte to one character, so any bytes decode for the search.
        assertFalse(new String(before, StandardCharsets.ISO_8859_1).contains("PING"));
        assertTrue(sdk.isConnected());
        sdk.write(data);
        // The wait is for exactly the four new bytes, and the next check requires them to be PING
        // at the end.
        awaitQuiet("bytes at the PIN pad", () -> pinpad.received().length == before.length + data.length);
        byte[] after = pinpad.received();
        assertArrayEquals(data, Arrays.copyOfRange(after, before.length, after.length));
    }

    @Test
    public void lostLinkIsReported() {
        connect();
        // Stopping the PinpadStub drops the socket, so the SDK must post "Terminal Desconectada"
        // and report not connected.
        pinpad.stop();
        awaitQuiet("Terminal Desconectada", () -> messages.contains("Terminal Desconectada"));
        assertFalse(sdk.isConnected());
    }
}
