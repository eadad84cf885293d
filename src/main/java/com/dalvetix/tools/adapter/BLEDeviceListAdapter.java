/*
 * Keeps a running list of scanned beacons for a list view. replaceWith merges each scan batch into
 * the list, drops beacons whose signal is reported lost, sorts by the order chosen in
 * SessionManager and notifies the view. getView then renders each beacon's ids, distance, logo,
 * RSSI and time since it was last found into a recycled row whose child views are found by tag and
 * cached in a ViewHolder. The list belongs to the adapter and is changed only inside replaceWith.
 */
package com.dalvetix.tools.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetix.tools.R;
import com.dalvetix.tools.constant.SortingBeacons;
import com.dalvetix.tools.helper.SessionManager;
import com.eyro.dalvetix.Utility;
import com.eyro.dalvetix.beacon.Beacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BLEDeviceListAdapter extends BaseAdapter {
    /**
     * Merged scan results. Matching in replaceWith uses indexOf, so it depends on how Beacon
     * defines equals.
     */
    private final ArrayList<Beacon> beacons;

    public BLEDeviceListAdapter() {
        super();
        beacons = new ArrayList<>();
    }

    /**
     * The first batch on an empty list is copied as-is, without the lost-signal filter. Later
     * batches are merged: a known beacon keeps its stored object and only gets the new RSSI, and
     * an unknown one is appended.
     */
    public void replaceWith(Collection<Beacon> newBeacons) {
        if (this.beacons.isEmpty()) {
            this.beacons.addAll(newBeacons);
        } else {
            for (Beacon bcn : newBeacons) {
                int index = this.beacons.indexOf(bcn);
                if (index == -1) {
                    this.beacons.add(bcn);
                } else {
                    beacons.get(index).setRssiAndUpdateDistance(bcn.getRssi());
                }
            }

            // The survivors go into a new list instead of being removed in place, because removing
            // inside the for-each over beacons would throw ConcurrentModificationException.
            List<Beacon> list = new ArrayList<>();
            for (Beacon beacon : beacons) {
                if (!beacon.isSignalLost()) {
                    // Only lost beacons are dropped. A beacon whose signal is unknown is kept,
                    // with its RSSI reset to 0 and its distance recomputed.
                    if (beacon.isSignalUnknown()) {
                        beacon.setRssiAndUpdateDistance(0);
                        list.add(beacon);
                    } else {
                        list.add(beacon);
                    }
                }
            }
            beacons.clear();
            beacons.addAll(list);
        }

        // The sort order is read from the session on every call. Any value other than DISTANCE or
        // PARAMETER leaves the list in merge order.
        if (SessionManager.getInstance().getSortingBeacons() == SortingBeacons.DISTANCE) {
            Collections.sort(beacons, Utility.BEACON_DISTANCE_COMPARATOR);
        } else if (SessionManager.getInstance().getSortingBeacons() == SortingBeacons.PARAMETER) {
            Collections.sort(beacons, Utility.BEACON_PARAMETER_COMPARATOR);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return beacons.size();
    }

    @Override
    public Beacon getItem(int position) {
        return beacons.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so a beacon's id changes whenever a re-sort moves it.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Context context = viewGroup.getContext();

        if (view == null) {
            // Inflating with a null parent means the root layout params from the row's XML are not
            // applied.
            view = LayoutInflater.from(context).inflate(R.layout.list_item_locate_beacon, null);

            view.setTag(new ViewHolder(view));
        }

        Beacon beacon = getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.labelUUID.setText(beacon.getId1().toUuid().toString().toUpperCase());
        holder.labelRange.setText(context.getString(R.string.locate_range, beacon.getDistance()));

        holder.labelMajor.setText(context.getString(R.string.locate_major, beacon.getId2().toInt()));
        holder.labelMinor.setText(context.getString(R.string.locate_minor, beacon.getId3().toInt()));

        holder.imageLogo.setImageResource((Utility.isValidDalvetix(beacon)) ? R.drawable.dalvetix : R.drawable.cubeaconx);

        // Milliseconds between now on the SystemClock.elapsedRealtime() clock and the beacon's
        // last found time.
        long lastFound = SystemClock.elapsedRealtime() - beacon.getLastFoundTime();

        // Over one second the time is shown in whole seconds by integer division, otherwise in
        // milliseconds. For example, 2500 gives "(2sec ago)", 800 gives "(800ms ago)", and exactly
        // 1000 stays "(1000ms ago)".
        holder.labelRSSI.setText(String.format(Locale.getDefault(), "%s (%d%s ago)", context.getString(R.string.locate_rssi, beacon.getRssi()), (lastFound > 1000) ? lastFound / 1000 : lastFound, (lastFound > 1000) ? "sec" : "ms"));

        return view;
    }

    /**
     * Views are looked up by tag strings, so the row layout must tag them "uuid", "range",
     * "major", "minor", "image" and "rssi". A missing tag leaves the field null and getView then
     * throws.
     */
    static class ViewHolder {
        final TextView labelUUID, labelRange, labelMajor, labelMinor, labelRSSI;

        final ImageView imageLogo;

        ViewHolder(View view) {
            labelUUID = view.findViewWithTag("uuid");
            labelRange = view.findViewWithTag("range");
            labelMajor = view.findViewWithTag("major");
            labelMinor = view.findViewWithTag("minor");
            imageLogo = view.findViewWithTag("image");
            labelRSSI = view.findViewWithTag("rssi");
        }
    }
}
