/*
 * Stands in for the beacon SDK com.eyro.dalvetix, which no registry serves; written from this
 * app's calls.
 */
package com.eyro.dalvetix;

import com.eyro.dalvetix.beacon.Beacon;

import java.util.Comparator;

public class Utility {
    /** The proximity UUID of Dalvetix beacons, the same value as the app's R.string.dalvetix_uuid. */
    private static final String DALVETIX_UUID = "D4A7E1C0-6B2F-4C1E-9A5D-0F3B8E2C7A11";

    /** Nearest first. */
    public static final Comparator<Beacon> BEACON_DISTANCE_COMPARATOR =
            (a, b) -> Double.compare(a.getDistance(), b.getDistance());

    /** By UUID, then major, then minor. */
    public static final Comparator<Beacon> BEACON_PARAMETER_COMPARATOR = (a, b) -> {
        int result = a.getId1().toString().compareTo(b.getId1().toString());
        if (result == 0) {
            result = Integer.compare(a.getId2().toInt(), b.getId2().toInt());
        }
        return result != 0 ? result : Integer.compare(a.getId3().toInt(), b.getId3().toInt());
    };

    public static boolean isValidDalvetix(Beacon beacon) {
        return beacon.getId1().toString().equalsIgnoreCase(DALVETIX_UUID);
    }
}
