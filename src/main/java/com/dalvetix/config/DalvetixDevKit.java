/*
 * Represents a development-kit beacon: just a Bluetooth device and a mutable RSSI, always
 * reporting the DEVKIT type.
 */
package com.dalvetix.config;

import android.bluetooth.BluetoothDevice;

public class DalvetixDevKit implements DalvetixDevice {

    private final BluetoothDevice device;
    private int rssi;

    public DalvetixDevKit(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    /**
     * Equality depends only on the device's MAC address, so a later scan of the same kit with a
     * different RSSI compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DalvetixDevKit) {
            DalvetixDevKit that = (DalvetixDevKit) o;
            return device.getAddress().equals(that.device.getAddress());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public BeaconType getBeaconType() {
        return BeaconType.DEVKIT;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }
}
