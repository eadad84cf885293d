/*
 * Lists scanning regions, each row with a switch for its active state and a subtitle. Toggling the
 * switch writes the new state into the region object and saves it through
 * SQLiteManager.updateData. The adapter keeps its own copy of the regions. insertOrUpdateData
 * replaces an equal region or appends a new one, deleteRegion removes one, and each of them
 * redraws.
 */
package com.dalvetix.tools.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.dalvetix.tools.R;
import com.dalvetix.tools.helper.SQLiteManager;
import com.dalvetix.tools.model.RegionScanning;

import java.util.ArrayList;
import java.util.List;

public class RegionAdapter extends BaseAdapter {
    private final List<RegionScanning> list;

    public RegionAdapter(List<RegionScanning> regions) {
        list = new ArrayList<>();

        replaceData(regions);
    }

    public void replaceData(List<RegionScanning> regions) {
        list.clear();
        list.addAll(regions);

        notifyDataSetChanged();
    }

    public void insertOrUpdateData(RegionScanning region) {
        // Matching uses RegionScanning.equals, and the stored object is replaced by the new one.
        int index = list.indexOf(region);
        if (index != -1) {
            list.set(index, region);
        } else {
            list.add(region);
        }

        notifyDataSetChanged();
    }

    public void deleteRegion(RegionScanning region) {
        // Removes the first equal region, or nothing if none is found. The list is redrawn either
        // way.
        list.remove(region);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_twoline_checked, viewGroup, false);

            view.setTag(new ViewHolder(view));
        }

        RegionScanning region = list.get(i);
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.switchActive.setText(region.getRegionId());
        // detach the recycled row's listener so it does not update the previous region
        holder.switchActive.setOnCheckedChangeListener(null);
        // The state is set while no listener is attached, so binding a row never writes to the
        // database.
        holder.switchActive.setChecked(region.isActive());
        // The lambda captures the region bound in this call, so each toggle updates and saves that
        // row's region.
        holder.switchActive.setOnCheckedChangeListener((buttonView, isChecked) -> {
            region.setActive(isChecked);

            SQLiteManager.getInstance().updateData(region);
        });

        holder.subtitle.setText(region.formatSubtitle());

        return view;
    }

    static class ViewHolder {
        Switch switchActive;

        TextView subtitle;

        /**
         * Looks up the two views by id: the switch also serves as the title, holding the region
         * id.
         */
        public ViewHolder(View view) {
            subtitle = view.findViewById(android.R.id.text2);
            switchActive = view.findViewById(R.id.switch_active);
        }
    }
}
