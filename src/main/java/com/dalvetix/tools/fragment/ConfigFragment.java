/*
 * Drives the screen that reads and writes a beacon's UUID, Major/Minor and calibrated RSSI through
 * UpdateService. The connect button opens a ScannerFragment. Picking a DEVKIT device starts and
 * binds the service, while any other beacon type opens ConfigCardActivity. Binding returns a
 * ServiceBinder, kept in mBinder, which the row click handlers and write methods call directly.
 * The service in turn reports state changes, read values and errors as local broadcasts that
 * update the UI. Each row stays disabled and blank until its value is known, and a write disables
 * it again until the value is read back.
 */
package com.dalvetix.tools.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetix.config.BeaconType;
import com.dalvetix.config.UpdateService;
import com.dalvetix.tools.R;
import com.dalvetix.tools.activity.ConfigCardActivity;
import com.dalvetix.tools.callback.ActionBarListener;
import com.dalvetix.tools.callback.ScannerFragmentListener;
import com.dalvetix.tools.fragment.dialog.HelpFragment;
import com.dalvetix.tools.fragment.dialog.MajorMinorFragment;
import com.dalvetix.tools.fragment.dialog.MeasuredDistanceFragment;
import com.dalvetix.tools.fragment.dialog.ProximityUUIDFragment;
import com.dalvetix.tools.fragment.dialog.ScannerFragment;
import com.dalvetix.tools.helper.SessionManager;

import java.util.UUID;

