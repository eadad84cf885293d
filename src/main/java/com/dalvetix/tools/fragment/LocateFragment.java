/*
 * Shows beacons found by ranging as a list, with the current sort order and a count in the host's
 * action bar subtitle. onAttach binds the fragment to a BeaconManager as both range notifier and
 * consumer. When the service connects, ranging starts for each region that getRegionScannings
 * returns. Each ranging callback replaces that region's beacons in mapRegionBeacons and rebuilds
 * the list on the UI thread. setUserVisibleHint stops ranging while the page is hidden and starts
 * it again when shown, and onDestroy removes the notifier and unbinds.
 */
package com.dalvetix.tools.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetix.tools.R;
import com.dalvetix.tools.activity.BeaconActivity;
import com.dalvetix.tools.adapter.BLEDeviceListAdapter;
import com.dalvetix.tools.callback.ActionBarListener;
import com.dalvetix.tools.constant.SortingBeacons;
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

public class LocateFragment extends Fragment implements RangeNotifier, BeaconConsumer {

    private static final String TAG = LocateFragment.class.getSimpleName();

    private View rootView;
    private TextView textVisible, textSorting;
    private ListView list;
    private MenuItem listItem;
    private BLEDeviceListAdapter adapter;
    private BeaconManager beaconManager;
    /**
     * Holds the latest beacon collection per region, so one region's report replaces only its own
     * entry; it is read and written only on the UI thread and in onDestroy.
     */
    private final Map<Region, Collection<Beacon>> mapRegionBeacons = new HashMap<>();
    private ActionBarListener listener;

    public LocateFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement ActionBarListener; otherwise attaching fails with a
            // ClassCastException that names the context.
            listener = (ActionBarListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ActionBarListener");
        }

        beaconManager = BeaconManager.getInstanceForApplication(getContext());

        BeaconParser iBeaconLayout = new BeaconParser().setBeaconLayout(
                "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        // Clearing first leaves this one layout as the only parser the manager uses to decode
        // advertisements.
        beaconManager.getBeaconParsers().clear();
        beaconManager.getBeaconParsers().add(iBeaconLayout);
        beaconManager.addRangeNotifier(this);
        // Binding goes through this fragment's bindService and getApplicationContext overrides, so
        // the fragment must already be attached here; ranging starts later, in
        // onBeaconServiceConnect.
        beaconManager.bind(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_locate, container, false);
        textVisible = rootView.findViewById(R.id.rangingTitle);
        textSorting = rootView.findViewById(R.id.rangingSort);
        // The label starts from the sort order stored in SessionManager, so a choice made earlier
        // is shown again when the view is recreated.
        textSorting.setText(getString(R.string.label_sorted_by, SessionManager.getInstance().getSortingBeacons().getDesc()));
        adapter = new BLEDeviceListAdapter();
        list = rootView.findViewById(R.id.device_list);
        list.setAdapter(adapter);
        // The tapped beacon is passed to BeaconActivity under its EXTRAS_BEACON key.
        list.setOnItemClickListener((adapterView, view, i, l) -> {
            final Intent intent = new Intent(getActivity(), BeaconActivity.class);
            intent.putExtra(BeaconActivity.EXTRAS_BEACON, adapter.getItem(i));
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.sliding_left_in,
                    R.anim.sliding_left_out);
        });

        // Without this call the framework never calls onCreateOptionsMenu, and the sort items do
        // not appear.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.locate, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isDone = true;

        switch (item.getItemId()) {
            case R.id.sort_distance:
                // Only the stored setting and the label change here; the adapter is not touched in
                // this method.
                SessionManager.getInstance().setSortingBeacons(SortingBeacons.DISTANCE);
                textSorting.setText(getString(R.string.label_sorted_by, SortingBeacons.DISTANCE.getDesc()));
                break;
            case R.id.sort_param:
                SessionManager.getInstance().setSortingBeacons(SortingBeacons.PARAMETER);
                textSorting.setText(getString(R.string.label_sorted_by, SortingBeacons.PARAMETER.getDesc()));
                break;
            default:
                // Item ids that are not handled fall through to the default behaviour, and its
                // result is returned.
                isDone = super.onOptionsItemSelected(item);
        }
        return isDone;
    }

    /**
     * Callback yang memberi tahu pada tampilan LocateFragment bahwa terdapat
     * beacon di sekitar.
     *
     * @param beacons beacon yang ditemukan
     * @param region  region tempat beacon berada
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        if (getActivity() != null) {
            // The map and the views are changed only inside this runnable, which keeps them on the
            // UI thread.
            getActivity().runOnUiThread(() -> {
                mapRegionBeacons.put(region, beacons);
                // Flattens the regions in HashMap order. For example, if region A reported 2
                // beacons and region B 3, and A then reports 1, the list holds 4.
                List<Beacon> beaconList = new ArrayList<>();
                for (Map.Entry<Region, Collection<Beacon>> entry : mapRegionBeacons.entrySet()) {
                    beaconList.addAll(entry.getValue());
                }
                // getHost() is checked because the runnable can run after the fragment has been
                // detached from its activity.
                if (adapter != null && getHost() != null) {
                    adapter.replaceWith(beaconList);
                }
                if (adapter != null && listener != null && getHost() != null) {
                    int size = adapter.getCount();
                    // The subtitle shows the adapter's count once it is above 0; an empty result
                    // shows the scanning text instead.
                    listener.setSubtitle(size > 0 ? getString(R.string.found_beacon, size) :
                            getString(R.string.bluetooth_scanning));
                }
                if (textVisible != null && getHost() != null)
                    textVisible.setText(getString(R.string.visible_beacon));
            });
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        try {
            // A RemoteException on one region ends the loop, so the regions after it are not
            // ranged; the error is only logged.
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
        // The hint can arrive before onAttach; while beaconManager is null it is ignored.
        if (beaconManager != null) {
            if (!isVisibleToUser) {
                stopScanning();
            } else {
                // Visibility restarts ranging directly through the connect callback, using the
                // region list as it is read at that moment.
                onBeaconServiceConnect();
            }
        }
    }

    private List<RegionScanning> getRegionScannings() {
        List<RegionScanning> regionList;

        // With predefined regions enabled, only rows from the REGION table that are active are
        // ranged, so if none are active nothing is ranged. Otherwise one region is used, with its
        // id set and its three other arguments null.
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
            // Anonymous ArrayList subclass with an instance initializer that adds the single
            // default region.
            regionList = new ArrayList<RegionScanning>() {{
                add(new RegionScanning("com.dalvetix.tools.REGION_RANGING", null, null, null));
            }};
        }

        return regionList;
    }

    public void stopScanning() {
        try {
            for (RegionScanning region : getRegionScannings()) {
                // Stops each region in the freshly built list; a RemoteException silently ends the
                // loop.
                beaconManager.stopRangingBeaconsInRegion(region);
            }
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public void onDestroy() {
        // mengakhiri seluruh proses scanning
        if (beaconManager != null) beaconManager.removeRangeNotifier(this);
        // Unbinds only when bound, which avoids an unbind call for a connection that was never
        // made.
        if (beaconManager != null && beaconManager.isBound(this)) {
            beaconManager.unbind(this);
        }
        mapRegionBeacons.clear();

        super.onDestroy();
    }

    @Override
    public Context getApplicationContext() {
        // These three BeaconConsumer methods delegate to the fragment's context, which is null
        // once detached, so they work only while the fragment is attached.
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
