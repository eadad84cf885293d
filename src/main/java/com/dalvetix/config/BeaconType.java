/*
 * Lists the beacon kinds, each tied to a fixed device version number returned by getDeviceVersion.
 */
package com.dalvetix.config;

public enum  BeaconType {
    DEVKIT(100),
    CARD(200),
    CARD2(201);

    private int deviceVersion;

    BeaconType(int deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public int getDeviceVersion() {
        return deviceVersion;
    }
}
