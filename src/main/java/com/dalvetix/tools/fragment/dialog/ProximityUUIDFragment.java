/*
 * Edits a proximity UUID in a dialog prefilled with the current value in upper case. On OK,
 * onClick accepts only the full dashed 8-4-4-4-12 hex form and parses it. It then sends the UUID
 * to the parent ConfigFragment, or stores its upper-case text in the characteristic info and
 * passes that to ConfigCardActivity. The UUID and the optional info travel in the fragment
 * arguments set by getInstance, and OK is wired to onClick only once the dialog is shown.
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

import java.util.UUID;

/**
 * Edits the proximity UUID: without characteristic info it writes to the DevKit through the parent
 * ConfigFragment, with it to the card through ConfigCardActivity.
 */
@SuppressWarnings("ConstantConditions")
public class ProximityUUIDFragment extends DialogFragment implements View.OnClickListener {
    private static final String PARAM_UUID = "CurrentProximityUUID";
    private static final String PARAM_UUID_INFO = "CurrentProximityUUIDCharacteristic";
    // UUID.fromString also takes short groups such as "1-2-3-4-5", so the full dashed form is
    // checked first.
    private static final String UUID_PATTERN = "[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}";

    private TextInputEditText textUuid;

    /**
     * Leaves the info null, which selects the parent-fragment path in onClick.
     */
    public static ProximityUUIDFragment getInstance(UUID uuid) {
        return getInstance(uuid, null);
    }

    public static ProximityUUIDFragment getInstance(UUID uuid, CharacteristicInfo info) {
        ProximityUUIDFragment fragment = new ProximityUUIDFragment();
        Bundle bundle = new Bundle();
        // onCreateDialog calls toString on this value, so a non-null uuid is required.
        bundle.putSerializable(PARAM_UUID, uuid);
        bundle.putParcelable(PARAM_UUID_INFO, info);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
            .setTitle(R.string.update_dialog_uuid_title)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.ok, null);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dialog_proximity_uuid, null);
        textUuid = view.findViewById(R.id.text_proximity_uuid);
        // Prefills in upper case, e.g. d4a7e1c0-… becomes D4A7E1C0-…. The pattern allows either
        // case, so an unedited value passes.
        textUuid.setText(getArguments().getSerializable(PARAM_UUID).toString().toUpperCase());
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
        // Trimmed so surrounding spaces don't fail the pattern; a value with a short group or a
        // missing dash is refused, and the dialog stays open.
        String value = textUuid.getText().toString().trim();
        if (!value.matches(UUID_PATTERN)) {
            textUuid.setError(getText(R.string.update_dialog_uuid_error));
            textUuid.requestFocus();
            return;
        }
        // The pattern has already enforced five hex groups of the right lengths, so only full-form
        // text reaches the parser.
        UUID uuid = UUID.fromString(value);
        CharacteristicInfo info = getArguments().getParcelable(PARAM_UUID_INFO);
        // A null info means the dialog was built through the single-argument getInstance.
        if (info == null) {
            ((ConfigFragment) getParentFragment()).writeNewUuid(uuid);
        } else {
            // The card row holds the dashed upper-case UUID; HexToBase64 skips the dashes.
            String text = uuid.toString().toUpperCase();
            // The info taken from the arguments gets the new text before it is handed to the
            // activity together with that same text.
            info.setCharacteristicData(text);
            ((ConfigCardActivity) getActivity()).modifyProximityUUID(text, info);
        }
        dismiss();
    }
}
