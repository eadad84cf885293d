/*
 * Shows a single-choice dialog of six transmission power levels and preselects the one passed in
 * as the current value. Pressing OK writes the chosen level number into the given
 * CharacteristicInfo, passes it to ConfigCardActivity.modifyTransmissionPower and then closes the
 * dialog. The hosting activity must be a ConfigCardActivity.
 */
package com.dalvetix.tools.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalvetix.config.CharacteristicInfo;
import com.dalvetix.tools.R;
import com.dalvetix.tools.activity.ConfigCardActivity;
import com.dalvetix.tools.model.TransmissionPower;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransmissionPowerFragment extends DialogFragment implements View.OnClickListener {

    public static final String PARAM_TXPOW = "CurrentTransmissionPower";
    public static final String PARAM_TXPOW_INFO = "CurrentTransmissionPowerCharacteristic";

    private ListView listView;
    private SimpleAdapter adapter;

    /**
     * Backing rows for the SimpleAdapter; from and to map each row's "label" entry into text1 of
     * the checked list item.
     */
    private final List<Map<String,String>> mapList= new ArrayList<>();
    private final String[] from = new String[] { "label" };
    private final int[] to = new int[] { android.R.id.text1 };

    /**
     * Only the level numbers 1 to 6 are compared and sent. The dBm and meter strings are for
     * display only, and list positions follow this array's order.
     */
    private final TransmissionPower[] values = {
            new TransmissionPower(1, "-20 dBm", "7 meters"),
            new TransmissionPower(2, "-16 dBm", "10 meters"),
            new TransmissionPower(3, "-12 dBm", "15 meters"),
            new TransmissionPower(4, "-8 dBm", "22 meters"),
            new TransmissionPower(5, "-4 dBm", "34 meters"),
            new TransmissionPower(6, "0 dBm", "50 meters")
    };

    public static TransmissionPowerFragment getInstance(int currentTxPower, CharacteristicInfo pCharInfo) {
        TransmissionPowerFragment fragment = new TransmissionPowerFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_TXPOW, currentTxPower);
        args.putParcelable(PARAM_TXPOW_INFO, pCharInfo);

        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK listener is null here and is attached in onShow. getButton only returns the
        // button once the dialog is shown, and a click then runs onClick rather than the builder's
        // auto-dismiss. Cancel keeps its default dismiss.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.update_dialog_txpower_title)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.ok, null);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_transmission_power, null);
        listView = view.findViewById(R.id.listview);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        adapter = new SimpleAdapter(getContext(), mapList,
                android.R.layout.simple_list_item_checked,
                from,
                to);
        listView.setAdapter(adapter);
        // Must run after setAdapter so that notifyDataSetChanged reaches the list.
        initListValues();

        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(this);
        });

        return dialog;
    }

    private void initListValues() {
        // A missing key reads as 0, which matches no level, so the first row stays selected.
        @SuppressWarnings("ConstantConditions") int currentTxPower = getArguments().getInt(PARAM_TXPOW);
        int selectedIndex = 0;

        // Set data to the list.
        for (int i = 0; i < values.length; i++) {
            final TransmissionPower tx = values[i];
            // For example, a current value of 4 checks index 3, the "-8 dBm" row.
            if (tx.getValue() == currentTxPower) {
                selectedIndex = i;
            }

            // A row label reads, for example, "4 (-8 dBm) ~> 22 meters".
            Map<String,String> map = new HashMap<String,String>() {{
                put("label", tx.getValue() + " (" + tx.getDbmValue() + ") ~> " + tx.getMeters());
            }};
            mapList.add(map);
        }
        adapter.notifyDataSetChanged();

        // Checking a row up front means getCheckedItemPosition in onClick always returns a valid
        // index, even if the user taps nothing.
        listView.setItemChecked(selectedIndex, true);
    }

    @Override
    public void onClick(View view) {
        ConfigCardActivity activity = (ConfigCardActivity) getActivity();

        //noinspection ConstantConditions
        CharacteristicInfo characteristicInfo = getArguments().getParcelable(PARAM_TXPOW_INFO);
        // Without characteristic info the dialog just closes and nothing is sent.
        if (characteristicInfo != null) {
            int selected = listView.getCheckedItemPosition();
            TransmissionPower txPower = values[selected];

            // The level number is sent as text, for example "1" through "6".
            String data = String.valueOf(txPower.getValue());
            characteristicInfo.setCharacteristicData(data);

            activity.modifyTransmissionPower(data, characteristicInfo);
        }

        dismiss();
    }
}
