/*
 * Starts the main screen under two faked device states and checks which startup warning appears:
 * without Bluetooth LE a plain dialog carries the message, and with Bluetooth off or location
 * denied an alert shows, titled for the first unmet requirement.
 */
package com.dalvetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartupChecksTest extends AppTestCase {

    @Test
    public void withoutBluetoothLeMainWarns() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        startMain();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Your device does not have Bluetooth Low Energy", message.getText().toString());
        // Null means no AlertDialog was shown at all, so the warning above is some other Dialog
        // and no requirement alert appeared.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withBluetoothOffOrLocationDeniedTheRequirementDialogShows() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth is off", shadowOf(dialog).getTitle().toString());

        // Bluetooth must be back on first, or the off-state alert would show again; both location
        // permissions are denied because either one alone counts as granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        startMain();
        assertEquals("Location permission needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
