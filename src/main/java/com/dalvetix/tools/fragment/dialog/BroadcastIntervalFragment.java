/*
 * Shows a single-choice dialog of ten broadcast intervals, from 100 ms to 1000 ms, and hands the
 * picked one to the hosting ConfigCardActivity. getInstance stores the current interval value and
 * a CharacteristicInfo in the arguments. onCreateDialog builds the list, checks the row whose
 * value matches, and wires the OK button once the dialog shows. On OK, the checked row's value
 * becomes a decimal string, is stored into the CharacteristicInfo and is passed to
 * modifyBroadcastInterval before the dialog closes.
 */
package com.dalvetix.tools.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalvetix.config.CharacteristicInfo;
import com.dalvetix.tools.R;
import com.dalvetix.tools.activity.ConfigCardActivity;
import com.dalvetix.tools.model.BroadcastInterval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class BroadcastIntervalFragment extends DialogFragment implements OnClickListener {
    public static final String PARAM_INTERVAL = "CurrentBroadcastInterval";
    public static final String PARAM_INTERVAL_INFO = "CurrentBroadcastIntervalCharacteristic";

    private SimpleAdapter adapter;
    private ListView listView;
    
    /**
     * SimpleAdapter copies the "label" entry of each row map into the text1 view of the checked
     * list item layout.
     */
    private final String[] from = {"label"};
    private final int[] to = {android.R.id.text1};
    
    /**
     * Each entry pairs the number written to the characteristic with its display text; value n is
     * shown as n times 100 ms, so 3 reads "300 ms".
     */
    private final BroadcastInterval[] values = new BroadcastInterval[] {
        new BroadcastInterval(1, "100 ms"),
        new BroadcastInterval(2, "200 ms"),
        new BroadcastInterval(3, "300 ms"),
        new BroadcastInterval(4, "400 ms"),
        new BroadcastInterval(5, "500 ms"),
        new BroadcastInterval(6, "600 ms"),
        new BroadcastInterval(7, "700 ms"),
        new BroadcastInterval(8, "800 ms"),
        new BroadcastInterval(9, "900 ms"),
        new BroadcastInterval(10, "1000 ms")
    };
    
    /**
     * Filled by initListValues in the same order as values, so list position i maps back to
     * values[i].
     */
    private final List<Map<String, String>> mapList = new ArrayList<>();
    
    /**
     * The host must be a ConfigCardActivity, because onClick casts getActivity() to it.
     */
    public static BroadcastIntervalFragment getInstance(int interval, CharacteristicInfo info) {
        BroadcastIntervalFragment fragment = new BroadcastIntervalFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_INTERVAL, interval);
        bundle.putParcelable(PARAM_INTERVAL_INFO, info);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null button listeners here would let AlertDialog close itself on click; the show
        // listener below replaces the OK click handler with this fragment, so onClick runs and
        // calls dismiss itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
            .setTitle(R.string.update_dialog_broadcast_interval_title)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.ok, null);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dialog_broadcast_interval, null);
        listView = view.findViewById(R.id.listview);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new SimpleAdapter(getContext(), mapList, android.R.layout.simple_list_item_checked, from, to);
        listView.setAdapter(adapter);
        // Runs after the adapter is set, since it fills the mapList the adapter wraps and then
        // checks a row in the list view.
        initListValues();
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> {
            Button ok = dialog.getButton(Dialog.BUTTON_POSITIVE);
            ok.setOnClickListener(this);
        });
        return dialog;
    }
    
    private void initListValues() {
        // If no value matches the argument, selectedIndex stays 0 and the 100 ms row is checked; a
        // current value of 7 checks row 6.
        int selectedIndex = 0, current = getArguments().getInt(PARAM_INTERVAL);
        for (int i = 0; i < values.length; i++) {
            final BroadcastInterval interval = values[i];
            if (interval.getValue() == current) {
                selectedIndex = i;
            }
            Map<String, String> map = new HashMap<String, String>() {{
                put("label", interval.getText());
            }};
            mapList.add(map);
        }
        adapter.notifyDataSetChanged();
        listView.setItemChecked(selectedIndex, true);
    }
    
    @Override
    public void onClick(View view) {
        ConfigCardActivity activity = (ConfigCardActivity) getActivity();
        CharacteristicInfo info = getArguments().getParcelable(PARAM_INTERVAL_INFO);
        if (info != null) {
            // The position indexes values directly; row 4 gives value 5, sent as "5".
            int selected = listView.getCheckedItemPosition();
            BroadcastInterval interval = values[selected];
            String v = String.valueOf(interval.getValue());
            info.setCharacteristicData(v);
            activity.modifyBroadcastInterval(v, info);
        }
        // Runs whether or not info was present, so a missing CharacteristicInfo closes the dialog
        // with no change sent.
        dismiss();
    }
}
