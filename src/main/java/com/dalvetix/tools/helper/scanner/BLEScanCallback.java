package com.dalvetix.tools.helper.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the advertisements found by BLEScanner.
 */
public interface BLEScanCallback {
    void onBleScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onBleScanFailed(BLEScanState state);
}
