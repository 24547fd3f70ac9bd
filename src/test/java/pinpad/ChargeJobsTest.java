/*
 * Runs card-present charges, refunds, key renewals and a firmware update end to end against a
 * PinpadStub reached over Bluetooth and a GatewayStub served over HTTP. Before each test, setUp
 * starts a new gateway on a free local port and clears the SDK's static singletons. It then builds
 * a host Activity with a GPS fix, pairs the PIN pad and creates the SDK in environment 1,
 * collecting every message the SDK posts. Tests connect first, then drive the SDK and check three
 * things: the frames the PIN pad received, the requests and charges the gateway kept, and rows in
 * the SDK's SQLite tables. Every wait runs the main looper through SdkHost.await until its
 * condition holds, and fails after 20 s.
 */
package pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.SdkHost.await;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorneno.terminallibrary.TerminalIntegrationOpenpay;
import com.lorneno.terminallibrary.models.SettingEnvironmentDTO;
import com.lorneno.terminallibrary.models.responses.SendVoucherResponseDTO;
import com.lorneno.terminallibrary.models.responses.TransactionResponseDTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.terminal.TerminalController;
import common.CommandCodes;
import gateway.GatewayStub;
import schema.TerminalDatabaseHelper;
import support.SdkHost;

/**
 * Jobs 5, 8, 10 (card present), 15 and 16 with a physical terminal in environment 1: the SDK drives
 * the PIN-pad stand-in over the shadow Bluetooth socket and the gateway stand-in over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeJobsTest {

    /**
     * These must match the values GatewayStub is built with, because its dispatch answers 401 when
     * the Basic header or the merchant id path segment differs.
     */
    private static final String API_KEY = "sk_test_0123456789";
    private static final String MERCHANT_ID = "mtest0123456789";
    /**
     * This is the address PinpadStub.pair registers and connect passes to the SDK, written
     * upper-case.
     */
    private static final String MAC = "00:1B:DC:0F:2A:61";

    private GatewayStub gateway;
    private PinpadStub pinpad;
    private Activity activity;
    private TerminalIntegrationOpenpay sdk;
    private final List<SendVoucherResponseDTO> messages = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStub(API_KEY, MERCHANT_ID);
        // The port is chosen at start, so each test sets the property to its own server before the
        // SDK's gateway service is rebuilt after resetStatics.
        System.setProperty("terminal.gateway.url", gateway.start());
        // This nulls the cached gateway service, components, database manager and SDK instance, so
        // getTerminalIntegration below builds a new SDK rather than handing back the previous
        // test's.
        SdkHost.resetStatics();
        activity = SdkHost.newActivity();
        // the env-1 charge takes the sale position from GPS
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A fix at latitude 19.43 is pushed so that chargeInjectsKeysReadsCardAndStoresTc can find
        // the same value in the charge's encrypted_card.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.43);
        here.setLongitude(-99.13);
        shadowOf(lm).simulateLocation(here);
        pinpad = PinpadStub.pair("PAX D180 Openpay", MAC);
        sdk = TerminalIntegrationOpenpay.getTerminalIntegration(API_KEY, MERCHANT_ID, activity,
                new SettingEnvironmentDTO(1, true));
        // With observeForever the observer has no lifecycle, so every posted message is kept until
        // a test clears the list.
        sdk.getSdkMessage().observeForever(messages::add);
    }

    @After
    public void tearDown() throws Exception {
        // a reply timer left running would fire into the next test (the gateway service is static)
        Thread timer = ((TerminalController) sdk.view).session.timerThread;
        if (timer != null) timer.interrupt();
        pinpad.stop();
        gateway.close();
        // Clearing the property means a later test only sees the URL its own setUp sets.
        System.clearProperty("terminal.gateway.url");
    }

    /**
     * This matches against every message collected so far, so a 200 left from an earlier charge
     * would still count; tests clear messages before a second charge.
     */
    private boolean said(int code) {
        return messages.stream().anyMatch(m -> m.getCode() == code);
    }

    private boolean said(String text) {
        return messages.stream().anyMatch(m -> text.equals(m.getMessage()));
    }

    private void connect() {
        sdk.connectToBluetoothDevice(MAC);
        // The message is matched by its full text, as the SDK posts it.
        await("Terminal Conectada", () -> said("Terminal Conectada"));
        // connect also waits until at least one /bines request has reached the gateway, so a
        // test's first step starts after the BIN table fetch was issued.
        await("BIN table", () -> gateway.count("/bines") > 0);
    }


    /**
     * This reads one int column of the MERCHANT_KEYS row joined to this PIN pad's serial and the
     * gateway's current slot, and gives -1 when no such row exists. The column name is pasted into
     * the SQL, so callers pass fixed column names only.
     */
    private int keys(String column) {
        SQLiteDatabase db = new TerminalDatabaseHelper(activity).getReadableDatabase();
        try (Cursor c = db.rawQuery("select " + column + " from MERCHANT_KEYS k join TERMINAL t on k.TERMINAL_ID=t.TERMINAL_ID"
                + " where t.SERIAL_ID=? and k.SLOT_KEY=?", new String[]{pinpad.serial, String.valueOf(gateway.slot)})) {
            return c.moveToNext() ? c.getInt(0) : -1;
        } finally {
            db.close();
        }
    }

    /**
     * This gives the TC_DATA of the first row returned, or null when the table is empty; it is
     * read right after a single charge.
     */
    private String tcData() {
        SQLiteDatabase db = new TerminalDatabaseHelper(activity).getReadableDatabase();
        try (Cursor c = db.rawQuery("select TC_DATA from TERMINAL_TRANSACTION", null)) {
            return c.moveToNext() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }


    /** A charge to completion: code 200 posted. */
    private void charge(String amount, String order) {
        // The call returns at once; completion is seen only through message code 200, which charge
        // awaits.
        sdk.executeCharge(amount, order, 1);
        await("code 200", () -> said(200));
    }

    @Test
    public void chargeInjectsKeysReadsCardAndStoresTc() {
        connect();
        charge("125.50", "order-1");
        // keys: Z14 acknowledged, status Z10, its tokens to the gateway, the new key in with Q9
        assertEquals(Arrays.asList("Q8", "Z2", "Z14", "Z10", "Q9", "C51", "C54"), pinpad.framed());
        // The key row for this serial and slot is marked injected, the gateway answered exactly
        // one /keys call, and the PIN pad holds the key it was sent.
        assertEquals(1, keys("KEY_INJECTED"));
        assertEquals(1, gateway.terminalKeys.size());
        assertNotNull(pinpad.workingKey);
        // the card read for the amount in cents goes to the gateway with the position and app version
        assertEquals(Arrays.asList(12550L), pinpad.amounts);
        JsonObject card = gateway.lastBody("/charges").getAsJsonObject("encrypted_card");
        assertEquals("1.0.0", card.get("version_name").getAsString());
        assertEquals(19.43, card.get("latitude").getAsDouble(), 1e-9);
        assertEquals(1, gateway.charges.size());
        // The C54 frame passes on the gateway code "00" of the approved charge.
        assertEquals("00", pinpad.results.get(0).gatewayCode);
        // the 9F26 tail of the C54 answer is kept as TC data
        String tc = tcData();
        assertNotNull(tc);
        // With this PinpadStub, the kept tail is four characters long.
        assertEquals(4, tc.length());
        // once the key is no longer injected (as after a firmware update) the next charge loads the keys again
        SQLiteDatabase db = new TerminalDatabaseHelper(activity).getWritableDatabase();
        // Resetting the flag directly in the database makes the SDK treat the key as missing.
        db.execSQL("update MERCHANT_KEYS set KEY_INJECTED=0");
        db.close();
        // Clearing here makes the charge helper wait for this second charge's 200, not the first.
        messages.clear();
        charge("125.50", "order-2");
        // Counting Z14 over the whole frame list gives 2: one injection per charge.
        assertEquals(2, pinpad.framed().stream().filter("Z14"::equals).count());
    }

    @Test
    public void issuerScriptsGoThroughC25BeforeTheResult() {
        // GatewayStub returns this script in emv_terminal_data only when the card body carries a
        // cryptogram, so the test also shows the chip path ran.
        gateway.issuerScript71 = "9F1804AABBCCDD860D8424000008AABBCCDDEEFF0011";
        connect();
        charge("50", "order-2");
        assertEquals(gateway.issuerScript71, pinpad.scripts.get("71"));
        List<String> f = pinpad.framed();
        // C25 must come before the last C54, which carries the result.
        assertTrue(f.indexOf("C25") < f.lastIndexOf("C54"));
        assertEquals(1, pinpad.results.size());
    }

    @Test
    public void declinedChargeIsReportedAndThePinpadTold() {
        // Any amount over 1000 is declined, so 1500 gets HTTP 402 with error code DECLINED (3001).
        gateway.decline = c -> c.amount.compareTo(new BigDecimal("1000")) > 0;
        connect();
        sdk.executeCharge("1500", "order-3", 1);
        await("decline", () -> said(GatewayStub.DECLINED));
        // The decline message can arrive before the PIN pad result, so the result is awaited on
        // its own.
        await("C54", () -> pinpad.results.size() == 1);
        assertEquals("05", pinpad.results.get(0).gatewayCode);
        // The gateway's charge handler returns the 402 before storing anything, so an empty list
        // proves no approved charge exists.
        assertTrue(gateway.charges.isEmpty());
        assertFalse(said(200));
    }

    @Test
    public void approvedChargeWhoseTerminalResultFailsIsReversed() {
        // The PinpadStub answers C54 with status "99", so the approved charge fails at the
        // terminal and the SDK must reverse it.
        pinpad.status.put("C54", "99");
        connect();
        sdk.executeCharge("80", "order-4", 1);
        await("reverse", () -> !gateway.reverses.isEmpty());
        // The override is removed once the reverse is seen, so it touches only this charge.
        pinpad.status.remove("C54");
        // The reverse body names the order, and GatewayStub marks charges with that order_id as
        // reversed.
        assertEquals("order-4", gateway.reverses.get(0).get("order_id").getAsString());
        assertFalse(said(200));
    }

    @Test
    public void pointsCardOnSlot2WaitsForTheChoiceAndChargesWithPoints() {
        // Slot 2 together with a BIN that has a points type makes the SDK ask, through
        // getWithPoints, whether to pay with points.
        gateway.slot = 2;
        gateway.addBin("411111", "012", "BANCOMER", "BANCOMER");
        connect();
        List<Boolean> asked = new CopyOnWriteArrayList<>();
        sdk.getWithPoints().observeForever(asked::add);
        sdk.executeCharge("300", "order-5", 1);
        await("withPoints", () -> asked.contains(true));
        // No charge is posted while the choice is pending; it is posted only after
        // callTransactionWithPoints.
        assertTrue(gateway.charges.isEmpty());
        sdk.callTransactionWithPoints(true);
        await("code 200", () -> said(200));
        // The choice is sent as use_card_points=true.
        assertTrue(gateway.charges.get(0).points);
    }

    private TransactionResponseDTO chargedBancomer() {
        // The processor is returned with the merchant's slot and copied into the charge's
        // gateway_card_present.
        gateway.processor = "bancomer";
        connect();
        charge("90", "order-6");
        Gson gson = new Gson();
        // The stored Charge is turned into a TransactionResponseDTO through JSON, which relies on
        // its SerializedName names matching the DTO's.
        return gson.fromJson(gson.toJson(gateway.charges.get(0)), TransactionResponseDTO.class);
    }

    @Test
    public void bancomerRefundReadsTheSameCardAgain() {
        TransactionResponseDTO charged = chargedBancomer();
        List<TransactionResponseDTO> refunded = new CopyOnWriteArrayList<>();
        sdk.getTransactionRefund().observeForever(refunded::add);
        sdk.applyTransactionRefund(charged);
        await("refund", () -> !refunded.isEmpty());
        // The refund reads the card again, so a second C54 result is expected.
        await("C54 00", () -> pinpad.results.size() == 2);
        assertEquals("refunded", gateway.charges.get(0).status);
        // 90 becomes 9000 cents for both the charge read and the refund read.
        assertEquals(Arrays.asList(9000L, 9000L), pinpad.amounts);
        assertEquals("00", pinpad.results.get(1).gatewayCode);
    }

    @Test
    public void bancomerRefundWithAnotherCardPostsCode12() {
        TransactionResponseDTO charged = chargedBancomer();
        List<SendVoucherResponseDTO> failed = new CopyOnWriteArrayList<>();
        sdk.getEglobalTransactionRefundFailed().observeForever(failed::add);
        // Another PAN is read for the refund, so the SDK posts code 12 on the failed-refund data
        // instead of calling the refund endpoint.
        pinpad.pan = "5555555555554444";
        sdk.applyTransactionRefund(charged);
        await("code 12", () -> failed.stream().anyMatch(m -> m.getCode() == 12));
        // The status stays "completed" because GatewayStub sets "refunded" only in its refund
        // handler.
        assertEquals("completed", gateway.charges.get(0).status);
    }

    /** A charge whose answer asks for new keys with this flag, kept as RENEW_FLAG; later answers do not ask. */
    private void chargeAskingForNewKeys(int flag, String order) {
        // The flag goes into emv_terminal_data.requiresNewKey; the row's RENEW_FLAG must hold it
        // after the charge.
        gateway.requiresNewKey = String.valueOf(flag);
        connect();
        charge("10", order);
        assertEquals(flag, keys("RENEW_FLAG"));
        // Setting it back to null keeps the next charge's answer from asking again.
        gateway.requiresNewKey = null;
    }

    @Test
    public void renewFlagFromTheChargeAnswerRenewsKeysOnTheNextCharge() {
        chargeAskingForNewKeys(2, "order-7");
        messages.clear();
        charge("20", "order-8");
        // flag 2: status asked, tokens to the gateway, key injected, flag back to 0, card read again
        List<String> f = pinpad.framed();
        // Only the last four frames are compared, since connect and the first charge came before
        // them.
        assertEquals(Arrays.asList("Z10", "Q9", "C51", "C54"), f.subList(f.size() - 4, f.size()));
        // Two /keys answers: one from the first charge's key load and one from the renewal.
        assertEquals(2, gateway.terminalKeys.size());
        assertEquals(0, keys("RENEW_FLAG"));
        assertEquals(2, gateway.charges.size());
    }

    @Test
    public void renewFlag1RenewsKeysAtTheNextZ2() {
        chargeAskingForNewKeys(1, "order-10");
        // Frames sent before the Z2 are skipped, so only what Z2 triggers is compared.
        int before = pinpad.framed().size();
        // Z2 (merchant name, as at connect) with flag 1: status asked, key injected, flag back to 0,
        // and no card read follows
        ((TerminalController) sdk.view).sendCommand(CommandCodes.MERCHANT_NAME, new String[]{gateway.merchantName}, true, true);
        await("flag 0", () -> keys("RENEW_FLAG") == 0);
        // After the flag reads 0, the looper keeps running for 500 ms more, so a card read, if one
        // followed, would have time to appear in the exact frame list below.
        long end = System.currentTimeMillis() + 500;
        await("a pause", () -> System.currentTimeMillis() > end);
        List<String> f = pinpad.framed();
        assertEquals(Arrays.asList("Z2", "Z10", "Q9"), f.subList(before, f.size()));
        assertEquals(2, gateway.terminalKeys.size());
    }

    @Test
    public void merchantAskingForUpdateSendsFirmwareInQ7Chunks() {
        // The version differs from the one the PIN pad reports, so the merchant answer sets
        // update_version and the SDK fetches the firmware.
        gateway.firmwareVersion = "02.00";
        gateway.firmware = new byte[2000];
        // Each byte is i*7, so chunks lost, repeated or out of order would fail the byte-for-byte
        // comparison.
        for (int i = 0; i < gateway.firmware.length; i++) gateway.firmware[i] = (byte) (i * 7);
        sdk.connectToBluetoothDevice(MAC);
        await("firmware", () -> pinpad.firmwareComplete);
        assertArrayEquals(gateway.firmware, pinpad.firmware.toByteArray());
        // 2000 bytes went over in four Q7 frames.
        assertEquals(4, pinpad.framed().stream().filter("Q7"::equals).count());
        // the Q7 success marks the key as not injected and the terminal as disconnected
        await("Q7 result", () -> !sdk.isConnected());
        // The key row is reset to not injected, so the next charge would load keys again.
        assertEquals(0, keys("KEY_INJECTED"));
    }

    @Test
    public void chargeBeforeAnyTerminalIsConnectedIsRefused() {
        sdk.executeCharge("10", "order-9", 1);
        await("Terminal no conectada", () -> said("Terminal no conectada"));
        // Nothing went out: no HTTP request and not a single byte to the PIN pad.
        assertTrue(gateway.received.isEmpty());
        assertEquals(0, pinpad.received().length);
    }
}
