/*
 * Drives a fixed configuration card list. titleList defines sixteen rows of three kinds, data,
 * space and menu, and getCount returns that size whatever characteristic data has arrived.
 * Characteristic values in infoList are loaded by updateList and replaced one at a time by
 * updateInfo. getView pairs each data row with the infoList entry at the same position, so the
 * list given to updateList must follow the order of the ten data rows at positions 0 to 9. Space
 * rows show only the spacer layout, and menu rows show a title with an empty subtitle.
 */
package com.dalvetix.tools.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvetix.config.CharacteristicInfo;
import com.dalvetix.tools.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigCardAdapter extends BaseAdapter {
    /**
     * Built by double-brace initialisation, so each list and map is an anonymous subclass. Every
     * row needs a "type" key, because getView calls equals on it directly. Space rows have no
     * "title".
     */
    private final List<Map<String, String>> titleList = new ArrayList<Map<String, String>>() {
        {
            add(new HashMap<String, String>() {{
                put("title", "Battery Level");
                put("type", "data");
            }});
            add(new HashMap<String, String>() {{
                put("title", "Proximity UUID");
                put("type", "data");
            }});
            add(new HashMap<String, String>() {{
                put("title", "Major");
                put("type", "data");
            }});
            add(new HashMap<String, String>() {{
                put("title", "Minor");
                put("type", "data");
            }});
            add(new HashMap<String, String>() {{
                put("title", "Measured Distance");
                put("type", "data");
            }});
            add(new HashMap<String, String>() {{
                put("title", "Transmission Power");
                put("type", "data");
            }});
            add(new HashMap<String, String>() {{
                put("title", "Broadcasting Interval");
                put("type", "data");
            }});
            add(new HashMap<String, String>() {{
                put("title", "Serial ID");
                put("type", "data");
            }});
            add(new HashMap<String, String>() {{
                put("title", "Beacon Name");
                put("type", "data");
            }});
            add(new HashMap<String, String>() {{
                put("title", "Connection Mode");
                put("type", "data");
            }});
            add(new HashMap<String, String>() {{
                put("type", "space");
            }});
            add(new HashMap<String, String>() {{
                put("title", "Device Information");
                put("type", "menu");
            }});
            add(new HashMap<String, String>() {{
                put("type", "space");
            }});
            add(new HashMap<String, String>() {{
                put("title", "Change Password");
                put("type", "menu");
            }});
            add(new HashMap<String, String>() {{
                put("title", "Save Configuration");
                put("type", "menu");
            }});
            add(new HashMap<String, String>() {{
                put("type", "space");
            }});
        }
    };

    /**
     * Entry i holds the value shown under data row i.
     */
    private final List<CharacteristicInfo> infoList = new ArrayList<>();

    /**
     * Replaces all values at once and redraws.
     */
    public void updateList(List<CharacteristicInfo> list) {
        infoList.clear();
        infoList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Finds the stored entry through CharacteristicInfo.equals and swaps in the new object. Info
     * with no equal entry is ignored, and no redraw happens.
     */
    public void updateInfo(CharacteristicInfo info) {
        int index = infoList.indexOf(info);
        if (index != -1) {
            infoList.set(index, info);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return titleList.size();
    }

    /**
     * Counts only the characteristic values received, unlike getCount, which counts all sixteen
     * rows.
     */
    public int getInfoCount() {
        return infoList.size();
    }

    @Override
    public Object getItem(int position) {
        return titleList.get(position);
    }

    /**
     * Returns null instead of throwing when position is outside infoList, including negative
     * positions. getView relies on this to show a blank subtitle before data arrives.
     */
    public CharacteristicInfo getCharacterInfo(int position) {
        CharacteristicInfo info = null;

        try {
            info = infoList.get(position);
        } catch (IndexOutOfBoundsException ex) {

        }

        return info;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflating against the parent with attachToRoot false keeps the layout params from
            // the XML without adding the view to the parent.
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_card, viewGroup, false);
        }

        Map<String, String> row = titleList.get(position);
        // All three row kinds share one layout, so each branch below sets the visibility of all
        // three views. Otherwise a recycled view would keep the state of the row it last showed.
        TextView title = view.findViewById(android.R.id.text1);
        TextView subtitle = view.findViewById(android.R.id.text2);
        RelativeLayout layout = view.findViewById(R.id.space);

        if (row.get("type").equals("space")) {
            title.setVisibility(View.GONE);
            subtitle.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
        } else if (row.get("type").equals("data")) {
            title.setVisibility(View.VISIBLE);
            subtitle.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);

            title.setText(row.get("title"));
            // Reads infoList by row position; a row whose characteristic has not arrived is blank.
            CharacteristicInfo info = getCharacterInfo(position);
            subtitle.setText(info == null ? "" : info.getCharacteristicData());
        } else {
            title.setVisibility(View.VISIBLE);
            subtitle.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);

            title.setText(row.get("title"));
            // Cleared explicitly because a recycled view may still hold a data value.
            subtitle.setText("");
        }

        return view;
    }
}
