/*
 * Keeps app-wide settings in one private SharedPreferences file behind a static instance:
 * initialize creates it from the application context, and getInstance returns it, null until then.
 * Booleans are read and written by caller-supplied key and default to false. The beacon sorting
 * choice is stored as its enum name. Writes use apply, so the disk write is queued while later
 * reads from this instance already see the new value.
 */
package com.dalvetix.tools.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvetix.tools.constant.SortingBeacons;

/**
 * Session values kept in SharedPreferences; initialize must be called before getInstance.
 */
public class SessionManager {
    private static final String PREF_NAME = "DalvetixToolsSession";
    private static final String KEY_SORTING = "sorting_beacons";

    private static SessionManager instance = null;

    private final SharedPreferences preferences;

    /**
     * Always replaces the instance, so a new application context gets its own preferences.
     * @param context The context.
     */
    public static void initialize(Context context) {
        instance = new SessionManager(context.getApplicationContext());
    }

    public static SessionManager getInstance() {
        return instance;
    }

    private SessionManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        // Absent keys read as false.
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public SortingBeacons getSortingBeacons() {
        // Read back with valueOf, so DISTANCE is returned when nothing is saved; a stored name
        // that matches no constant makes valueOf throw.
        return SortingBeacons.valueOf(preferences.getString(KEY_SORTING, SortingBeacons.DISTANCE.name()));
    }

    public void setSortingBeacons(SortingBeacons sorting) {
        preferences.edit().putString(KEY_SORTING, sorting.name()).apply();
    }
}
