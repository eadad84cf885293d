/*
 * Adds or edits a beacon scanning region in a dialog, saves it through SQLiteManager and passes
 * the result to the parent RegionFragment. A RegionScanning in the arguments means editing: its
 * fields prefill the form and its id and active flag carry over, while no RegionScanning means a
 * new, active region. onClick validates name, UUID, major and minor in that order and stops at the
 * first bad field, leaving an error on it. The parent list hears of the region only when the
 * database call reports success.
 */
package com.dalvetix.tools.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.dalvetix.tools.R;
import com.dalvetix.tools.fragment.RegionFragment;
import com.dalvetix.tools.helper.SQLiteManager;
import com.dalvetix.tools.model.RegionScanning;
import com.eyro.dalvetix.beacon.Identifier;

import java.util.UUID;

public class FormRegionFragment extends DialogFragment implements OnClickListener {
    private static final String REGION = "region_scanning";
    
    private TextInputEditText textRegionName, textUUID, textMajor, textMinor;
    
    public static FormRegionFragment getInstance(RegionScanning data) {
        FormRegionFragment fragment = new FormRegionFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(REGION, data);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RegionScanning region = getArguments().getParcelable(REGION);
        // The same Add or Update word fills both the title and the positive button text.
        String title = getString(R.string.dialog_form_region, region == null ? "Add" : "Update");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(title, null);
    
        View view = LayoutInflater.from(getActivity())
            .inflate(R.layout.fragment_dialog_form_region, null);
        textRegionName = view.findViewById(R.id.text_region_name);
        textUUID = view.findViewById(R.id.text_proximity_uuid);
        textMajor = view.findViewById(R.id.text_major);
        textMinor = view.findViewById(R.id.text_minor);
        
        if (region != null) {
            textRegionName.setText(region.getRegionId());
            // A null UUID, major or minor shows as an empty field; onClick turns empty major and
            // minor back into null identifiers.
            textUUID.setText(region.getProximityUUID() == null ? "" : region.getProximityUUID().toString());
            textMajor.setText(region.getMajor() == null ? "" : region.getMajor().toString());
            textMinor.setText(region.getMinor() == null ? "" : region.getMinor().toString());
        }
        
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // The OK button gets this fragment as click handler after show, so failed validation can
        // keep the dialog open.
        dialog.setOnShowListener(d -> {
            Button ok = dialog.getButton(Dialog.BUTTON_POSITIVE);
            ok.setOnClickListener(this); });
        return dialog;
    }
    
    @Override
    public void onClick(View v) {
        // Texts are not trimmed, so a name of only spaces passes the empty check and spaces around
        // a number fail parseInt.
        String regionName = textRegionName.getText().toString();
        String proximityUUID = textUUID.getText().toString();
        String major = textMajor.getText().toString();
        String minor = textMinor.getText().toString();
        
        if (TextUtils.isEmpty(regionName)) {
            textRegionName.setError("Region name is empty");
            textRegionName.requestFocus();
        } else if (TextUtils.isEmpty(proximityUUID)) {
            textUUID.setError("Proximity UUID is empty");
            textUUID.requestFocus();
        } else {
            UUID uuid = null;
            try {
                // Malformed text makes fromString throw IllegalArgumentException, which shows an
                // error and keeps the dialog open.
                uuid = UUID.fromString(proximityUUID);
            } catch (IllegalArgumentException e) {
                textUUID.setError("Invalid UUID format");
                textUUID.requestFocus();
                return;
            }
            // A major or minor that is no int, such as one too long, keeps the dialog open with an
            // error on that field.
            for (TextInputEditText field : new TextInputEditText[]{textMajor, textMinor}) {
                try {
                    // Parsing only to validate; the later parse of the same text therefore cannot
                    // throw.
                    if (!TextUtils.isEmpty(field.getText())) Integer.parseInt(field.getText().toString());
                } catch (NumberFormatException e) {
                    field.setError("Invalid number format");
                    field.requestFocus();
                    return;
                }
            }
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            // Read again to decide between insert and update.
            RegionScanning updateRegion = getArguments().getParcelable(REGION);
            // Empty major or minor become null identifiers.
            RegionScanning region = new RegionScanning(regionName,
                    (uuid == null ? null : Identifier.fromUuid(uuid)),
                    (TextUtils.isEmpty(major) ? null : Identifier.fromInt(Integer.parseInt(major))),
                    (TextUtils.isEmpty(minor) ? null : Identifier.fromInt(Integer.parseInt(minor))));
            // Null when no parent fragment holds this dialog; then only the database changes.
            Fragment fragment = getParentFragment();
            if (updateRegion == null) {
                // inserting
                region.setActive(true);
                // insertData's result goes to setId, and the parent is told only when the value
                // setId returns is not -1.
                if (region.setId(SQLiteManager.getInstance().insertData(region)) != -1 && fragment != null) {
                    ((RegionFragment) fragment).insertOrUpdateRegion(region);
                }
            } else {
                // updating
                region.setId(updateRegion.getId());
                region.setActive(updateRegion.isActive());
                // The parent list is refreshed only when updateData returns a nonzero result.
                if (SQLiteManager.getInstance().updateData(region) != 0 && fragment != null) {
                    ((RegionFragment) fragment).insertOrUpdateRegion(region);
                }
            }
            // Closes after any save attempt, even when the database call failed and the parent was
            // not told.
            dismiss();
        }
    }
}
