package com.dalvetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetix.device.BeaconAdvertiser;
import com.dalvetix.tools.activity.BeaconActivity;
import com.dalvetix.tools.activity.MainActivity;
import com.dalvetix.tools.constant.TabMain;
import com.eyro.dalvetix.beacon.Beacon;

import java.util.TreeSet;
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

    /** The UUIDs of the beacons the Radar tab draws, found by touching it all over. */
    static String drawn(MainActivity main) {
        View radar = TabMain.RADAR.getFragment().getView();
        assertTrue(radar.getWidth() > 0 && radar.getHeight() > 0);
        radar.draw(new Canvas(Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888)));
        // Icons are 64 px wide at random angles: touch every 32 px and collect what opens.
        TreeSet<String> opened = new TreeSet<>();
        for (int y = 0; y < radar.getHeight(); y += 32) {
            for (int x = 0; x < radar.getWidth(); x += 32) {
                radar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                Intent intent = shadowOf(main).getNextStartedActivity();
                if (intent != null) {
                    assertEquals(BeaconActivity.class.getName(), intent.getComponent().getClassName());
                    opened.add(((Beacon) intent.getParcelableExtra(BeaconActivity.EXTRAS_BEACON)).getId1().toString());
                }
            }
        }
        return opened.toString();
    }
}
