/*
 * Tests the beacon detail screen reached from the main list. openB starts MainActivity, has A and
 * B advertise for two seconds, clicks the second row and starts the BeaconActivity that the click
 * requested, then gives it one more second of ranging. The tests check the shown fields, the
 * calibration result from thirty samples, the toast for an out-of-range beacon, and that no task
 * stays scheduled once a waiting calibration's screens are destroyed.
 */
package com.dalvetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetix.tools.activity.BeaconActivity;
import com.dalvetix.tools.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class BeaconActivityTest extends BeaconTestCase {

    private ActivityController<MainActivity> main;
    private ActivityController<BeaconActivity> detail;

    /** Taps the Locate row of beacon B, opens the screen it asks for and lets B be ranged there. */
    private BeaconActivity openB() {
        // main is kept in a field so the last test can destroy it itself; start also registers it
        // for teardown, which skips destroyed activities.
        start(main = Robolectric.buildActivity(MainActivity.class));
        advertise(2, true);
        ListView list = list(main.get());
        // Clicks the second child, with position 1 and id 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        detail = Robolectric.buildActivity(BeaconActivity.class, shadowOf(main.get()).getNextStartedActivity());
        BeaconActivity activity = start(detail);
        advertise(1, true);
        return activity;
    }

    private static Dialog confirmCalibration(BeaconActivity activity) {
        activity.findViewById(R.id.calibrate_button).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return confirm;
    }

    private static String text(BeaconActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingABeaconOpensItsDetail() {
        BeaconActivity activity = openB();
        assertEquals(B, text(activity, R.id.iba_uuid));
        assertEquals("MAC: C0:00:00:00:00:02", text(activity, R.id.iba_mac));
        assertEquals("Major: 7", text(activity, R.id.iba_major));
        assertEquals("Minor: 3", text(activity, R.id.iba_minor));
        assertEquals("Tx Power: -59 dBm", text(activity, R.id.iba_tx_power));
        // Advertises once more with B at -55 dBm, so the asserted proximity, accuracy and RSSI
        // come from that reading with Tx power -59.
        advertise(1, true, -55);
        assertEquals("NEAR", text(activity, R.id.iba_proximity));
        assertEquals("Accuracy: 0.63 m", text(activity, R.id.iba_accuracy));
        assertEquals("RSSI: -55 dBm", text(activity, R.id.iba_rssi));
    }

    @Test
    public void calibrateAveragesTheMiddleTwentyOfThirtySamples() {
        Dialog confirm = confirmCalibration(openB());
        // Five samples at -100 and five at -40 fall outside the middle twenty, whose mean is -61
        // (of all thirty: -64).
        for (int s = 0; s < 40 && ShadowDialog.getLatestDialog() == confirm; s++)
            advertise(1, true, new int[]{-100, -40, -60, -60, -60}[s % 5]);
        // A different latest dialog means the result was shown.
        assertNotSame(confirm, ShadowDialog.getLatestDialog());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("The measured power at 1 metre is -61 dBm.", message.getText().toString());
    }

    @Test
    public void calibrateOutOfRangeShowsTheToast() {
        BeaconActivity activity = openB();
        // Twelve seconds with only A advertising take B out of range before the button is pressed.
        advertise(12, false);
        activity.findViewById(R.id.calibrate_button).performClick();
        assertEquals(activity.getString(R.string.calibrate_failed_beacon_not_found_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCalibrationWaitingForItsLostBeaconEndsWithTheScreen() {
        confirmCalibration(openB());
        // B stops advertising while the calibration is still waiting for its samples.
        advertise(12, false);
        detail.pause().stop().destroy();
        main.pause().stop().destroy();
        idleFor(1000);
        // A zero time for the next task means the main looper has nothing left scheduled after
        // both screens were destroyed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
