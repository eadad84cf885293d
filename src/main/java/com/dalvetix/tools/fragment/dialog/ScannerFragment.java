/*
 * Shows a dialog that runs a Bluetooth LE scan, lists matching devices and hands the tapped one to
 * the parent fragment. onCreate builds the BLEScanner, and onCreateDialog wires the list and
 * button and then starts the first scan. Scan results arrive in mLEScanCallback and are filtered
 * there, then posted to the UI thread into mAdapter. A scan ends when the 7.5 s timer fires, a
 * device is tapped or the view is destroyed. The parent fragment must implement
 * ScannerFragmentListener and also be a ConfigFragment, because both are cast from
 * getParentFragment().
 */
package com.dalvetix.tools.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dalvetix.config.DalvetixCard;
import com.dalvetix.config.DalvetixDevKit;
import com.dalvetix.config.DalvetixDevice;
import com.dalvetix.config.ScannerServiceParserV1;
import com.dalvetix.config.ScannerServiceParserV2;
import com.dalvetix.tools.R;
import com.dalvetix.tools.adapter.DeviceListAdapter;
import com.dalvetix.tools.callback.ScannerFragmentListener;
import com.dalvetix.tools.fragment.ConfigFragment;
import com.dalvetix.tools.helper.scanner.BLEScanCallback;
import com.dalvetix.tools.helper.scanner.BLEScanState;
import com.dalvetix.tools.helper.scanner.BLEScanner;

import java.util.UUID;

public class ScannerFragment extends DialogFragment {
    private static final String TAG = "ScannerFragment";
    private static final String PARAM_UUID = "param_uuid";

    // The scan is stopped automatically after this time.
    private static final long SCAN_DURATION = 7500L;

    public static final int NO_RSSI = -1000;

    /**
     * Bound to the looper of the thread that constructs the fragment; its only use is the delayed
     * automatic stop posted by startScan.
     */
    private final Handler mHandler = new Handler();

    private Button mScanButton;
    private BLEScanner mBLEScanner;
    private UUID mUuid;
    private DeviceListAdapter mAdapter;

