/*
 * Edits a beacon's name and serial ID in one dialog and sends both to the hosting
 * ConfigCardActivity. The BeaconType, passed as an ordinal, sets the length limits and the serial
 * field's input type: CARD allows 12 name and 5 numeric serial characters, CARD2 allows 7 and 15.
 * A preview label joins the name with the serial padded to five digits, and afterTextChanged
 * refreshes it on each edit of either field. OK, or Done on the serial field, runs onClick, which
 * validates, toggles the soft keyboard, stores both texts into their CharacteristicInfo objects
 * and calls modifyDeviceName.
 */
package com.dalvetix.tools.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalvetix.config.BeaconType;
import com.dalvetix.config.CharacteristicInfo;
import com.dalvetix.tools.R;
import com.dalvetix.tools.activity.ConfigCardActivity;

public class DeviceNameFragment extends DialogFragment implements TextView.OnEditorActionListener,
                                                                  View.OnClickListener, TextWatcher {
    private static final String BEACON_NAME = "beacon_name";
    private static final String SERIAL_ID = "serial_id";
    private static final String BEACON_NAME_INFO = "beacon_name_info";
    private static final String SERIAL_ID_INFO = "serial_id_info";
    private static final String CARD_TYPE = "card_type";
    
    /**
     * These defaults stay in force for a type other than CARD or CARD2; onCreateDialog overwrites
     * them for those two.
     */
    private int nameLength = 12, serialLength = 5;
    private TextInputEditText textBeaconName, textSerialId;
    private TextView labelDeviceName;
    /**
     * Read again in onClick, where only CARD has its serial parsed as a number.
     */
    private BeaconType type;
    
    public static DeviceNameFragment getInstance(String beaconName, String serialId, CharacteristicInfo infoBeaconName,
                                                 CharacteristicInfo infoSerialId, BeaconType type) {
        DeviceNameFragment fragment = new DeviceNameFragment();
        Bundle args = new Bundle();
        args.putString(BEACON_NAME, beaconName);
        args.putString(SERIAL_ID, serialId);
        args.putParcelable(BEACON_NAME_INFO, infoBeaconName);
        args.putParcelable(SERIAL_ID_INFO, infoSerialId);
        // type must not be null, as ordinal() is called on it; onCreateDialog turns the ordinal
        // back through BeaconType.values().
        args.putInt(CARD_TYPE, type.ordinal());
        fragment.setArguments(args);
        return fragment;
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.update_dialog_device_name_title)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.ok, null);
        
        View view = LayoutInflater.from(getActivity())
            .inflate(R.layout.fragment_dialog_device_name, null);
        textBeaconName = view.findViewById(R.id.text_beacon_name);
        textBeaconName.addTextChangedListener(this);
        textSerialId = view.findViewById(R.id.text_serial_id);
        textSerialId.addTextChangedListener(this);
        labelDeviceName = view.findViewById(R.id.label_device_name);
        
        Bundle args = getArguments();
        String beaconName = args.getString(BEACON_NAME, "");
        String serialId = args.getString(SERIAL_ID, "");

        // default is CARD type
        type = BeaconType.values()[args.getInt(CARD_TYPE, BeaconType.CARD.ordinal())];
        if (type == BeaconType.CARD) {
            nameLength = 12;
            serialLength = 5;
            textSerialId.setInputType(InputType.TYPE_CLASS_NUMBER);

        } else if (type == BeaconType.CARD2) {
            nameLength = 7;
            serialLength = 15;
            textSerialId.setInputType(InputType.TYPE_NULL);

        }
        // The length filter caps the name at the type's limit; onClick checks the same limit
        // against the trimmed text.
        textBeaconName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(nameLength) });
        textBeaconName.setText(beaconName);
        
        textSerialId.setFilters(new InputFilter[] { new InputFilter.LengthFilter(serialLength) });
        textSerialId.setText(serialId);
        try {
            // Adding 100000 and dropping the first digit left-pads the serial to five digits: "42"
            // gives 100042, then "00042", so name "Tag" previews as "Tag00042".
            int sid = 100000 + Integer.parseInt(serialId);
            String serialDigits = String.valueOf(sid).substring(1);
            labelDeviceName.setText(beaconName.concat(serialDigits));
        } catch (NumberFormatException e) {
            // A serial that does not parse as an int, such as an empty one, shows only the first
            // seven characters of the name.
            labelDeviceName.setText(beaconName.substring(0, Math.min(7, beaconName.length())));
        }
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Giving the OK button this fragment as click handler after show keeps the dialog open
        // when onClick finds an error.
        dialog.setOnShowListener(d -> {
            Button ok = dialog.getButton(Dialog.BUTTON_POSITIVE);
            ok.setOnClickListener(this); });
        return dialog;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog, so the fields exist; focus goes to the name and the window
        // asks for the soft keyboard to be visible.
        textBeaconName.requestFocus();
        
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        textSerialId.setOnEditorActionListener(this);
    }
    
    @Override
    public void onClick(View view) {
        // Checks go name first, then serial; the first failure sets an error on that field,
        // focuses it and returns without closing the dialog.
        String beaconName = textBeaconName.getText().toString().trim();

        if (beaconName.isEmpty()) {
            textBeaconName.setError(getText(R.string.update_dialog_beacon_name_error_empty));
            textBeaconName.requestFocus();

        } else if (beaconName.length() > nameLength) {
            textBeaconName.setError(getString(R.string.update_dialog_beacon_name_error_max, nameLength));
            textBeaconName.requestFocus();

        } else {
            String serialId = textSerialId.getText().toString().trim();
            if (serialId.isEmpty()) {
                textSerialId.setError(getText(R.string.update_dialog_serial_id_error_empty));
                textSerialId.requestFocus();

            } else {
                // Stays Integer.MIN_VALUE for every type but CARD, since only CARD parses the
                // serial, and modifyDeviceName receives that value.
                int serialIdInt = Integer.MIN_VALUE;
                if (type == BeaconType.CARD) {
                    try {
                        serialIdInt = Integer.parseInt(serialId);
                        // For CARD, a value above 99999 and text that does not parse both get the
                        // same max error.
                        if (serialIdInt > 99999) {
                            textSerialId.setError(getText(R.string.update_dialog_serial_id_error_max));
                            textSerialId.requestFocus();
                            return;
                        }
                    } catch (NumberFormatException ex) {
                        textSerialId.setError(getText(R.string.update_dialog_serial_id_error_max));
                        textSerialId.requestFocus();
                        return;
                    }
                }
                
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                ConfigCardActivity activity = (ConfigCardActivity) getActivity();
                CharacteristicInfo infoBeaconName = getArguments().getParcelable(BEACON_NAME_INFO);
                CharacteristicInfo infoSerialID = getArguments().getParcelable(SERIAL_ID_INFO);
                // The activity is called only when both infos are present; once validation passes
                // the dialog closes either way.
                if (null != infoBeaconName && null != infoSerialID) {
                    infoBeaconName.setCharacteristicData(beaconName);
                    infoSerialID.setCharacteristicData(serialId);
                    activity.modifyDeviceName(beaconName, serialIdInt, infoBeaconName, infoSerialID);
                }
                dismiss();
            }
        }
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // Passes null as the view, which onClick never reads.
            onClick(null);
            handled = true;
        }
        return handled;
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
    
    @Override
    public void afterTextChanged(Editable s) {
        // One watcher serves both fields, so it reads both texts instead of using s.
        String beaconName = textBeaconName.getText().toString().trim();
        String serialId = textSerialId.getText().toString().trim();
        try {
            // If the serial does not parse, the label keeps its previous text, unlike
            // onCreateDialog, which falls back to the name.
            int sid = 100000 + Integer.parseInt(serialId);
            String serialDigits = String.valueOf(sid).substring(1);
            labelDeviceName.setText(beaconName.concat(serialDigits));
        } catch (NumberFormatException ex) { /* ignore */ }
    }
}
