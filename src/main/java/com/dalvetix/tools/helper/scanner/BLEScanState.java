package com.dalvetix.tools.helper.scanner;

/**
 * Why a scan could not run.
 */
public enum BLEScanState {
    BLUETOOTH_UNAVAILABLE,
    BLUETOOTH_OFF,
    SCAN_FAILED
}
