package com.dalvetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetix.tools.activity.BeaconActivity;
import com.dalvetix.tools.activity.MainActivity;
import com.dalvetix.tools.constant.TabMain;
import com.eyro.dalvetix.beacon.Beacon;

import org.junit.Test;

import java.util.TreeSet;

public class RadarTest extends BeaconTestCase {

    @Test
    public void drawsTheRangedBeaconsAndATouchOnOneOpensItsDetail() {
        MainActivity main = startMain();
        main.findViewById(R.id.tab_radar).performClick();
        advertise(2, true);
        assertEquals("Found 2 beacons", subtitle(main).toString());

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
                    opened.add(((Beacon) intent.getParcelableExtra("extrasBeacon")).getId1().toString());
                }
            }
        }
        assertEquals("[" + B.toLowerCase() + ", " + A.toLowerCase() + "]", opened.toString());
    }
}
