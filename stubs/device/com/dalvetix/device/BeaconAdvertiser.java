/*
 * Stand-in for iBeacon hardware (test code, not shipped): it builds the advertisement an iBeacon
 * sends and hands it, at a given RSSI, to every Bluetooth LE scan callback the app has started,
 * through Robolectric's Bluetooth shadows. A beacon that "stops advertising" is simply not sent
 * again.
 */
package com.dalvetix.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

public final class BeaconAdvertiser {

    private BeaconAdvertiser() {
    }

    /** Flags, then the manufacturer-specific field: company id, 0x02 0x15, UUID, major, minor, power. */
    public static byte[] iBeaconRecord(UUID uuid, int major, int minor, int txPower) {
        return ByteBuffer.allocate(30)
                .put(new byte[]{2, 0x01, 0x06, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) txPower)
                .array();
    }

    /** Delivers one advertisement from the device at this address to every running scan. */
    public static void advertise(String address, byte[] scanRecord, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(scanRecord), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public static void advertise(String address, UUID uuid, int major, int minor, int txPower, int rssi) {
        advertise(address, iBeaconRecord(uuid, major, minor, txPower), rssi);
    }
}
