/*
 * Shows a two-row single-choice dialog for the beacon connection mode and sends the picked mode to
 * the hosting ConfigCardActivity. The current mode and a CharacteristicInfo travel through the
 * fragment arguments. The row index is the mode itself, so mode 0 is row 0 and mode 1 is row 1. On
 * OK the index is written into the CharacteristicInfo as a decimal string and passed with it to
 * modifyConnectionMode.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class ConnectionModeFragment extends DialogFragment implements OnClickListener {
    public static final String PARAM = "CurrentConnectionMode";
    public static final String PARAM_INFO = "CurrentConnectionModeCharacteristic";

    private SimpleAdapter adapter;
    private ListView listView;
    
    private final String[] from = {"label"};
    private final int[] to = {android.R.id.text1};
    
    /**
     * Row order defines the mode values: a row's position is the mode number sent on OK.
     */
    private final List<Map<String, String>> mapList = new ArrayList<Map<String, String>>() {{
        add(new HashMap<String, String>() {{
            put("label", "0 - Allow connect & modify beacon parameters");
        }});
        add(new HashMap<String, String>() {{
            put("label", "1 - Disallow to connect to beacon");
        }});
    }};
    
    public static ConnectionModeFragment getInstance(int value, CharacteristicInfo info) {
        ConnectionModeFragment fragment = new ConnectionModeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM, value);
        bundle.putParcelable(PARAM_INFO, info);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
            .setTitle(R.string.update_dialog_connection_mode_title)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.ok, null);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dialog_connection_mode, null);
        listView = view.findViewById(R.id.listview);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new SimpleAdapter(getContext(), mapList, android.R.layout.simple_list_item_checked, from, to);
        listView.setAdapter(adapter);
        int value = getArguments().getInt(PARAM);
        // The stored mode is used directly as the list position to check, which only lines up
        // because rows are ordered by mode.
        listView.setItemChecked(value, true);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Replacing the OK button's click handler after show routes the click to onClick instead
        // of AlertDialog's automatic close.
        dialog.setOnShowListener(d -> {
            Button ok = dialog.getButton(Dialog.BUTTON_POSITIVE);
            ok.setOnClickListener(this);
        });
        return dialog;
    }
    
    @Override
    public void onClick(View view) {
        ConfigCardActivity activity = (ConfigCardActivity) getActivity();
        CharacteristicInfo info = getArguments().getParcelable(PARAM_INFO);
        if (info != null) {
            // The second row gives mode 1, stored in the info as "1" and passed to the activity as
            // the int 1.
            int mode = listView.getCheckedItemPosition();
            String v = String.valueOf(mode);
            info.setCharacteristicData(v);
            activity.modifyConnectionMode(mode, info);
        }
        // Closes the dialog even when no CharacteristicInfo was supplied.
        dismiss();
    }
}
