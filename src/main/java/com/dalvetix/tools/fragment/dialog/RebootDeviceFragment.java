package com.dalvetix.tools.fragment.dialog;

import android.support.v7.app.AlertDialog;

import com.dalvetix.config.CharacteristicInfo;
import com.dalvetix.tools.R;
import com.dalvetix.tools.activity.ConfigCardActivity;

/**
 * Asks for the card's password, under the same rule as a new one; on OK ConfigCardActivity writes
 * it to the save characteristic, so the card saves its configuration and reboots.
 */
public class RebootDeviceFragment extends ModifyPasswordFragment {

    public static RebootDeviceFragment getInstance(CharacteristicInfo info) {
        return withInfo(new RebootDeviceFragment(), info);
    }

    @Override
    AlertDialog.Builder title(AlertDialog.Builder builder) {
        return builder.setTitle(R.string.update_dialog_reboot_title)
            .setMessage(R.string.update_dialog_reboot_message);
    }

    @Override
    void send(String password, CharacteristicInfo info) {
        ((ConfigCardActivity) getActivity()).rebootBeacon(password, info);
    }
}
