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

/**
 * Asks for the card's password; on OK ConfigCardActivity writes it to the save characteristic, so
 * the card saves its configuration and reboots.
 */
@SuppressWarnings("ConstantConditions")
public class RebootDeviceFragment extends DialogFragment implements View.OnClickListener {
    private static final String PARAM_INFO = "RebootCharacteristic";

    private TextInputEditText textPassword;

    public static RebootDeviceFragment getInstance(CharacteristicInfo info) {
        RebootDeviceFragment fragment = new RebootDeviceFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_INFO, info);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
            .setTitle(R.string.update_dialog_reboot_title)
            .setMessage(R.string.update_dialog_reboot_message)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.ok, null);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dialog_password, null);
        textPassword = view.findViewById(R.id.text_password);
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
        // Same rule as a new password: 1 to 16 printable ASCII characters.
        String password = ModifyPasswordFragment.readPassword(textPassword);
        if (password != null) {
            CharacteristicInfo info = getArguments().getParcelable(PARAM_INFO);
            info.setCharacteristicData(password);
            ((ConfigCardActivity) getActivity()).rebootBeacon(password, info);
            dismiss();
        }
    }
}
