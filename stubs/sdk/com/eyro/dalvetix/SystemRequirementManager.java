/*
 * Stands in for the beacon SDK com.eyro.dalvetix, which no registry serves; written from this
 * app's calls.
 */
package com.eyro.dalvetix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class SystemRequirementManager {
    private static final int REQUEST_LOCATION = 1;
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * True when Bluetooth LE is present, Bluetooth is on and location permission is granted.
     * Otherwise it shows a dialog for the first thing missing and returns false; a device without
     * Bluetooth LE gets no dialog here, the app warns about that itself.
     */
    public static boolean checkAllRequirementUsingDefaultDialog(final Activity activity) {
        if (!SystemRequirementChecker.isBluetoothLeAvailable(activity)) {
            return false;
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            new AlertDialog.Builder(activity).setTitle("Bluetooth is off")
                    .setMessage("Turn Bluetooth on to find nearby beacons.")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton("TURN ON", (dialog, which) ->
                            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)))
                    .show();
            return false;
        }
        if (activity.checkCallingOrSelfPermission(LOCATION[0]) != PackageManager.PERMISSION_GRANTED
                && activity.checkCallingOrSelfPermission(LOCATION[1]) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(activity).setTitle("Location permission needed")
                    .setMessage("Android finds nearby beacons only with location permission.")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton("ALLOW", (dialog, which) -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            activity.requestPermissions(LOCATION, REQUEST_LOCATION);
                        }
                    })
                    .show();
            return false;
        }
        return true;
    }
}