    /**
     * The UUID is wrapped in a ParcelUuid so it can go into the arguments Bundle; onCreate unwraps
     * it into mUuid.
     */
    public static ScannerFragment getInstance(UUID uuid) {
        ScannerFragment fragment = new ScannerFragment();
        Bundle args = new Bundle();

        ParcelUuid pu = new ParcelUuid(uuid);
        args.putParcelable(PARAM_UUID, pu);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Receives each advertisement seen during a scan; per the note in addOrUpdateScannedDevice, it
     * runs off the UI thread.
     */
    private final BLEScanCallback mLEScanCallback = new BLEScanCallback() {

        @Override
        public void onBleScan(BluetoothDevice device, int rssi, byte[] bytes) {
            if (device != null) {
                // A device whose trimmed name equals "Beacon Config", ignoring case, is decoded
                // with the V1 parser against mUuid. Every other device, including one with a null
                // name, is tried as a DalvetixCard.
                if (device.getName() != null && device.getName().trim().equalsIgnoreCase("Beacon Config")) {
                    ScannerServiceParserV1 parser = ScannerServiceParserV1.getParser();
                    try {
                        parser.decodeDeviceAdvData(bytes, mUuid);
                        if (parser.isValidSensor()) {
                            addOrUpdateScannedDevice(new DalvetixDevKit(device, rssi));
                        }
                    } catch (Exception exception) {
                        Log.w(TAG, "Invalid data in Advertisement packet " + exception.toString());
                    }
                } else {
                    DalvetixCard card = new DalvetixCard(bytes, device, rssi);
                    Log.d("DEBUG", "UUID: " + ScannerServiceParserV2.formatUUIDString(bytes));
                    // A card is listed only if it passes the V2 or V3 validity check.
                    if (card.isValidDeviceV2() || card.isValidDeviceV3()) {
                        addOrUpdateScannedDevice(card);
                    }
                }
            }
        }

        // Scan failures are ignored, so the list simply stays as it is.
        @Override
        public void onBleScanFailed(BLEScanState status) {
            /* noop */
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // getArguments() is assumed non-null, so the fragment must be created through getInstance;
        // mUuid ends up null if the key is missing.
        ParcelUuid pu = getArguments().getParcelable(PARAM_UUID);
        mUuid = (pu != null) ? pu.getUuid() : null;

        // The scanner must exist before onCreateDialog runs, because that method may call
        // startScan.
        mBLEScanner = new BLEScanner(getContext(), mLEScanCallback);
    }

    @Override
    public void onDestroyView() {
        // Stopping here keeps scan results from being fed into the adapter of a dialog that is
        // going away.
        stopScan();

        super.onDestroyView();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate custom view
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_scanner_device_selection, null);
        ListView listview = dialogView.findViewById(android.R.id.list);
        listview.setEmptyView(dialogView.findViewById(android.R.id.empty));

        // configure the list view
        listview.setAdapter(mAdapter = new DeviceListAdapter(getActivity()));

        // The dialog is created before the listeners so the button lambda can capture it and
        // cancel it.
        final AlertDialog dialog = builder.setView(dialogView).create();

        //noinspection ConstantConditions
        listview.setOnItemClickListener((adapterView, view, position, id) -> {
            // The scan is stopped before dismiss(). dismiss() leads to onDismiss and the parent's
            // onDismissScanner, and only then is the selection reported to the parent.
            stopScan();

            dismiss();

            ScannerFragmentListener listener = (ScannerFragmentListener) getParentFragment();
            DalvetixDevice device = (DalvetixDevice) mAdapter.getItem(position);
            listener.onDeviceSelected(device.getDevice(), device.getBeaconType());
        });

        // This single button toggles: while a scan runs it cancels the whole dialog, and after the
        // scan ends it starts a new one. startScan and stopScan swap its label to match.
        mScanButton = dialogView.findViewById(R.id.action_cancel);
        mScanButton.setOnClickListener(v -> {
            if (v.getId() == R.id.action_cancel) {
                // Handle clear button
                if (mBLEScanner.isScanning()) {
                    dialog.cancel();
                } else {
                    startScan();
                }
            }
        });

        // After a recreation the dialog starts with an empty adapter and no scan, so the user has
        // to press the button to scan again.
        if (savedInstanceState == null) {
            startScan();
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // Runs on every dismissal, whether by item tap or by cancel.
        ConfigFragment parentFragment = (ConfigFragment) getParentFragment();
        parentFragment.onDismissScanner();
    }


    /**
     * Needs mAdapter and mScanButton, so it can only be called after onCreateDialog has set them.
     * Each scan starts from an empty list.
     */
    private void startScan() {
        mAdapter.clearDevices();
        mScanButton.setText(R.string.scanner_action_cancel);

        mBLEScanner.startBleScan();

        mHandler.postDelayed(() -> {
            if (mBLEScanner.isScanning()) {
                stopScan();
            }
        }, SCAN_DURATION);
    }

    /**
     * Does nothing when no scan is running, so the timer, item clicks and onDestroyView can all
     * call it without checking first.
     */
    private void stopScan() {
        if (mBLEScanner.isScanning()) {
            mScanButton.setText(R.string.scanner_action_scan);
            mBLEScanner.stopBleScan();
        }
    }


    /**
     * When the fragment is detached, getActivity() is null and the device is dropped instead of
     * touching the adapter.
     */
    private void addOrUpdateScannedDevice(final DalvetixDevice device) {
        // Called on Background thread
        // UI updates must run on UI thread
        //noinspection ConstantConditions
        if (getActivity() != null) {
            //noinspection ConstantConditions
            getActivity().runOnUiThread(() -> mAdapter.addOrUpdateDevice(device));
        }
    }

}
