/*
 * Shows a dialog with one password field and passes a non-empty entry to send, which by default
 * calls ConfigCardActivity.modifyPassword; a subclass changes the title and the send step through
 * the two package-private hooks. The characteristic info travels in the fragment arguments:
 * withInfo stores it and onClick reads it back when OK is pressed. The OK button gets this
 * fragment as its click listener only after the dialog is shown, so an empty entry shows an error
 * and the dialog stays open.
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

/**
 * Asks for the card's new password and writes it to the password characteristic through
 * ConfigCardActivity.
 */
@SuppressWarnings("ConstantConditions")
public class ModifyPasswordFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Argument key under which withInfo stores the CharacteristicInfo and onClick reads it back.
     */
    private static final String PARAM_INFO = "PasswordCharacteristic";

    private TextInputEditText textPassword;

    public static ModifyPasswordFragment getInstance(CharacteristicInfo info) {
        return withInfo(new ModifyPasswordFragment(), info);
    }

    /**
     * Generic so a subclass factory can attach the same argument to its own instance and get its
     * own type back, as RebootDeviceFragment.getInstance does.
     */
    static <T extends ModifyPasswordFragment> T withInfo(T fragment, CharacteristicInfo info) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_INFO, info);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** Titles the dialog; RebootDeviceFragment asks for the password under its own title. */
    AlertDialog.Builder title(AlertDialog.Builder builder) {
        return builder.setTitle(R.string.update_dialog_password_title);
    }

    /** Hands the accepted password on; RebootDeviceFragment saves and reboots instead. */
    void send(String password, CharacteristicInfo info) {
        ((ConfigCardActivity) getActivity()).modifyPassword(password, info);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = title(new AlertDialog.Builder(getContext()))
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.ok, null);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dialog_password, null);
        // Kept in a field because onClick reads the entered text after the dialog has been built.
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
        String password = textPassword.getText().toString();
        // Only an empty string is refused: the error is set, the field is focused and the method
        // returns before dismiss. Any other text passes as typed, spaces included, since nothing
        // is trimmed.
        if (password.isEmpty()) {
            textPassword.setError(getText(R.string.update_dialog_password_error_empty));
            textPassword.requestFocus();
            return;
        }
        CharacteristicInfo info = getArguments().getParcelable(PARAM_INFO);
        send(password, info);
        // Runs only after send, because the rebound OK listener does not close the dialog by
        // itself.
        dismiss();
    }
}
