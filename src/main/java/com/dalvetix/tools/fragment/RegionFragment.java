/*
 * Lists every predefined region stored in the REGION table and lets the user add, edit and delete
 * them. The switch writes the "state_predefined_region" session flag, which the ranging fragments
 * read to choose between these regions and a single default region. While the flag is off, an
 * overlay is shown over the list. Adding and editing go through FormRegionFragment, opened with
 * null for a new region or with the chosen region. Deleting asks for confirmation and then removes
 * the region from both the adapter and the database.
 */
package com.dalvetix.tools.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.dalvetix.tools.R;
import com.dalvetix.tools.adapter.RegionAdapter;
import com.dalvetix.tools.fragment.dialog.FormRegionFragment;
import com.dalvetix.tools.helper.SQLiteManager;
import com.dalvetix.tools.helper.SessionManager;
import com.dalvetix.tools.model.RegionScanning;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Terdapat kemampuan untuk mengakses region yang telah diatur sebelumnya
 * (predefined regions). Kemampuan untuk menambah, menghapus, dan mengedit
 * predefined region dimiliki pada fitur ini. Selain itu, untuk mengakses
 * region yang telah ditentukan juga tersedia pada fitur ini.
 */
public class RegionFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemLongClickListener {

    private RelativeLayout overlay;
    private ListView listView;
    private RegionAdapter adapter;

    public RegionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_region, container, false);
        overlay = view.findViewById(R.id.overlay);
        // Raised above its siblings so that, when visible, it covers the list.
        overlay.bringToFront();
        listView = view.findViewById(R.id.listview);
        listView.setOnItemLongClickListener(this);
        boolean isEnableRegion = SessionManager.getInstance().getBoolean("state_predefined_region");
        Switch isActiveSwitch = view.findViewById(R.id.switch_is_active);
        // The listener is attached before setChecked, so a stored value that differs from the
        // switch's initial state fires onCheckedChanged and sets the overlay to match.
        isActiveSwitch.setOnCheckedChangeListener(this);
        isActiveSwitch.setChecked(isEnableRegion);
        // The adapter starts empty and is filled from the database straight away by
        // updatePredefinedRegionList.
        adapter = new RegionAdapter(new ArrayList<>());
        listView.setAdapter(adapter);
        updatePredefinedRegionList();
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.region, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isDone;
        switch (item.getItemId()) {
            case R.id.add_region:
                // A null argument opens the form for a new region, while editRegion passes an
                // existing one.
                FormRegionFragment.getInstance(null).show(getChildFragmentManager(), null);
                isDone = true;
                break;
            default:
                isDone = super.onOptionsItemSelected(item);
        }
        return isDone;
    }

    public void insertOrUpdateRegion(RegionScanning region) {
        // Changes only the adapter's data; no database write happens in this method.
        adapter.insertOrUpdateData(region);
    }

    private void updatePredefinedRegionList() {
        JSONArray array = SQLiteManager.getInstance().selectData("REGION");
        List<RegionScanning> regionScannings = new ArrayList<>();
        // Unlike the ranging fragments, every row is loaded here, including inactive regions, so
        // all of them can be edited.
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObj = array.optJSONObject(i);
            RegionScanning region = RegionScanning.createFromJSON(jsonObj);
            regionScannings.add(region);
        }
        adapter.replaceData(regionScannings);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        overlay.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        // Stores the flag that decides which regions the ranging fragments start next time they
        // build their region list.
        SessionManager.getInstance().setBoolean("state_predefined_region", isChecked);
    }

    private void editRegion(RegionScanning region) {
        FormRegionFragment.getInstance(region).show(getChildFragmentManager(), null);
    }

    private void deleteRegion(RegionScanning region) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle("Delete Confirmation")
                .setMessage("Do you want to delete regionId-'"
                        .concat(region.getRegionId())
                        .concat("'?"))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    // The row leaves the list before the database delete runs, and the value that
                    // deleteData returns is only logged.
                    adapter.deleteRegion(region);
                    Log.d("DELETE", "ID: " + SQLiteManager.getInstance().deleteData(region));
                }).show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        String[] listOption = new String[]{"Edit", "Delete"};
        // The position is mapped through the adapter, so it must match the adapter's current data
        // order.
        RegionScanning region = (RegionScanning) adapter.getItem(i);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(region.getRegionId())
                .setItems(listOption, (dialogInterface, j) -> {
                    // Index 0 is "Edit" and index 1 is "Delete", matching the order of listOption.
                    switch (j) {
                        case 0:
                            editRegion(region);
                            break;
                        case 1:
                            deleteRegion(region);
                            break;
                        default:
                    }
                }).show();
        // Returning true consumes the long press, so no ordinary item click follows.
        return true;
    }

}
