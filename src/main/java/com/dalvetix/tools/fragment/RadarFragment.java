/*
 * Draws ranged beacons on a RadarView and reports their count in the host's action bar subtitle.
 * The binding, callback, visibility and teardown flow matches the list fragment: onAttach binds,
 * onBeaconServiceConnect starts ranging per region, didRangeBeaconsInRegion merges the per-region
 * results on the UI thread, and onDestroy unbinds.
 */
package com.dalvetix.tools.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvetix.tools.R;
import com.dalvetix.tools.callback.ActionBarListener;
import com.dalvetix.tools.helper.RadarView;
import com.dalvetix.tools.helper.SQLiteManager;
import com.dalvetix.tools.helper.SessionManager;
import com.dalvetix.tools.model.RegionScanning;
import com.eyro.dalvetix.beacon.Beacon;
import com.eyro.dalvetix.beacon.BeaconConsumer;
import com.eyro.dalvetix.beacon.BeaconManager;
import com.eyro.dalvetix.beacon.BeaconParser;
import com.eyro.dalvetix.beacon.RangeNotifier;
import com.eyro.dalvetix.beacon.Region;
import com.eyro.dalvetix.beacon.logging.LogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows beacons ranged in all active regions on a RadarView. It follows the same bind, range and
 * visibility rules as LocateFragment.
 */
public class RadarFragment extends Fragment implements RangeNotifier, BeaconConsumer {

    private static final String TAG = RadarFragment.class.getSimpleName();
    private BeaconManager beaconManager;
    private ActionBarListener listener;
    private RadarView view;
    /**
     * Keeps the most recent beacons for each region, so the radar shows the union of every
     * region's latest report; it is touched only on the UI thread.
     */
    private final Map<Region, Collection<Beacon>> mapRegionBeacons = new HashMap<>();

    public RadarFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A new RadarView is made each time the view is created and starts empty; beacons already
        // in the map appear only after the next ranging callback.
        view = new RadarView(getContext());
        view.clearBeaconList();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast enforces that the host implements ActionBarListener, failing at attach time
            // with the context named in the message.
            listener = (ActionBarListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ActionBarListener");
        }

        beaconManager = BeaconManager.getInstanceForApplication(getContext());
        BeaconParser iBeaconLayout = new BeaconParser().setBeaconLayout(
                "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        // Replaces every parser on the manager with this single layout, the same one the list
        // fragment installs.
        beaconManager.getBeaconParsers().clear();
        beaconManager.getBeaconParsers().add(iBeaconLayout);
        beaconManager.addRangeNotifier(this);
        // bind calls back through this class's bindService and getApplicationContext, which need
        // the fragment's context, so this must run after super.onAttach.
        beaconManager.bind(this);
    }

    /**
     * Callback yang memberi tahu pada tampilan RadarFragment bahwa terdapat
     * beacon di sekitar.
     *
     * @param beacons beacon yang ditemukan
     * @param region  region tempat beacon berada
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        if (getActivity() != null) {
            // The callback may arrive off the UI thread; the map and the radar are updated only
            // inside this runnable.
            getActivity().runOnUiThread(() -> {
                mapRegionBeacons.put(region, beacons);
                List<Beacon> beaconList = new ArrayList<>();
                for (Map.Entry<Region, Collection<Beacon>> entry : mapRegionBeacons.entrySet()) {
                    beaconList.addAll(entry.getValue());
                }
                // The count comes from the merged list itself. For example, regions reporting 3
                // and 0 beacons give a subtitle built from 3.
                int size = beaconList.size();
                // getHost() guards against a runnable that runs after the fragment has detached,
                // when getString and the listener are no longer usable.
                if (listener != null && getHost() != null) {
                    listener.setSubtitle(size > 0 ? getString(R.string.found_beacon, size) :
                            getString(R.string.bluetooth_scanning));
                }
                // A callback that arrives between onAttach and view creation has no view to fill.
                if (this.view != null) this.view.setBeaconList(beaconList);
            });
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        try {
            // A RemoteException on any region ends the loop and is only logged, so the regions
            // after it stay unranged.
            for (RegionScanning region : getRegionScannings()) {
                beaconManager.startRangingBeaconsInRegion(region);
            }
        } catch (RemoteException e) {
            LogManager.e(TAG, "Error while start to ranging beacon, " + e);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before onAttach the manager is null and the hint changes nothing; afterwards it stops or
        // restarts ranging.
        if (beaconManager != null) {
            if (!isVisibleToUser) {
                stopScanning();
            } else {
                onBeaconServiceConnect();
            }
        }
    }

    private List<RegionScanning> getRegionScannings() {
        List<RegionScanning> regionList;

        // When the predefined-region flag is on, only active rows from the REGION table are
        // ranged; when it is off, a single region with only its id set is used.
        if (SessionManager.getInstance().getBoolean("state_predefined_region")) {
            JSONArray array = SQLiteManager.getInstance().selectData("REGION");
            regionList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObj = array.optJSONObject(i);
                RegionScanning region = RegionScanning.createFromJSON(jsonObj);
                if (region.isActive()) {
                    regionList.add(region);
                }
            }
        } else {
            regionList = new ArrayList<RegionScanning>() {{
                add(new RegionScanning("com.dalvetix.tools.REGION_RANGING", null, null, null));
            }};
        }

        return regionList;
    }

    public void stopScanning() {
        try {
            for (RegionScanning region : getRegionScannings()) {
                // Stops ranging for the list as built now; a RemoteException ends the loop without
                // any log entry.
                beaconManager.stopRangingBeaconsInRegion(region);
            }
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public void onDestroy() {
        // mengakhiri seluruh proses scanning
        if (beaconManager != null) beaconManager.removeRangeNotifier(this);
        if (beaconManager != null && beaconManager.isBound(this)) {
            beaconManager.unbind(this);
        }
        // Cleared so that a later instance does not start with stale beacons.
        mapRegionBeacons.clear();

        super.onDestroy();
    }

    @Override
    public Context getApplicationContext() {
        // These BeaconConsumer hooks use getContext(), which is null after detach, so the manager
        // must call them only while the fragment is attached.
        return getContext().getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        getContext().unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return getContext().bindService(intent, serviceConnection, i);
    }

}
