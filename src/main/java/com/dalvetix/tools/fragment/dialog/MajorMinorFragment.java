/*
 * Carries the current values and the optional card rows in its arguments, so they survive the
 * dialog being re-created. OK checks major and then minor, and the dialog stays open on the first
 * refused field. With both valid, it picks the DevKit or card path by whether the major row is
 * present, then closes. The card path updates the rows before handing them to ConfigCardActivity.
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
 * Edits major and minor (each 0..65535): without characteristic info it writes to the DevKit
 * through the parent ConfigFragment, with it to the card through ConfigCardActivity.
 */
@SuppressWarnings("ConstantConditions")
public class MajorMinorFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Argument keys; the two rows are stored even when null, and a null row selects the DevKit
     * path.
     */
    private static final String PARAM_MAJOR = "CurrentMajor";
    private static final String PARAM_MINOR = "CurrentMinor";
    private static final String PARAM_MAJOR_INFO = "CurrentMajorCharacteristic";
    private static final String PARAM_MINOR_INFO = "CurrentMinorCharacteristic";

    /**
     * Bound in onCreateDialog and read in onClick.
     */
    private TextInputEditText textMajor, textMinor;

    public static MajorMinorFragment getInstance(int major, int minor) {
        // Passing no rows makes onClick write to the DevKit through the parent fragment.
        return getInstance(major, minor, null, null);
    }

    public static MajorMinorFragment getInstance(int major, int minor, CharacteristicInfo infoMajor,
                                                 CharacteristicInfo infoMinor) {
        MajorMinorFragment fragment = new MajorMinorFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_MAJOR, major);
        bundle.putInt(PARAM_MINOR, minor);
        bundle.putParcelable(PARAM_MAJOR_INFO, infoMajor);
        bundle.putParcelable(PARAM_MINOR_INFO, infoMinor);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
            .setTitle(R.string.update_dialog_major_minor_title)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.ok, null);
        // Inflated with no parent; AlertDialog attaches it through setView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dialog_major_minor, null);
        textMajor = view.findViewById(R.id.text_major);
        textMinor = view.findViewById(R.id.text_minor);
        textMajor.setText(String.valueOf(getArguments().getInt(PARAM_MAJOR)));
        textMinor.setText(String.valueOf(getArguments().getInt(PARAM_MINOR)));
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // OK is rebound once shown so a refused value keeps the dialog open.
        dialog.setOnShowListener(d -> {
            // getButton returns the button only after show, which is why the binding sits in this
            // listener.
            Button ok = dialog.getButton(Dialog.BUTTON_POSITIVE);
            ok.setOnClickListener(this);
        });
        return dialog;
    }

    /**
     * Returns the field's value, or -1 after setting the field's error when it is not an integer
     * in 0..65535.
     */
    private int readValue(TextInputEditText field) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42, while "4a" or an empty field
            // throws and is refused.
            int value = Integer.parseInt(field.getText().toString().trim());
            // This is the uint16 range: 65535 passes, while 65536 or -1 is refused.
            if (value >= 0 && value <= 65535) {
                return value;
            }
        } catch (NumberFormatException e) { /* refused below */ }
        field.setError(getText(R.string.update_dialog_major_minor_error));
        field.requestFocus();
        // -1 cannot collide with a valid value, because valid values are never negative.
        return -1;
    }

    @Override
    public void onClick(View view) {
        int major = readValue(textMajor);
        // Minor is not checked until major passes, so only one field shows an error at a time.
        if (major < 0) {
            return;
        }
        int minor = readValue(textMinor);
        if (minor < 0) {
            return;
        }
        CharacteristicInfo infoMajor = getArguments().getParcelable(PARAM_MAJOR_INFO);
        CharacteristicInfo infoMinor = getArguments().getParcelable(PARAM_MINOR_INFO);
        // The major row alone decides the path.
        if (infoMajor == null) {
            ((ConfigFragment) getParentFragment()).writeNewMajorMinor(major, minor);
        } else {
            // The card rows hold the values as decimal text.
            infoMajor.setCharacteristicData(String.valueOf(major));
            infoMinor.setCharacteristicData(String.valueOf(minor));
            ((ConfigCardActivity) getActivity()).modifyMajorAndMinor(String.valueOf(major), String.valueOf(minor),
                    infoMajor, infoMinor);
        }
        // Reached only with both values valid; the dialog closes after the write is handed on.
        dismiss();
    }
}