public class ConfigFragment extends Fragment
        implements ScannerFragmentListener {
    /**
     * Passed to the scanner so that it lists configurable beacons.
     */
    private static final UUID BEACON_CONFIG_UUID_V1 = UUID.fromString("955A1523-0FE2-F5AA-A094-84B8D4F3E8AD");
    private static final UUID BEACON_CONFIG_UUID_V2 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    /**
     * Set to true once onStart asks to bind, and cleared when the user opens the scanner with no
     * binder held or when the receiver unbinds. onStop unbinds when this flag is set or a binder
     * is held.
     */
    private boolean startUp;
    /**
     * Set in onServiceConnected and cleared on disconnect, on a GATT error or when the service is
     * lost. A non-null value means a device session is bound, and the connect button uses this to
     * choose between scanning and disconnecting.
     */
    private UpdateService.ServiceBinder mBinder;

    private View mUuidIconView;
    private View mUuidTitleView;
    private TextView mUuidView;
    private View mUuidContainer;

    private View mMajorMinorIconView;
    private View mMajorTitleView;
    private TextView mMajorView;
    private View mMinorTitleView;
    private TextView mMinorView;
    private View mMajorMinorContainer;

    private View mCalibratedRssiIconView;
    private View mCalibratedRssiTitleView;
    private TextView mCalibratedRssiView;
    private View mCalibratedRssiContainer;

    private Button mConnectButton;

    private ActionBarListener listener;
    private MenuItem refreshItem;

    /**
     * Counts About taps since this tab last became visible; reaching exactly 10 turns on the
     * stored admin flag.
     */
    private int counterAdminMode = 0;

    @Override
    public void onStart() {
        super.onStart();
        // Binding on every start reattaches to a service that kept running, for example after a
        // rotation, so that onServiceConnected can fill the rows again.
        connectToService();
    }

    private void connectToService() {
        final Activity activity = getActivity();
        final Intent updateService = new Intent(activity, UpdateService.class);
        // With flags 0 the bind does not create the service; it only connects once the service has
        // been started, which onDeviceSelected does.
        activity.bindService(updateService, mServiceConnection, 0);
        startUp = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mBinder != null || startUp)
            getActivity().unbindService(mServiceConnection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the service only when the host activity is really finishing, so a configuration
        // change keeps the beacon connection alive for the recreated fragment.
        if (getActivity().isFinishing()) {
            //stop service
            final Activity activity = getActivity();
            final Intent updateService = new Intent(activity, UpdateService.class);
            activity.stopService(updateService);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host receives subtitle updates for the connection state, so it must implement
            // ActionBarListener; if it does not, attaching fails with a message naming the host.
            listener = (ActionBarListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ActionBarListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_config_devkit, container, false);

        mUuidIconView = view.findViewById(R.id.uuid_icon);
        mUuidTitleView = view.findViewById(R.id.uuid_title);
        mUuidView = view.findViewById(R.id.uuid);
        mUuidContainer = view.findViewById(R.id.uuid_container);
        // Rows stay disabled until the service has supplied their value, and a disabled row does
        // not fire clicks, so this handler relies on mBinder already being set.
        mUuidContainer.setOnClickListener(v -> {
            final UUID currentUuid = mBinder.getBeaconUuid();
            // The UUID row opens the editor only when the stored admin flag is set; otherwise it
            // shows the current UUID, upper-cased, in a toast.
            if (SessionManager.getInstance().getBoolean("state_admin")) {
                final ProximityUUIDFragment proximityUUIDFragment = ProximityUUIDFragment.getInstance(currentUuid);
                proximityUUIDFragment.show(getChildFragmentManager(), null);
            } else {
                Toast.makeText(getActivity(), currentUuid.toString().toUpperCase(), Toast.LENGTH_LONG).show();
            }
        });

        mMajorMinorIconView = view.findViewById(R.id.major_minor_icon);
        mMajorTitleView = view.findViewById(R.id.major_title);
        mMajorView = view.findViewById(R.id.major);
        mMinorTitleView = view.findViewById(R.id.minor_title);
        mMinorView = view.findViewById(R.id.minor);
        mMajorMinorContainer = view.findViewById(R.id.major_minor_container);
        mMajorMinorContainer.setOnClickListener(v -> {
            final Pair<Integer, Integer> currentNumbers = mBinder.getMajorAndMinor();
            // Opens the editor seeded with the beacon's current Major and Minor; the RSSI row
            // below does the same with the calibrated RSSI.
            final MajorMinorFragment majorMinorFragment = MajorMinorFragment.getInstance(currentNumbers.first, currentNumbers.second);
            majorMinorFragment.show(getChildFragmentManager(), null);
        });

        mCalibratedRssiIconView = view.findViewById(R.id.rssi_icon);
        mCalibratedRssiTitleView = view.findViewById(R.id.rssi_title);
        mCalibratedRssiView = view.findViewById(R.id.rssi);
        mCalibratedRssiContainer = view.findViewById(R.id.rssi_container);
        mCalibratedRssiContainer.setOnClickListener(v -> {
            int currentRssi = mBinder.getCalibratedRssi();
            final MeasuredDistanceFragment rssiFragment = MeasuredDistanceFragment.getInstance(currentRssi);
            rssiFragment.show(getChildFragmentManager(), null);
        });

        // All three rows start disabled and blank until the service reports their values.
        setUuidControlsEnabled(false);
        setMajorMinorControlsEnabled(false);
        setRssiControlsEnabled(false);

        mConnectButton = view.findViewById(R.id.action_connect);
        mConnectButton.setOnClickListener(v -> {
            // With no bound session the button opens the scanner. With a session it asks the
            // service to disconnect, and the resulting disconnected broadcast resets the screen.
            if (mBinder == null) {
                // Clearing startUp here means onStop skips unbinding the bind from onStart unless
                // a session has since been bound.
                startUp = false;
                final ScannerFragment fragment = ScannerFragment.getInstance(BEACON_CONFIG_UUID_V1);
                fragment.show(getChildFragmentManager(), null);
            } else {
                mBinder.disconnectAndClose();
            }
        });
        // Lets onCreateOptionsMenu and onOptionsItemSelected take part in the host's options menu.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final IntentFilter filter = new IntentFilter();
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_STATE_CHANGED");
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_DONE");
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_UUID_READY");
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_MAJOR_MINOR_READY");
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_RSSI_READY");
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_GATT_ERROR");
        // The receiver is registered for the view's lifetime and removed in onDestroyView, so
        // broadcasts are handled only while the row views exist.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mServiceBroadcastReceiver, filter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mServiceBroadcastReceiver);
    }

    @Override
    public void onDeviceSelected(@NonNull final BluetoothDevice device, BeaconType beaconType) {
        final Activity activity = getActivity();
        // DEVKIT devices are configured on this screen through the service, while every other
        // beacon type is handed to ConfigCardActivity.
        if (beaconType == BeaconType.DEVKIT) {
            final Intent updateService = new Intent(activity, UpdateService.class);
            // The device reaches the service through this extra. Because the service is started
            // first, the bind that follows can connect, and if the service then reports state 0,
            // onServiceConnected calls connect().
            updateService.putExtra("no.nordicsemi.android.nrfbeacon.EXTRA_DATA", device);
            activity.startService(updateService);
            activity.bindService(updateService, mServiceConnection, 0);
        } else {
            Intent intent = new Intent(activity, ConfigCardActivity.class);
            intent.putExtra(BluetoothDevice.class.getSimpleName(), device);
            // The type is sent as its ordinal, so the receiving side must map it back using the
            // same BeaconType declaration order.
            intent.putExtra(BeaconType.class.getSimpleName(), beaconType.ordinal());
            startActivity(intent);
        }
    }

    public void onDismissScanner() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The About tap count resets each time the tab is shown, so all ten taps must happen
        // within one visit.
        if (isVisibleToUser)
            counterAdminMode = 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.config, menu);
        refreshItem = menu.findItem(R.id.refresh_config);
        // The progress view is attached as soon as the menu is built; hideLoadingOnActionBar
        // removes it when a state or value broadcast arrives.
        refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.action_about:
                // the tenth tap on About enables admin mode
                counterAdminMode++;
                // The equality check fires only on the tenth tap of a visit. Later taps, or any
                // taps once admin mode is already on, just open the About dialog.
                if (counterAdminMode == 10 && !SessionManager.getInstance().getBoolean("state_admin")) {
                    SessionManager.getInstance().setBoolean("state_admin", true);
                    Toast.makeText(getContext(), "Admin mode enabled", Toast.LENGTH_SHORT).show();
                }
                final HelpFragment aboutFragment = HelpFragment.getInstance(2);
                aboutFragment.show(getChildFragmentManager(), null);
                break;
            default:
                // Unhandled items return false so the host or other fragments can handle them.
                return false;
        }
        return true;
    }

    /**
     * Writes new UUID to the beacon.
     *
     * @param newBeaconUuid the new UUID
     */
    public void writeNewUuid(final UUID newBeaconUuid) {
        // The row stays disabled, with progress showing, until ACTION_DONE triggers a read and
        // ACTION_UUID_READY brings the stored value back and re-enables it.
        showLoadingOnActionBar();
        setUuidControlsEnabled(false);
        mBinder.setBeaconUuid(newBeaconUuid);
    }

    /**
     * Writes new Major and Minor numbers to the beacon.
     *
     * @param major the new Major value
     * @param minor the new Minor value
     */
    public void writeNewMajorMinor(final int major, final int minor) {
        // Follows the same cycle as writeNewUuid, ending with ACTION_MAJOR_MINOR_READY.
        showLoadingOnActionBar();
        setMajorMinorControlsEnabled(false);
        mBinder.setMajorAndMinor(major, minor);
    }

    /**
     * Writes new Calibrated RSSI to the beacon.
     *
     * @param calibratedRssi the new Calibrated RSSI value
     */
    public void writeNewRssi(final int calibratedRssi) {
        // Follows the same cycle, ending with ACTION_RSSI_READY.
        showLoadingOnActionBar();
        setRssiControlsEnabled(false);
        mBinder.setCalibratedRssi(calibratedRssi);
    }

    private void setUuidControlsEnabled(final boolean enable) {
        mUuidContainer.setEnabled(enable);
        // A disabled row shows its icon at half opacity. Disabling also blanks the value so that
        // no stale reading stays on screen.
        mUuidIconView.setAlpha(enable ? 1.0f : 0.5f);
        mUuidTitleView.setEnabled(enable);
        mUuidView.setEnabled(enable);
        if (!enable)
            mUuidView.setText("");
    }

    private void setMajorMinorControlsEnabled(final boolean enable) {
        mMajorMinorContainer.setEnabled(enable);
        mMajorMinorIconView.setAlpha(enable ? 1.0f : 0.5f);
        mMajorTitleView.setEnabled(enable);
        mMinorTitleView.setEnabled(enable);
        mMajorView.setEnabled(enable);
        mMinorView.setEnabled(enable);
        if (!enable) {
            mMajorView.setText("");
            mMinorView.setText("");
        }
    }

    private void setRssiControlsEnabled(final boolean enable) {
        mCalibratedRssiContainer.setEnabled(enable);
        mCalibratedRssiIconView.setAlpha(enable ? 1.0f : 0.5f);
        mCalibratedRssiTitleView.setEnabled(enable);
        mCalibratedRssiView.setEnabled(enable);
        if (!enable)
            mCalibratedRssiView.setText("");
    }

    private void setHelpVisible(final boolean visible) {
    }

    private void showLoadingOnActionBar() {
        // refreshItem is null until the options menu has been created, so calls made before then
        // do nothing.
        if (refreshItem != null) {
            refreshItem.setVisible(true);
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    private void hideLoadingOnActionBar() {
        if (refreshItem != null) {
            refreshItem.setVisible(false);
            // Removing the action view takes the indeterminate progress off the bar instead of
            // only hiding the item.
            refreshItem.setActionView(null);
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Keeps the binder for the click handlers and writes, then reads the session state
            // once to bring the screen in line with it.
            final UpdateService.ServiceBinder binder = mBinder = (UpdateService.ServiceBinder) service;

            switch (binder.getState()) {
                // A session is already connected, for example after a rotation, so any values
                // the binder holds are shown and their rows enabled. A null value leaves its row
                // disabled until its READY broadcast arrives.
                case UpdateService.STATE_CONNECTED: {
                    mConnectButton.setText(R.string.action_disconnect);
                    setHelpVisible(false);

                    final UUID uuid = binder.getBeaconUuid();
                    final Pair<Integer, Integer> majorAndMinor = binder.getMajorAndMinor();
                    final Integer calibratedRssi = binder.getCalibratedRssi();

                    if (uuid != null) {
                        mUuidView.setText(uuid.toString());
                        setUuidControlsEnabled(true);
                    }
                    if (majorAndMinor != null) {
                        mMajorView.setText(String.valueOf(majorAndMinor.first));
                        mMinorView.setText(String.valueOf(majorAndMinor.second));
                        setMajorMinorControlsEnabled(true);
                    }
                    if (calibratedRssi != null) {
                        // The raw number is kept as the view's tag alongside the formatted text.
                        mCalibratedRssiView.setTag(calibratedRssi);
                        mCalibratedRssiView.setText(getString(R.string.update_rssi_value, calibratedRssi));
                        setRssiControlsEnabled(true);
                    }
                    break;
                }
                case UpdateService.STATE_DISCONNECTED: {
                    // Nothing is connected yet, so the binder is asked to connect, and progress
                    // then arrives as ACTION_STATE_CHANGED broadcasts. Any other state is left to
                    // those broadcasts.
                    binder.connect();
                    break;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The platform calls this only when the service is lost unexpectedly; the normal
            // teardown paths below clear mBinder themselves.
            mBinder = null;
        }
    };

    private final BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Activity activity = getActivity();
            // Broadcasts that arrive while the fragment is detached or not resumed are dropped
            // entirely.
            if (activity != null && isResumed()) {
                final String action = intent.getAction();

                if ("no.nordicsemi.android.nrfbeacon.ACTION_STATE_CHANGED".equals(action)) {
                    // A missing state extra defaults to 0 and is handled as disconnected.
                    final int state = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.EXTRA_DATA", 0);

                    switch (state) {
                        case UpdateService.STATE_CONNECTING: {
                            listener.setSubtitle(getString(R.string.action_connecting));

                            showLoadingOnActionBar();
                            break;
                        }
                        case UpdateService.STATE_CONNECTED: {
                            listener.setSubtitle(getString(R.string.action_connected));

                            hideLoadingOnActionBar();
                            mConnectButton.setText(R.string.action_disconnect);
                            setHelpVisible(false);
                            break;
                        }
                        case UpdateService.STATE_DISCONNECTING: {
                            listener.setSubtitle(getString(R.string.action_disconnecting));

                            showLoadingOnActionBar();
                            break;
                        }
                        // Disconnected: resets the button, clears and disables every row, then
                        // unbinds and stops the service and clears mBinder and startUp, so the next
                        // connect tap opens the scanner again and onStop does not unbind twice.
                        case UpdateService.STATE_DISCONNECTED: {
                            listener.setSubtitle(getString(R.string.action_disconnected));

                            hideLoadingOnActionBar();
                            mConnectButton.setText(R.string.action_connect);
                            setUuidControlsEnabled(false);
                            setMajorMinorControlsEnabled(false);
                            setRssiControlsEnabled(false);
                            setHelpVisible(true);

                            final Intent updateService = new Intent(activity, UpdateService.class);
                            activity.unbindService(mServiceConnection);
                            activity.stopService(updateService);
                            mBinder = null;
                            startUp = false;
                            break;
                        }
                    }
                } else if ("no.nordicsemi.android.nrfbeacon.ACTION_UUID_READY".equals(action)) {
                    // The UUID arrives as a ParcelUuid extra and is unwrapped to a plain UUID.
                    final UUID uuid = ((ParcelUuid) intent.getParcelableExtra("no.nordicsemi.android.nrfbeacon.EXTRA_DATA")).getUuid();
                    mUuidView.setText(uuid.toString());
                    setUuidControlsEnabled(true);

                    hideLoadingOnActionBar();
                } else if ("no.nordicsemi.android.nrfbeacon.ACTION_MAJOR_MINOR_READY".equals(action)) {
                    // A missing Major or Minor extra reads as 0.
                    final int major = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.EXTRA_MAJOR", 0);
                    final int minor = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.EXTRA_MINOR", 0);
                    mMajorView.setText(String.valueOf(major));
                    mMinorView.setText(String.valueOf(minor));
                    setMajorMinorControlsEnabled(true);

                    hideLoadingOnActionBar();
                } else if ("no.nordicsemi.android.nrfbeacon.ACTION_RSSI_READY".equals(action)) {
                    final int value = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.EXTRA_DATA", 0);
                    // Keeps the raw RSSI as the tag, just as onServiceConnected does.
                    mCalibratedRssiView.setTag(value);
                    mCalibratedRssiView.setText(getString(R.string.update_rssi_value, value));
                    setRssiControlsEnabled(true);

                    hideLoadingOnActionBar();
                } else if ("no.nordicsemi.android.nrfbeacon.ACTION_DONE".equals(action)) {
                    // read the values back from the beacon
                    mBinder.read();
                } else if ("no.nordicsemi.android.nrfbeacon.ACTION_GATT_ERROR".equals(action)) {
                    // Error -1 gets its own message, and any other code is shown as a number in a
                    // generic one. In both cases the service is then unbound and stopped and
                    // mBinder and startUp are cleared, so the next connect tap opens the scanner.
                    final int error = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.EXTRA_DATA", 0);
                    switch (error) {
                        case -1: // device not supported
                            Toast.makeText(activity, R.string.update_error_device_not_supported, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(activity, getString(R.string.update_error_other, error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    hideLoadingOnActionBar();

                    final Intent updateService = new Intent(activity, UpdateService.class);
                    activity.unbindService(mServiceConnection);
                    activity.stopService(updateService);
                    mBinder = null;
                    startUp = false;
                }
            }
        }
    };
}
