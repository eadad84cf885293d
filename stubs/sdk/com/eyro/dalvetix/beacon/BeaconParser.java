/*
 * Stands in for the beacon SDK com.eyro.dalvetix, which no registry serves; written from this
 * app's calls.
 */
package com.eyro.dalvetix.beacon;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes beacons from the manufacturer-specific field (AD type 0xFF) of an advertisement. A
 * layout such as "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24" gives byte ranges (inclusive) counted
 * from the field's first byte, the company id: m the bytes that must match the hex value, each i
 * an identifier, p the signed calibrated power at one metre.
 */
public class BeaconParser {
    private int matchStart;
    private byte[] matchValue = new byte[0];
    private final List<int[]> identifierRanges = new ArrayList<>();
    private int powerOffset;
    private int lastOffset;

    public BeaconParser setBeaconLayout(String layout) {
        for (String term : layout.split(",")) {
            String[] parts = term.trim().split("[:=-]");
            int start = Integer.parseInt(parts[1]), end = Integer.parseInt(parts[2]);
            lastOffset = Math.max(lastOffset, end);
            if (parts[0].equals("m")) {
                matchStart = start;
                matchValue = new byte[end - start + 1];
                for (int i = 0; i < matchValue.length; i++) {
                    matchValue[i] = (byte) Integer.parseInt(parts[3].substring(2 * i, 2 * i + 2), 16);
                }
            } else if (parts[0].equals("i")) {
                identifierRanges.add(new int[]{start, end});
            } else if (parts[0].equals("p")) {
                powerOffset = start;
            } else {
                throw new IllegalArgumentException("Unknown beacon layout term: " + term);
            }
        }
        return this;
    }

    /**
     * The beacon in this raw scan record, or null when no manufacturer-specific field fits the
     * layout.
     */
    public Beacon fromScanData(byte[] scanRecord, int rssi, BluetoothDevice device) {
        for (int i = 0; i + 1 < scanRecord.length && scanRecord[i] != 0; i += (scanRecord[i] & 0xFF) + 1) {
            int end = i + (scanRecord[i] & 0xFF) + 1;
            if (scanRecord[i + 1] == (byte) 0xFF && end <= scanRecord.length) {
                Beacon beacon = fromManufacturerData(Arrays.copyOfRange(scanRecord, i + 2, end), rssi, device);
                if (beacon != null) {
                    return beacon;
                }
            }
        }
        return null;
    }

    private Beacon fromManufacturerData(byte[] data, int rssi, BluetoothDevice device) {
        if (lastOffset >= data.length) {
            return null;
        }
        for (int i = 0; i < matchValue.length; i++) {
            if (data[matchStart + i] != matchValue[i]) {
                return null;
            }
        }
        List<Identifier> identifiers = new ArrayList<>();
        for (int[] range : identifierRanges) {
            identifiers.add(new Identifier(Arrays.copyOfRange(data, range[0], range[1] + 1)));
        }
        return new Beacon(identifiers, device == null ? null : device.getAddress(), rssi, data[powerOffset]);
    }
}
