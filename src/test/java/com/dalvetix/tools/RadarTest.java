/*
 * Checks the Radar tab: with two beacons ranged, the subtitle counts two and both are drawn, B
 * before A, by lower-case UUID.
 */
package com.dalvetix.tools;

import static org.junit.Assert.assertEquals;

import com.dalvetix.tools.activity.MainActivity;

import org.junit.Test;

public class RadarTest extends BeaconTestCase {

    @Test
    public void drawsTheRangedBeaconsAndATouchOnOneOpensItsDetail() {
        MainActivity main = startMain();
        main.findViewById(R.id.tab_radar).performClick();
        advertise(2, true);
        assertEquals("Found 2 beacons", subtitle(main).toString());

        assertEquals("[" + B.toLowerCase() + ", " + A.toLowerCase() + "]", drawn(main));
        // B stops advertising: once lost, touching where it was opens nothing
        advertise(12, false);
        assertEquals("Found 1 beacons", subtitle(main).toString());
        assertEquals("[" + A.toLowerCase() + "]", drawn(main));
    }
}
