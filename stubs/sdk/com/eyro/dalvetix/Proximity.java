/*
 * Stands in for the beacon SDK com.eyro.dalvetix, which no registry serves; written from this
 * app's calls.
 */
package com.eyro.dalvetix;

/**
 * How near a beacon is, from its estimated distance in metres: below 0 (no reading) UNKNOWN,
 * below 0.5 m IMMEDIATE, below 4 m NEAR, farther FAR.
 */
public enum Proximity {
    IMMEDIATE, NEAR, FAR, UNKNOWN;

    public static Proximity fromAccuracy(double metres) {
        if (metres < 0) {
            return UNKNOWN;
        }
        return metres < 0.5 ? IMMEDIATE : metres < 4 ? NEAR : FAR;
    }
}
