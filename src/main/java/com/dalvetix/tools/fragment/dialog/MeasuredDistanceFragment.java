/*
 * Keeps the current RSSI and an optional card row in its arguments, and titles the dialog by
 * whether the row is present. On OK it checks the number before handing it on. A refused value
 * leaves the dialog open with an error. A valid one goes to ConfigFragment, or to
 * ConfigCardActivity after the row text is updated, and the dialog closes.
 */
package com.dalvetix.tools.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dalvetix.config.CharacteristicInfo;
import com.dalvetix.tools.R;
import com.dalvetix.tools.activity.ConfigCardActivity;
import com.dalvetix.tools.fragment.ConfigFragment;

/**
 * Edits the calibrated RSSI at 1 m (the card's measured distance) in dBm, -128..-1: without
 * characteristic info it writes to the DevKit through the parent ConfigFragment, with it to the
 * card through ConfigCardActivity.
 */
@SuppressWarnings("ConstantConditions")
public class MeasuredDistanceFragment extends DialogFragment implements View.OnClickListener {
    private static final String PARAM_RSSI = "CurrentMeasuredDistance";
    /**
     * Stored even when null; a null row selects the DevKit path and its title.
     */
    private static final String PARAM_RSSI_INFO = "CurrentMeasuredDistanceCharacteristic";

    private TextInputEditText textRssi;

    public static MeasuredDistanceFragment getInstance(int rssi) {
        return getInstance(rssi, null);
    }

    public static MeasuredDistanceFragment getInstance(int rssi, CharacteristicInfo info) {
        MeasuredDistanceFragment fragment = new MeasuredDistanceFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_RSSI, rssi);
        bundle.putParcelable(PARAM_RSSI_INFO, info);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the title depends on the row; the field and the range are shared.
        boolean card = getArguments().getParcelable(PARAM_RSSI_INFO) != null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
            .setTitle(card ? R.string.update_dialog_measured_distance_title : R.string.update_dialog_calibrated_rssi_title)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.ok, null);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dialog_measured_distance, null);
        textRssi = view.findViewById(R.id.text_rssi);
        // Prefilled with the current value, so pressing OK alone rewrites it unchanged.
        textRssi.setText(String.valueOf(getArguments().getInt(PARAM_RSSI)));
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // OK is rebound once shown so a refused value keeps the dialog open.
        dialog.setOnShowListener(d -> {
            Button ok = dialog.getButton(Dialog.BUTTON_POSITIVE);
            ok.setOnClickListener(this);
        });
        return dialog;
    }

    @Override
    public void onClick(View view) {
        int rssi;
        try {
            // The text is trimmed first, so " -59 " parses as -59.
            rssi = Integer.parseInt(textRssi.getText().toString().trim());
        } catch (NumberFormatException e) {
            // 0 lies outside the range, so unparsable text gets the same error as an out-of-range
            // number.
            rssi = 0;
        }
        // -128..-1 is the negative part of a signed byte: -59 passes, while 0 and -129 are
        // refused.
        if (rssi < -128 || rssi > -1) {
            textRssi.setError(getText(R.string.update_dialog_rssi_error));
            textRssi.requestFocus();
            return;
        }
        CharacteristicInfo info = getArguments().getParcelable(PARAM_RSSI_INFO);
        // A null row sends the value to the DevKit through the parent fragment.
        if (info == null) {
            ((ConfigFragment) getParentFragment()).writeNewRssi(rssi);
        } else {
            // The card row reads like "-59 dBm"; the write takes the number alone.
            info.setCharacteristicData(rssi + " dBm");
            ((ConfigCardActivity) getActivity()).modifyMeasuredDistance(String.valueOf(rssi), info);
        }
        // Reached only with a valid value.
        dismiss();
    }
}
