/*
 * Checks fine location permission for an Activity, asking for it or opening the app's settings
 * screen when it is missing, and posts voucher responses built from a code and message to
 * LiveData.
 */
package app.providers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.lorneno.terminallibrary.models.responses.SendVoucherResponseDTO;

public class LocationPermissionHelper {

    /**
     * Reset to 1 on grant and raised by one in the rationale branch; once it reaches 2, only a due
     * rationale keeps the dialog path open.
     */
    public static int rationaleCount = 1;

    public static boolean checkLocationPermission(Activity activity) {

        boolean granted = false;
        // Below API 23 the permission is granted at install time, so no check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                rationaleCount = 1;
                granted = true;
            } else {
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED &&
                        !activity.shouldShowRequestPermissionRationale(
                                Manifest.permission.ACCESS_FINE_LOCATION) && rationaleCount < 2) {
                    // Ask for permission
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 6);
                } else if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Example: counter 1 with a rationale due becomes 2 and the dialog shows
                    // again; if later no rationale is due, 2 fails the first test and the settings
                    // screen opens.
                    rationaleCount = rationaleCount + 1;
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            6);
                } else {
                    // The permission is denied with no rationale, or the count has reached 2, so
                    // the app's settings screen opens instead, where it can be granted.
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null)));
                }
                // False whenever a dialog or the settings screen was started, so callers must
                // check again after the user responds.
                granted = false;
            }
            return granted;
        } else {
            return true;
        }
    }

    public static void postVoucherResponse(Integer code, String message, MutableLiveData<SendVoucherResponseDTO> mutableLiveData) {

        SendVoucherResponseDTO response = new SendVoucherResponseDTO();
        // Success means exactly code 200; the Integer is unboxed here, so a null code throws.
        boolean isSuccess = code == 200;
        response.setSuccess(isSuccess);
        response.setCode(code);
        response.setMessage(message);
        mutableLiveData.postValue(response);
    }
}
