/*
 * Checks the Locate tab of MainActivity against beacons made by the advertise helper. It covers
 * the listed rows and the subtitle count, and the two sort orders with their survival into a new
 * activity. It also covers the dropping of a beacon that is no longer seen, and ranging limited to
 * active predefined regions once the predefined-region flag is on.
 */
package com.dalvetix.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.dalvetix.tools.activity.MainActivity;
import com.dalvetix.tools.helper.SQLiteManager;
import com.dalvetix.tools.helper.SessionManager;
import com.dalvetix.tools.model.RegionScanning;
import com.eyro.dalvetix.beacon.Identifier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

public class LocateTest extends BeaconTestCase {

    /**
     * Reads the label naming the current sort order.
     */
    static String sortLabel(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.rangingSort)).getText().toString();
    }

    @Test
    public void listsTwoBeaconsWithTheirValues() {
        MainActivity activity = startMain();
        advertise(3, true);
        assertEquals("Found 2 beacons", subtitle(activity).toString());
        // The ranges fit a one-metre power of -59 dBm: 10^((-59 + 62)/20) ≈ 1.41 and 10^((-59 +
        // 75)/20) ≈ 6.31.
        assertEquals(A + "|Range: 1.41 m|Major: 1|Minor: 10|RSSI: -62 dBm (1sec ago)|", row(activity, 0));
        assertEquals(B + "|Range: 6.31 m|Major: 7|Minor: 3|RSSI: -75 dBm (1sec ago)|", row(activity, 1));
    }

    @Test
    public void eachSortItemReordersAndTheChoiceSurvivesARestart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = start(first);
        advertise(2, true);
        // Distance order puts D4A7 first. sort_param switches to UUID-Major-Minor order, which
        // puts 8B0C first once the next advertise round arrives.
        assertEquals("D4A78B0C", uuids(activity));
        shadowOf(activity).clickMenuItem(R.id.sort_param);
        advertise(1, true);
        assertEquals("8B0CD4A7", uuids(activity));
        assertEquals("Sorted by UUID-Major-Minor", sortLabel(activity));

        first.pause().stop().destroy();
        // A new activity starts with the stored UUID-Major-Minor order, so the choice outlives the
        // destroyed one.
        activity = startMain();
        assertEquals("Sorted by UUID-Major-Minor", sortLabel(activity));
        advertise(2, true);
        assertEquals("8B0CD4A7", uuids(activity));
        shadowOf(activity).clickMenuItem(R.id.sort_distance);
        advertise(1, true);
        assertEquals("D4A78B0C", uuids(activity));
        assertEquals("Sorted by Beacon Distance", sortLabel(activity));
    }

    @Test
    public void aBeaconThatStopsAdvertisingDropsOff() {
        MainActivity activity = startMain();
        advertise(2, true);
        advertise(7, false);
        // Two rows remain after advertise(7, false); only a further advertise(5, false) brings the
        // count down to one.
        assertEquals(2, list(activity).getChildCount());
        advertise(5, false);
        assertEquals("Found 1 beacons", subtitle(activity).toString());
        assertEquals("D4A7", uuids(activity));
    }

    @Test
    public void withPredefinedRegionsOnOnlyTheActiveOnesAreRanged() {
        for (String uuid : new String[]{A, B}) {
            RegionScanning region = new RegionScanning(uuid, Identifier.fromUuid(UUID.fromString(uuid)), null, null);
            // Only B's region is active; A's is stored but inactive.
            region.setActive(uuid == B);
            SQLiteManager.getInstance().insertData(region);
        }
        MainActivity activity = startMain();
        advertise(2, true);
        // With the predefined-region flag still off, both beacons are listed whatever regions are
        // stored.
        assertEquals("D4A78B0C", uuids(activity));

        activity.findViewById(R.id.tab_region).performClick();
        // The flag is set while Regions is shown, then Locate is shown again. From then on only B,
        // whose region is active, is ranged.
        SessionManager.getInstance().setBoolean("state_predefined_region", true);
        activity.findViewById(R.id.tab_locate).performClick();
        advertise(12, true);
        assertEquals("Found 1 beacons", subtitle(activity).toString());
        assertEquals("8B0C", uuids(activity));
    }
}
