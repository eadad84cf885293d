/*
 * Lists Bluetooth devices found by scanning, below a title row. Position 0 is a title from a
 * string resource. Then comes one row per device, ordered by RSSI with the strongest first at
 * insertion time, or a single empty-state row when there are no devices. The three row kinds are
 * reported as separate view types so that ListView hands each layout back only for rows of its own
 * kind. addOrUpdateDevice merges scan results by DalvetixDevice equality, clearDevices empties the
 * list, and card-type devices also show UUID, major, minor and battery level.
 */
package com.dalvetix.tools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetix.config.BeaconType;
import com.dalvetix.config.DalvetixCard;
import com.dalvetix.config.DalvetixDevice;
import com.dalvetix.tools.R;
import com.dalvetix.tools.fragment.dialog.ScannerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ListAdapter for BLE device.
 */

public class DeviceListAdapter extends BaseAdapter {
    /**
     * Device at adapter position p is stored at index p - 1, because row 0 is the title.
     */
    private final List<DalvetixDevice> mListValues = new ArrayList<>();

    private final Context mContext;

    /**
     * View type values must stay between 0 and getViewTypeCount() - 1, as the framework requires.
     */
    private static final int TYPE_TITLE = 0x00;
    private static final int TYPE_ITEM = 0x01;
    private static final int TYPE_EMPTY = 0x02;

    public DeviceListAdapter(Context context) {
        mContext = context;
    }

    /**
     * A known device only has its RSSI copied onto the stored object, and the list is not
     * re-sorted. The order therefore reflects RSSI values as they were at the last insertion, and
     * every other field of the new object is discarded.
     */
    public void addOrUpdateDevice(DalvetixDevice device) {
        int position = mListValues.indexOf(device);
        if (position >= 0) {
            DalvetixDevice old = mListValues.get(position);
            old.setRssi(device.getRssi());
            notifyDataSetChanged();
        } else {
            mListValues.add(device);
            // o2 - o1 sorts in descending order. For o1 = -80 and o2 = -50 the result is 30, so
            // -50 comes first.
            Collections.sort(mListValues, (o1, o2) -> o2.getRssi() - o1.getRssi());
            notifyDataSetChanged();
        }
    }

    public void clearDevices() {
        mListValues.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The extra row is the title. With no devices the second row is the empty-state row, so 0
        // devices gives 2 rows and 3 devices gives 4.
        return mListValues.isEmpty() ? 2 : mListValues.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 returns the title's boxed string resource id, which getView casts back to
        // Integer. The empty-state row has no backing item and getView never asks for one.
        return position == 0 ? R.string.scanner_subtitle__not_bonded : mListValues.get(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Title and empty rows are disabled, so this must be false for isEnabled to be consulted.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_TITLE;
        } else {
            // The last row is the empty-state row only when there are no devices. With devices it
            // is the last device.
            if (position == getCount() - 1 && mListValues.isEmpty()) {
                return TYPE_EMPTY;
            }

            return TYPE_ITEM;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The inflater comes from the constructor's context, not from the parent.
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        int type = getItemViewType(position);

        switch (type) {
            case TYPE_TITLE:
                if (view == null) {
                    view = inflater.inflate(R.layout.list_device_title, parent, false);
                }

                // The title layout's root must itself be a TextView.
                TextView title = (TextView) view;
                title.setText((Integer) getItem(position));

                break;

            case TYPE_ITEM:
                DalvetixDevice device = (DalvetixDevice) getItem(position);
                if (view == null) {
                    view = inflater.inflate(R.layout.list_item_device, parent, false);
                    ViewHolder holder = new ViewHolder(view);
                    view.setTag(holder);
                }

                // Reusing the tag is safe only because view types keep device rows from receiving
                // title or empty views.
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.name.setText(device.getDevice().getName());
                holder.address.setText(mContext.getString(R.string.label_mac_address, device.getDevice().getAddress()));

                // NO_RSSI from ScannerFragment marks a missing reading, and the signal icon is
                // hidden for it.
                if (device.getRssi() != ScannerFragment.NO_RSSI) {
                    // Maps RSSI onto an image level. For example, -60 gives 67, and 100 * 67 / 147
                    // = 45.58, truncated to 45. -127 maps to 0 and 20 maps to 100.
                    final int RSSI_RANGE = 127 + device.getRssi();
                    final int RSSI_MAX = 147;

                    int rssiPercent = (int) ((100.0f * RSSI_RANGE) / RSSI_MAX);
                    holder.rssi.setImageLevel(rssiPercent);
                    holder.rssi.setVisibility(View.VISIBLE);
                } else {
                    holder.rssi.setVisibility(View.GONE);
                }

                // Only card-type devices are cast to DalvetixCard; other types hide the card
                // fields because the cast would fail.
                if (device.getBeaconType() == BeaconType.CARD || device.getBeaconType() == BeaconType.CARD2) {
                    // Set back to visible because a recycled row may have hidden these fields for
                    // a non-card device.
                    holder.uuid.setVisibility(View.VISIBLE);
                    holder.major.setVisibility(View.VISIBLE);
                    holder.minor.setVisibility(View.VISIBLE);
                    holder.battery.setVisibility(View.VISIBLE);

                    DalvetixCard card = (DalvetixCard) device;
                    holder.uuid.setText(mContext.getString(R.string.label_uuid, card.getProximityUUID().toString().toUpperCase()));
                    holder.major.setText(mContext.getString(R.string.label_major, card.getMajor()));
                    holder.minor.setText(mContext.getString(R.string.label_minor, card.getMinor()));
                    // The card's battery level is passed straight to the drawable as its image
                    // level.
                    holder.battery.setImageLevel(card.getBatteryLevel());
                } else {
                    holder.uuid.setVisibility(View.GONE);
                    holder.major.setVisibility(View.GONE);
                    holder.minor.setVisibility(View.GONE);
                    holder.battery.setVisibility(View.GONE);
                }

                break;

            case TYPE_EMPTY:
                if (view == null) {
                    view = inflater.inflate(R.layout.list_device_empty, parent, false);
                }

                break;
        }

        return view;
    }

    /**
     * Caches the child views of a device row, looked up by id.
     */
    private class ViewHolder {
        private TextView name, address, uuid, major, minor;
        private ImageView rssi, battery;

        ViewHolder(View view) {
            name = view.findViewById(R.id.name);
            address = view.findViewById(R.id.address);
            rssi = view.findViewById(R.id.rssi);
            battery = view.findViewById(R.id.battery);
            uuid = view.findViewById(R.id.uuid);
            major = view.findViewById(R.id.major);
            minor = view.findViewById(R.id.minor);
        }
    }
}
