package com.dalvetix.tools.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.dalvetix.config.DalvetixConfig;
import com.dalvetix.tools.R;

/**
 * Shows the About page: the app name and the version of the configuration library.
 */
public class HelpFragment extends DialogFragment {

    /**
     * Only page 2, About, is ever asked for, so the page is not kept.
     */
    public static HelpFragment getInstance(int page) {
        return new HelpFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
            .setTitle(R.string.update_dialog_about_title)
            .setMessage(getString(R.string.update_dialog_about_message, getString(R.string.app_name),
                    DalvetixConfig.getVersion()))
            .setPositiveButton(android.R.string.ok, null)
            .create();
    }
}
