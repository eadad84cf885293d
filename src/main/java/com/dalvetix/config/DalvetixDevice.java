package com.dalvetix.config;

import android.bluetooth.BluetoothDevice;

/**
 * Common view of a scanned beacon: its type, Bluetooth device, and updatable signal strength.
 */
public interface DalvetixDevice {

    public BeaconType getBeaconType();

    public int getRssi();

    public void setRssi(int rssi);

    public BluetoothDevice getDevice();

}
