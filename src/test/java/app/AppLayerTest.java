/*
 * Robolectric tests of the SDK entry point. setUp resets static state, builds a fresh Activity and
 * asks getTerminalIntegration for the SDK. Each test then checks one of four things: the wiring
 * that call builds, the location-permission path that scanNewDevices takes, how paired and
 * discovered Bluetooth devices are filtered, or the reset of the refund-failed LiveData. Results
 * the SDK posts asynchronously are read back through SdkHost.await on its LiveData, and discovery
 * is driven by sending the platform's Bluetooth broadcasts to the Activity by hand.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.SdkHost.await;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;

import com.lorneno.terminallibrary.TerminalIntegrationOpenpay;
import com.lorneno.terminallibrary.models.DeviceDTO;
import com.lorneno.terminallibrary.models.SettingEnvironmentDTO;
import com.lorneno.terminallibrary.models.responses.SendVoucherResponseDTO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.terminal.TerminalController;
import app.terminal.TerminalRepository;
import storage.DatabaseManager;
import support.SdkHost;

/**
 * Jobs 1, 2, 3 and 13: the SDK built by getTerminalIntegration from an Activity, the paired and
 * scanned terminals it reports, and the reset of the refund-failed state.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLayerTest {

    /**
     * Fixed key, so that getTerminalIntegrationJoinsTheSdk can recompute the Basic auth header
     * from it.
     */
    private static final String API_KEY = "sk_test_0123456789";

    private Activity activity;
    private BluetoothAdapter adapter;
    private TerminalIntegrationOpenpay sdk;

    @Before
    public void setUp() {
        // Static state has to be cleared first because getTerminalIntegration returns the same
        // instance on later calls. Without this reset, a test would get the SDK and Activity left
        // by the previous test.
        SdkHost.resetStatics();
        activity = SdkHost.newActivity();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The recreated-Activity test passes this same key, merchant and environment again, so the
        // Activity is the only thing that differs.
        sdk = TerminalIntegrationOpenpay.getTerminalIntegration(API_KEY, "mtest0123456789", activity,
                new SettingEnvironmentDTO(2, true));
    }

    /**
     * Gets a remote device from the adapter and sets its name through its shadow, because the name
     * filters of showDevices and discovery are what these tests exercise.
     */
    private BluetoothDevice device(String name, String mac) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Blocks until getSdkMessage posts a value whose text equals message, and returns it so the
     * caller can check its code.
     */
    private SendVoucherResponseDTO awaitMessage(String message) {
        return await(sdk.getSdkMessage(), m -> message.equals(m.getMessage()));
    }

    /**
     * Sends the broadcast the system would send for Bluetooth events. The device extra is attached
     * only when a device is given, since discovery start and finish carry none.
     */
    private void broadcast(String action, BluetoothDevice device) {
        Intent intent = new Intent(action);
        if (device != null) intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        activity.sendBroadcast(intent);
    }

    @Test
    public void getTerminalIntegrationJoinsTheSdk() {
        // The expected header is Base64 of the key followed by a colon, that is, an empty
        // password. For example, the key "k" would give "Basic azo=".
        String basic = Base64.getEncoder().encodeToString((API_KEY + ":").getBytes(StandardCharsets.UTF_8));
        assertEquals("Basic " + basic, sdk.settings.getAuth());
        // The view is cast to TerminalController so its fields can be reached. Each assertSame
        // that follows checks that one object is shared among the SDK, its controller, session,
        // repository and Bluetooth listener.
        TerminalController controller = (TerminalController) sdk.view;
        assertSame(sdk, controller.terminal);
        assertSame(sdk, controller.session.terminal);
        assertSame(sdk.bluetooth, controller.bluetoothService);
        assertSame(controller, ((TerminalRepository) sdk.service).listener);
        assertSame(activity, sdk.bluetooth.activityRef);
        assertSame(sdk, sdk.bluetoothListener.mListener);
        // The DAO opens the SDK's database: no charge stored yet.
        assertSame(DatabaseManager.instance, sdk.transactionDao.helper);
        assertNull(sdk.transactionDao.getTransactionColumn(false));
        // A different key, merchant and flag still return the first instance, so later calls
        // neither rebuild nor reconfigure it.
        assertSame(sdk, TerminalIntegrationOpenpay.getTerminalIntegration("other", "other", activity,
                new SettingEnvironmentDTO(2, false)));
    }

    @Test
    public void locationIsAskedOfTheRecreatedActivityThenItsAppSettingsOpen() {
        // The same instance comes back, but the assertions below show it now uses this new
        // Activity for permission requests.
        Activity recreated = SdkHost.newActivity();
        assertSame(sdk, TerminalIntegrationOpenpay.getTerminalIntegration(API_KEY, "mtest0123456789", recreated,
                new SettingEnvironmentDTO(2, true)));
        // Fine location is denied and a rationale is allowed, so the first scan requests the
        // permission from the recreated Activity.
        shadowOf(recreated.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(recreated.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        sdk.scanNewDevices();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(recreated).getLastRequestedPermission().requestedPermissions[0]);

        // Asked again and refused for good: only the app's settings can grant it now.
        shadowOf(recreated.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        sdk.scanNewDevices();
        // With the rationale now false, the second scan starts an intent for the app's own details
        // settings page, addressed by a package: URI.
        Intent settings = shadowOf(recreated).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + recreated.getPackageName(), settings.getDataString());
    }

    @Test
    public void showDevicesListsOnlyPairedTerminals() {
        // A LinkedHashSet keeps insertion order, so the non-terminal device comes first; the
        // filter, not the order, decides which device is kept.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device("JBL Flip 5", "11:22:33:44:55:66"));
        bonded.add(device("PAX D180 Openpay", "00:1B:DC:0F:2A:61"));
        shadowOf(adapter).setBondedDevices(bonded);
        // Only the device whose name passes the terminal filter comes back, as a DeviceDTO with
        // the same name and MAC address.
        List<DeviceDTO> devices = sdk.showDevices();
        assertEquals(1, devices.size());
        assertEquals("PAX D180 Openpay", devices.get(0).getName());
        assertEquals("00:1B:DC:0F:2A:61", devices.get(0).getAddress());
    }

    @Test
    public void scanNewDevicesReportsTheTerminalsFound() {
        // The scan starts discovery on the adapter itself, and the broadcasts that follow feed the
        // SDK's receiver.
        sdk.scanNewDevices();
        assertTrue(adapter.isDiscovering());
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        awaitMessage("Inicio de Escaneo");
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        // A discovery that finishes with nothing found is reported on getSdkMessage with code 700.
        assertEquals(700, (int) awaitMessage("No se Encontraron Dispositivos").getCode());

        // A second scan, as an app's "scan again" button makes it.
        sdk.scanNewDevices();
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        awaitMessage("Inicio de Escaneo");
        // Three found devices cover three cases: a non-terminal name, a terminal already bonded,
        // and an unbonded terminal. Only the unbonded terminal reaches getDevicesResult.
        broadcast(BluetoothDevice.ACTION_FOUND, device("JBL Flip 5", "11:22:33:44:55:66"));
        BluetoothDevice paired = device("Openpay BBVA", "22:33:44:55:66:77");
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        broadcast(BluetoothDevice.ACTION_FOUND, paired);
        broadcast(BluetoothDevice.ACTION_FOUND, device("PAX A920", "00:1B:DC:0F:2A:62"));
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        // Waits for a non-empty list, which is posted once discovery finishes.
        List<DeviceDTO> found = await(sdk.getDevicesResult(), l -> !l.isEmpty());
        assertEquals(1, found.size());
        assertEquals("PAX A920", found.get(0).getName());
        assertEquals("00:1B:DC:0F:2A:62", found.get(0).getAddress());
    }

    @Test
    public void changeStateEglobalRefundLiveDataPostsZero() {
        // Code 12 is the failure that GatewayJobsTest sees when a refund needs a connected
        // terminal. It is set first so that the change to 0 can be observed.
        SendVoucherResponseDTO failed = new SendVoucherResponseDTO();
        failed.setCode(12);
        sdk.getEglobalTransactionRefundFailed().setValue(failed);
        sdk.changeStateEglobalRefundLiveData();
        await(sdk.getEglobalTransactionRefundFailed(), m -> m.getCode() == 0);
    }
}
