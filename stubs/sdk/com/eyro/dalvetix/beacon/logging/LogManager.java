/*
 * Stands in for the beacon SDK com.eyro.dalvetix, which no registry serves; written from this
 * app's calls.
 */
package com.eyro.dalvetix.beacon.logging;

import android.util.Log;

public class LogManager {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
