/*
 * Runs a charge the way a host app would. It starts the gateway on a local server and passes its
 * address through a system property. It then builds an Activity with Bluetooth enabled and the
 * location and Bluetooth permissions granted, creates the SDK and calls executeCharge. Each value
 * posted to getSdkMessage is printed, and the main looper is idled until code 200 arrives or 15
 * seconds pass.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.lorneno.terminallibrary.TerminalIntegrationOpenpay;
import com.lorneno.terminallibrary.models.SettingEnvironmentDTO;
import com.lorneno.terminallibrary.models.responses.SendVoucherResponseDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStub;

/**
 * The example host: what an app does, under Robolectric. An Activity with Bluetooth on and the
 * permissions granted creates the SDK against the gateway stand-in, charges 70.99 without a
 * terminal and prints what getSdkMessage() posts. Run it with README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void chargeWithoutTerminal() throws Exception {
        GatewayStub gateway = new GatewayStub("sk_example_key", "m_example_merchant");
        // The property is set before the SDK is created, the same order GatewayJobsTest uses.
        System.setProperty("terminal.gateway.url", gateway.start());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        TerminalIntegrationOpenpay sdk = TerminalIntegrationOpenpay.getTerminalIntegration(
                "sk_example_key", "m_example_merchant", activity, new SettingEnvironmentDTO(2, false));

        sdk.getSdkMessage().observeForever(message -> System.out.println("getSdkMessage: code "
                + message.getCode() + ", success " + message.isSuccess() + ", \"" + message.getMessage() + "\""));
        sdk.executeCharge("70.99", "example-order-1", 0);

        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline && (sdk.getSdkMessage().getValue() == null
                || sdk.getSdkMessage().getValue().getCode() != 200)) {
            // Idling the main looper runs the queued LiveData deliveries, so the observer prints
            // and getValue can show code 200.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        SendVoucherResponseDTO last = sdk.getSdkMessage().getValue();
        // Running out of time doesn't fail the test: it only prints how many charges the gateway
        // kept and whether the SDK posted anything.
        System.out.println("charges kept by the gateway: " + gateway.charges.size()
                + (last == null ? ", no answer from the SDK" : ""));
        gateway.close();
    }
}
