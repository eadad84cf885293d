/*
 * Wraps the platform LE scanner: startBleScan checks the default adapter and either reports why it
 * cannot scan or starts a scan. One shared ScanCallback forwards each result's device, RSSI and
 * raw record bytes to the BLEScanCallback. The scanning flag tells stopBleScan whether there is a
 * scan to stop; it is cleared on stop and when the platform reports a failure.
 */
package com.dalvetix.tools.helper.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

/**
 * Bluetooth LE scan that hands each result to a BLEScanCallback.
 */
public class BLEScanner {
    private final BLEScanCallback callback;
    private BluetoothLeScanner scanner;
    private boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Passes the scan record as raw bytes so the receiver parses the advertisement itself.
            callback.onBleScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanning = false;
            callback.onBleScanFailed(BLEScanState.SCAN_FAILED);
        }
    };

    public BLEScanner(Context context, BLEScanCallback callback) {
        this.callback = callback;
    }

    public void startBleScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            callback.onBleScanFailed(BLEScanState.BLUETOOTH_UNAVAILABLE);
        } else if (!adapter.isEnabled() || (scanner = adapter.getBluetoothLeScanner()) == null) {
            callback.onBleScanFailed(BLEScanState.BLUETOOTH_OFF);
        } else {
            scanner.startScan(scanCallback);
            scanning = true;
        }
    }

    public void stopBleScan() {
        // Checking the flag first means a never-started or failed scan never reaches the scanner
        // field, which stays null if no scan has started.
        if (scanning) {
            scanning = false;
            scanner.stopScan(scanCallback);
        }
    }

    public boolean isScanning() {
        return scanning;
    }
}
