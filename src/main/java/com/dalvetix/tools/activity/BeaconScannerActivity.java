/*
 * Binds the application-wide BeaconManager and keeps it ranging the regions a subclass supplies.
 * onCreate installs one parser, registers this activity as range notifier and binds. Once the
 * service connects, and again on each resume while bound, every region from getRegionRanging is
 * ranged. onStop stops those regions and onDestroy detaches and unbinds, while subclasses receive
 * results through didRangeBeaconsInRegion.
 */
package com.dalvetix.tools.activity;

import android.os.Bundle;
import android.os.RemoteException;

import com.eyro.dalvetix.beacon.Beacon;
import com.eyro.dalvetix.beacon.BeaconConsumer;
import com.eyro.dalvetix.beacon.BeaconManager;
import com.eyro.dalvetix.beacon.BeaconParser;
import com.eyro.dalvetix.beacon.RangeNotifier;
import com.eyro.dalvetix.beacon.Region;
import com.eyro.dalvetix.beacon.logging.LogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BeaconScannerActivity extends BaseActivity implements RangeNotifier, BeaconConsumer {

    private static final String TAG = BeaconScannerActivity.class.getSimpleName();

    private BeaconManager beaconManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beaconManager = BeaconManager.getInstanceForApplication(this);

        BeaconParser iBeaconLayout = new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");

        // Clearing first leaves the layout below as the only registered parser.
        beaconManager.getBeaconParsers().clear();
        beaconManager.getBeaconParsers().add(iBeaconLayout);
        beaconManager.addRangeNotifier(this);
        beaconManager.bind(this);
    }

    /**
     * The default region has no ids set. Subclasses override this to choose what is ranged, and
     * because start and stop both call it, it must return equal regions each time.
     */
    protected List<? extends Region> getRegionRanging() {
        return new ArrayList<Region>() {{
            add(new Region("com.dalvetix.tools.REGION_RANGING", null, null, null));
        }};
    }

    /**
     * Final, so subclasses change ranging only through getRegionRanging. A RemoteException ends
     * the loop, so later regions are not started.
     */
    @Override
    public final void onBeaconServiceConnect() {
        try {
            for (Region region : getRegionRanging()) {
                beaconManager.startRangingBeaconsInRegion(region);
            }
        } catch (RemoteException e) {
            LogManager.e(TAG, "Error while start to ranging beacon, " + e);
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // override in subclass
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the ranging that onStop stopped, but only when the manager reports this
        // consumer as bound.
        if (beaconManager != null && beaconManager.isBound(this)) {
            onBeaconServiceConnect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Errors while stopping are swallowed so that onStop always completes.
        try {
            for (Region region : getRegionRanging()) {
                beaconManager.stopRangingBeaconsInRegion(region);
            }
        } catch (RemoteException ignored) {
            // ignore
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding only when bound, before super.onDestroy, releases the service connection while
        // the activity is still valid; the shared manager also drops this notifier.
        if (beaconManager != null) beaconManager.removeRangeNotifier(this);
        if (beaconManager != null && beaconManager.isBound(this)) {
            beaconManager.unbind(this);
        }
        super.onDestroy();
    }
}
