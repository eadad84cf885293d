/*
 * Callback that receives the Bluetooth device picked from a scan, along with the beacon type
 * detected for it.
 */
package com.dalvetix.tools.callback;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.dalvetix.config.BeaconType;

public interface ScannerFragmentListener {
    void onDeviceSelected(@NonNull final BluetoothDevice device, BeaconType beaconType);
}
