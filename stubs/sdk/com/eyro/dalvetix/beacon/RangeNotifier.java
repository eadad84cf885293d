/*
 * Stands in for the beacon SDK com.eyro.dalvetix, which no registry serves; written from this
 * app's calls.
 */
package com.eyro.dalvetix.beacon;

import java.util.Collection;

public interface RangeNotifier {
    /** Called about once a second for each ranged region with the beacons in it (maybe none). */
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
