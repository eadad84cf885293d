/*
 * Shows live details of one beacon passed in through the intent and lets the user calibrate its
 * RSSI. The scanner base class ranges only a region built from that beacon. Each ranging callback
 * moves to the UI thread, redraws the labels, sets isBeaconFound and, while a calibration runs,
 * appends the beacon's RSSI to calibrationRssiValues. Calibration is a Handler loop, started from
 * a confirm dialog, that reschedules itself every 200 ms, shows progress, and then either averages
 * the middle samples or reports that there were too few. A non-null calibrationStartTime is the
 * shared signal that samples should be collected.
 */
package com.dalvetix.tools.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetix.tools.R;
import com.eyro.dalvetix.Proximity;
import com.eyro.dalvetix.Utility;
import com.eyro.dalvetix.beacon.Beacon;
import com.eyro.dalvetix.beacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BeaconActivity extends BeaconScannerActivity {
    /**
     * Intent extra key for the Parcelable Beacon. onCreate reads it and every display and ranging
     * method dereferences it, so the caller must supply it.
     */
    public static final String EXTRAS_BEACON = "extrasBeacon";

    private static final String TAG = BeaconActivity.class.getSimpleName();

    /**
     * Milliseconds between calibration loop ticks. The blink of the calibrating label in
     * startCalibration uses the same 200 ms value.
     */
    private static final long INTERVAL_CALIBRATING = 200;
    private static final long MAX_CALIBRATING_TIME = 60 * 1000; // 1 minute

    /**
     * Calibration needs at least this many samples. It is also the denominator of the progress
     * percentage, so 15 samples shows 50.
     */
    private static final int MIN_RSSI_SIZE = 30;
    // number of lowest and highest RSSI samples dropped before averaging
    private static final int GAP_RSSI_SIZE = 5;
    private TextView labelUUID;
    private TextView labelMacAddress;
    private TextView labelMajor;
    private TextView labelMinor;
    private TextView labelProximity;
    private TextView labelAccuracy;
    private TextView labelRSSI;
    private TextView labelTxPower;
    private TextView labelCalibrate;
    private TextView labelPercentCalibrate;

    private RelativeLayout buttonCalibrate;
    private ProgressBar progressCalibrate;

    private ImageView imageBeacon;

    private AlertDialog.Builder builder;

    private ActionBar actionBar;

    private Beacon extraBeacon;
    /**
     * Non-null only while a calibration runs. It marks the start of the one-minute window and is
     * the flag didRangeBeaconsInRegion checks before adding a sample.
     */
    private Date calibrationStartTime = null;
    /**
     * RSSI samples of the current calibration, replaced with a fresh list each time the user
     * confirms.
     */
    private List<Integer> calibrationRssiValues = null;

    /**
     * Written by each ranging callback. The click handler reads it to allow calibration, and the
     * calibration loop reads it to decide whether to sample or keep waiting.
     */
    private boolean isBeaconFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon);
        actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        // Must be read before initViewAndListener, because updateDisplayData(null) at the end of
        // that method already reads this beacon's ids.
        extraBeacon = getIntent().getParcelableExtra(EXTRAS_BEACON);
        initViewAndListener();
    }

    private void initViewAndListener() {
        labelUUID = findViewById(R.id.iba_uuid);
        labelMacAddress = findViewById(R.id.iba_mac);
        labelMajor = findViewById(R.id.iba_major);
        labelMinor = findViewById(R.id.iba_minor);
        labelProximity = findViewById(R.id.iba_proximity);
        labelAccuracy = findViewById(R.id.iba_accuracy);
        labelRSSI = findViewById(R.id.iba_rssi);
        labelTxPower = findViewById(R.id.iba_tx_power);

        imageBeacon = findViewById(R.id.beaconImage);

        ImageView imagePhoneScan = findViewById(R.id.phoneImage);
        // The cast requires the layout to give the phone image an animation drawable as its
        // background.
        AnimationDrawable anim = (AnimationDrawable) imagePhoneScan.getBackground();
        anim.start();

        buttonCalibrate = findViewById(R.id.calibrate_button);
        labelCalibrate = findViewById(R.id.text_calibrate);
        labelPercentCalibrate = findViewById(R.id.percent_calibrate);
        progressCalibrate = findViewById(R.id.progress_calibrate);
        // The spinner stays hidden until the first calibration tick makes it visible.
        progressCalibrate.setVisibility(View.INVISIBLE);

        builder = new AlertDialog.Builder(this);

        // The screen starts in the not-found state: identity fields are filled, proximity is
        // UNKNOWN, and the calibrate button and beacon image are dimmed until ranging reports the
        // beacon.
        updateDisplayData(null);
    }

    /**
     * Identity fields always come from extraBeacon. Only proximity, accuracy and RSSI come from
     * the ranged beacon, and a null beacon means it was not seen in this ranging cycle.
     */
    private void updateDisplayData(@Nullable Beacon beacon) {
        String proximityUUID = extraBeacon.getId1().toUuid().toString().toUpperCase();
        String macAddress = getString(R.string.label_mac_address, extraBeacon.getBluetoothAddress());
        String major = getString(R.string.label_major, extraBeacon.getId2().toInt());
        String minor = getString(R.string.label_minor, extraBeacon.getId3().toInt());
        String proximity;
        if (beacon != null) {
            // Proximity is derived from the same distance estimate that the accuracy label prints.
            proximity = Proximity.fromAccuracy(beacon.getDistance()).name();
        } else {
            proximity = Proximity.UNKNOWN.name();
        }
        String accuracy;
        if (beacon != null) {
            accuracy = getString(R.string.label_accuracy, beacon.getDistance());
        } else {
            accuracy = getString(R.string.label_accuracy_not_found);
        }
        // When the beacon is missing, the RSSI label shows -1.
        String rssi = getString(R.string.label_rssi, beacon != null ? beacon.getRssi() : -1);
        String txPower = getString(R.string.label_tx_power, extraBeacon.getTxPower());
        int resImage;
        // The image depends only on whether Utility accepts the passed beacon, not on the ranged
        // one.
        if (Utility.isValidDalvetix(extraBeacon)) {
            resImage = R.drawable.dalvetix;
        } else {
            resImage = R.drawable.cubeaconx;
        }

        labelUUID.setText(proximityUUID);
        labelMacAddress.setText(macAddress);
        labelMajor.setText(major);
        labelMinor.setText(minor);
        labelProximity.setText(proximity);
        labelAccuracy.setText(accuracy);
        labelRSSI.setText(rssi);
        labelTxPower.setText(txPower);
        imageBeacon.setImageResource(resImage);

        // enable/disable button calibrate
        buttonCalibrate.setAlpha(beacon == null ? 0.3f : 1f);
        // Enabled follows visibility on each cycle, while clickable is switched separately by the
        // calibration code.
        buttonCalibrate.setEnabled(beacon != null);
        imageBeacon.setAlpha(beacon == null ? 0.3f : 1f);
    }

    @Override
    public void onBackPressed() {
        // Back goes through finish so that BaseActivity's slide-right transition plays.
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves exactly like back.
        onBackPressed();
        return true;
    }

    /**
     * Calibration state is reset only on the positive button, so cancelling leaves the sample list
     * and start time as they were.
     */
    public void onCalibrateClicked(View v) {
        if (isBeaconFound) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.calibrate_confirm_start_title)
                    .setMessage(R.string.calibrate_confirm_start_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_calibrate_start, (dialog, id) -> {
                        // Samples and the start time are reset once the user confirms; collection
                        // in didRangeBeaconsInRegion begins then.
                        calibrationRssiValues = new ArrayList<>();
                        calibrationStartTime = new Date();
                        // Clickable is restored only when startCalibration reaches one of its two
                        // end branches.
                        buttonCalibrate.setClickable(false);
                        startCalibration();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.cancel());
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(this, R.string.calibrate_failed_beacon_not_found_message, Toast.LENGTH_LONG).show();
        }
    }

    private void startCalibration() {
        // Each call posts a single delayed tick. The tick either calls startCalibration again to
        // schedule the next one, or ends the chain.
        new Handler().postDelayed(() -> {
            // While the beacon is out of range the loop keeps rescheduling until the screen is
            // destroyed, and this wait is not bounded by MAX_CALIBRATING_TIME.
            if (isDestroyed()) return;
            if (!isBeaconFound) {
                startCalibration();
            } else {
                // One timestamp per tick serves both the timeout check and the blink phase.
                final Date now = new Date();

                // Keeps polling every INTERVAL_CALIBRATING ms until 30 samples arrive or one
                // minute has passed since the user confirmed, whichever comes first.
                if (calibrationRssiValues.size() < MIN_RSSI_SIZE && now.getTime() - calibrationStartTime.getTime() < MAX_CALIBRATING_TIME) {
                    runOnUiThread(() -> {
                        // Dividing by 200 gives the 200 ms slot of the timestamp. Even slots
                        // refresh the percentage and the calibrating text, and odd slots blank
                        // that text, so it blinks.
                        if ((now.getTime() / 200) % 2 == 0) {
                            if (progressCalibrate.getVisibility() == View.INVISIBLE) {
                                progressCalibrate.setVisibility(View.VISIBLE);
                            }
                            // Integer math: 7 samples gives 700 / 30 = 23 percent.
                            labelPercentCalibrate.setText(getString(R.string.calibrate_percent, (calibrationRssiValues.size() * 100) / MIN_RSSI_SIZE));
                            labelCalibrate.setText(R.string.button_calibrating);
                        } else {
                            labelCalibrate.setText("");
                        }
                    });
                    startCalibration();
                } else {
                    // The calibration ends either way: clearing the start time stops
                    // didRangeBeaconsInRegion from adding samples.
                    calibrationStartTime = null;
                    // This branch is reached after 30 samples or after the minute runs out. Only
                    // the first case has enough data to average.
                    if (calibrationRssiValues.size() >= MIN_RSSI_SIZE) {
                        // Sorting in place moves the extreme readings to both ends so the sublist
                        // can drop them.
                        Collections.sort(calibrationRssiValues);
                        int totalRSSI = 0, count = 0;

                        // With exactly 30 samples this keeps indices 5 to 24, the middle 20.
                        // Callbacks can add more than 30 samples before a tick checks the count,
                        // and the window then grows with them.
                        List<Integer> midRssiList = calibrationRssiValues.subList(GAP_RSSI_SIZE, calibrationRssiValues.size() - GAP_RSSI_SIZE);

                        for (int rssi : midRssiList) {
                            totalRSSI += rssi;
                            count++;
                        }

                        // count is at least 20 because size is at least 30. Integer division
                        // truncates toward zero, so a total of -1310 over 20 gives -65.
                        final int averageRSSI = totalRSSI / count;

                        runOnUiThread(() -> {
                            if (progressCalibrate.getVisibility() == View.VISIBLE) {
                                progressCalibrate.setVisibility(View.INVISIBLE);
                                labelPercentCalibrate.setText("");
                                labelCalibrate.setText(R.string.button_calibrate);
                            }
                            String message = getString(R.string.calibrate_complete_message, averageRSSI);
                            builder = new AlertDialog.Builder(BeaconActivity.this);
                            Spanned s;
                            // The message is rendered as HTML. The flagged fromHtml overload
                            // exists from API 24, and older devices use the single-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                s = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
                            } else {
                                s = Html.fromHtml(message);
                            }
                            builder.setTitle(R.string.calibrate_complete_title)
                                    .setMessage(s)
                                    .setCancelable(false)
                                    .setNegativeButton(R.string.button_calibrate_close, null);
                            AlertDialog alert = builder.create();
                            alert.show();
                            // The button becomes clickable again only after the result dialog is
                            // shown.
                            buttonCalibrate.setClickable(true);
                        });
                    } else {
                        runOnUiThread(() -> {
                            // Reports how many samples were gathered against the 30 required, for
                            // example 18 of 30 when the minute ran out.
                            final String text = getString(R.string.calibrate_failed_not_enough_rssi_message, calibrationRssiValues.size(), MIN_RSSI_SIZE);
                            Toast.makeText(BeaconActivity.this, text, Toast.LENGTH_LONG).show();
                            if (progressCalibrate.getVisibility() == View.VISIBLE) {
                                progressCalibrate.setVisibility(View.INVISIBLE);
                                labelPercentCalibrate.setText("");
                                labelCalibrate.setText(R.string.button_calibrate);
                            }
                            buttonCalibrate.setClickable(true);
                        });
                    }
                }
            }
        }, INTERVAL_CALIBRATING);
    }

    @Override
    protected List<? extends Region> getRegionRanging() {
        // The region carries all three ids of the passed beacon and is named by its toString.
        // onStop calls this method again and stops a new region built from the same values.
        return new ArrayList<Region>() {{
            add(new Region(
                    extraBeacon.toString(),
                    extraBeacon.getId1(),
                    extraBeacon.getId2(),
                    extraBeacon.getId3())
            );
        }};
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beaconList, Region region) {
        // The sample list, the found flag and the views are updated on the UI thread.
        runOnUiThread(() -> {
            if (beaconList != null && !beaconList.isEmpty()) {
                for (Beacon beacon : beaconList) {
                    // Only the first beacon equal to extraBeacon counts. A match returns early, so
                    // the not-found reset below is skipped.
                    if (extraBeacon.equals(beacon)) {
                        isBeaconFound = true;
                        updateDisplayData(beacon);
                        // Samples are added only between confirmation and the loop's end, while
                        // calibrationStartTime is set.
                        if (calibrationStartTime != null)
                            calibrationRssiValues.add(beacon.getRssi());
                        return;
                    }
                }
            }
            // Reached for a null or empty list or when no entry matches. The screen returns to its
            // not-found state, and the calibration loop keeps waiting without sampling.
            isBeaconFound = false;
            updateDisplayData(null);
        });
    }
}
