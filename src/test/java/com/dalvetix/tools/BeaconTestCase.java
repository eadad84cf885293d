package com.dalvetix.tools;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetix.device.BeaconAdvertiser;
import com.dalvetix.tools.activity.MainActivity;

import java.util.UUID;

/** Two stand-in iBeacons: A (the Dalvetix UUID, near) and B (another UUID, far). */
public abstract class BeaconTestCase extends AppTestCase {
    static final String A = "D4A7E1C0-6B2F-4C1E-9A5D-0F3B8E2C7A11", B = "8B0C7E21-3D5A-4F6B-9E1C-2A7D4B6F0C35";

    /** A at -62 dBm and, when b, B at rssiB advertise once a second for the given seconds. */
    static void advertise(int seconds, boolean b, int rssiB) {
        for (int s = 0; s < seconds; s++) {
            BeaconAdvertiser.advertise("C0:00:00:00:00:01", UUID.fromString(A), 1, 10, -59, -62);
            if (b) BeaconAdvertiser.advertise("C0:00:00:00:00:02", UUID.fromString(B), 7, 3, -59, rssiB);
            idleFor(1000);
        }
    }

    static void advertise(int seconds, boolean b) {
        advertise(seconds, b, -75);
    }

    static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.device_list);
    }

    /** The row's texts as the user reads them: UUID|range|major|minor|RSSI. */
    static String row(MainActivity activity, int i) {
        View row = list(activity).getChildAt(i);
        StringBuilder text = new StringBuilder();
        for (String tag : new String[]{"uuid", "range", "major", "minor", "rssi"})
            text.append(((TextView) row.findViewWithTag(tag)).getText()).append('|');
        return text.toString();
    }

    /** The first four UUID characters of each row, in order. */
    static String uuids(MainActivity activity) {
        String text = "";
        for (int i = 0; i < list(activity).getChildCount(); i++) text += row(activity, i).substring(0, 4);
        return text;
    }
}
