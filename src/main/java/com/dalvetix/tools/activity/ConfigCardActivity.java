/*
 * Connects to the Bluetooth device passed in the launching Intent, lists its readable
 * characteristics and writes edited values back to it. onCreate binds UartService; once bound, the
 * service is initialized, given the characteristic listener and told to connect, and the
 * listener's list callback reveals and fills the adapter. Tapping a row opens an editing dialog
 * chosen by the row's characteristic type, or acts on a fixed menu entry. The public modify
 * methods take an edited value plus its CharacteristicInfo, update the adapter row, encode the
 * value with Base64Tool and send it through service.writeCharacteristic. All of these share the
 * service field, which is null before binding and after stopService.
 */
package com.dalvetix.tools.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalvetix.config.Base64Tool;
import com.dalvetix.config.BeaconType;
import com.dalvetix.config.CharacteristicInfo;
import com.dalvetix.config.CharacteristicListener;
import com.dalvetix.config.DeviceInformationListener;
import com.dalvetix.config.UartService;
import com.dalvetix.tools.R;
import com.dalvetix.tools.adapter.ConfigCardAdapter;
import com.dalvetix.tools.fragment.dialog.BroadcastIntervalFragment;
import com.dalvetix.tools.fragment.dialog.ConnectionModeFragment;
import com.dalvetix.tools.fragment.dialog.DeviceNameFragment;
import com.dalvetix.tools.fragment.dialog.MajorMinorFragment;
import com.dalvetix.tools.fragment.dialog.MeasuredDistanceFragment;
import com.dalvetix.tools.fragment.dialog.ModifyPasswordFragment;
import com.dalvetix.tools.fragment.dialog.ProximityUUIDFragment;
import com.dalvetix.tools.fragment.dialog.RebootDeviceFragment;
import com.dalvetix.tools.fragment.dialog.TransmissionPowerFragment;
import com.dalvetix.tools.helper.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ConfigCardActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private final static String TAG = "CONFIG";
    // UART Service
    private UartService service = null;
    // UI
    private ConfigCardAdapter adapter;
    private ListView listView;
    private ProgressDialog progressDialog;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_card);

        if (getSupportActionBar() != null) {
            // The device is read from the extra keyed by the simple class name "BluetoothDevice",
            // the same key used again when connecting; without that extra the subtitle is left
            // unset.
            BluetoothDevice card = getIntent().getParcelableExtra(BluetoothDevice.class.getSimpleName());
            if (card != null) getSupportActionBar().setSubtitle(getString(R.string.label_mac_address, card.getAddress()));
        }

        // One modal dialog is shared by the multi-step writes (major/minor, device name, reboot).
        // Making it non-cancelable keeps the user on this screen until each delayed step has run.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        adapter = new ConfigCardAdapter();

        listView = findViewById(R.id.listview_card);
        // The list stays hidden behind the spinner until onUpdateCharacteristics delivers the
        // first characteristic list.
        listView.setVisibility(View.GONE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        loading = findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

        // Binding starts the whole connection chain. Its result arrives later through
        // serviceConnection, not here.
        startService();
    }

    @Override
    protected void onDestroy() {
        Toast.makeText(this, "Disconnected", Toast.LENGTH_SHORT).show();
        // Closing and stopping the service here drops the device connection when the screen goes
        // away, which is why the toast reports a disconnect.
        stopService();
        super.onDestroy();
    }

    public void startService() {
        Intent bindIntent = new Intent(this, UartService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running. onServiceConnected is
        // called later, on the main thread.
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopService() {
        // The service is unbound first, then closed and told to stop so that it does not outlive
        // this screen. The field is then cleared.
        unbindService(serviceConnection);
        if (service != null) {
            service.close();
            service.stopSelf();
        }
        service = null;
    }

    //UART service connected/disconnected
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // If initialize fails, the screen finishes without trying to connect. Otherwise the
        // listener is set before connect, so characteristic callbacks from this connection already
        // have somewhere to go.
        public void onServiceConnected(ComponentName componentName, IBinder rawBinder) {
            service = ((UartService.LocalBinder) rawBinder).getService();
            if (!service.initialize()) {
                loading.setVisibility(View.GONE);
                Toast.makeText(ConfigCardActivity.this, "Unable to initialize BLE Services", Toast.LENGTH_LONG).show();
                finish();

            } else {
                service.setCharacteristicListener(characteristicListener);
                BluetoothDevice card = getIntent().getParcelableExtra(BluetoothDevice.class.getSimpleName());
                service.connect(card);
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Android calls this only when the service's connection is lost unexpectedly, not
            // after unbindService.
            service = null;
        }
    };

    private CharacteristicListener characteristicListener = new CharacteristicListener() {
        @Override
        public void onUpdateCharacteristics(List<CharacteristicInfo> list) {
            Log.d(TAG, "Characteristics: " + list.toString());
            runOnUiThread(() -> {
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                adapter.updateList(list);
            });
        }

        @Override
        public void onUpdateCharacteristic(CharacteristicInfo info) {
            Log.d(TAG, "Characteristic: " + info.toString());
        }
    };

    private DeviceInformationListener deviceInformationListener = new DeviceInformationListener() {
        @Override
        public void onUpdateDeviceInformations(List<String> list) {
            Log.d(TAG, "Devices: " + list.toString());
            runOnUiThread(() -> {
                Intent intent = new Intent(ConfigCardActivity.this, DeviceInformationActivity.class);
                intent.putExtra(DeviceInformationActivity.DEVICE_INFORMATION_LIST, new ArrayList<String>(list));
                startActivity(intent);
            });
        }

        @Override
        public void onUpdateDeviceInformation(String s) {
            Log.d(TAG, "Device: " + s);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

        CharacteristicInfo info = adapter.getCharacterInfo(pos);
        // The beacon type travels as an int ordinal and defaults to CARD; an extra of 0 selects
        // BeaconType.values()[0]. Only the device-name dialog uses it.
        BeaconType type = BeaconType.values()[getIntent().getIntExtra(BeaconType.class.getSimpleName(), BeaconType.CARD.ordinal())];

        if (info != null) {

            Log.e("INFO", String.valueOf(info.getCharacteristicIndex()));
            switch (info.getServiceIndexCard()) {
                case BATTERY:
                    Toast.makeText(this, "Battery Level ".concat(info.getCharacteristicData()).concat("%"), Toast.LENGTH_LONG).show();
                    break;
                case PROXIMITY_UUID:

                    // UUID.fromString throws IllegalArgumentException unless the data has the
                    // standard hyphenated five-group form.
                    UUID uuid = UUID.fromString(info.getCharacteristicData());
                    // Only sessions flagged "state_admin" get the editor; everyone else sees the
                    // UUID uppercased in a toast.
                    boolean admin = SessionManager.getInstance().getBoolean("state_admin");
                    if (admin) {
                        ProximityUUIDFragment fragment = ProximityUUIDFragment.getInstance(uuid, info);
                        fragment.show(getSupportFragmentManager(), null);
                    } else {
                        Toast.makeText(this, uuid.toString().toUpperCase(), Toast.LENGTH_LONG).show();
                    }

                    break;
                case MAJOR: {
                    CharacteristicInfo infoMajor = info;
                    CharacteristicInfo infoMinor = adapter.getCharacterInfo(pos + 1);

                    // Both values are parsed from the rows' text; for example, data "100" and
                    // "200" give major 100 and minor 200.
                    int major = Integer.parseInt(infoMajor.getCharacteristicData());
                    int minor = Integer.parseInt(infoMinor.getCharacteristicData());

                    MajorMinorFragment fragmentMajorMinor = MajorMinorFragment.getInstance(major, minor, infoMajor, infoMinor);
                    fragmentMajorMinor.show(getSupportFragmentManager(), null);
                }
                break;
                case MINOR: {

                    CharacteristicInfo infoMajor = adapter.getCharacterInfo(pos - 1);
                    CharacteristicInfo infoMinor = info;

                    int major = Integer.parseInt(infoMajor.getCharacteristicData());
                    int minor = Integer.parseInt(infoMinor.getCharacteristicData());

                    MajorMinorFragment fragmentMajorMinor = MajorMinorFragment.getInstance(major, minor, infoMajor, infoMinor);
                    fragmentMajorMinor.show(getSupportFragmentManager(), null);
                }
                break;
                case MEASURED_DISTANCE:
                    // Only the text before the first space is parsed, so data "-59 abc" yields
                    // -59; data with no space is parsed whole.
                    int currentRssi = Integer.parseInt(info.getCharacteristicData().split(" ")[0]);
                    MeasuredDistanceFragment fragmentMeasuredDistance = MeasuredDistanceFragment.getInstance(currentRssi, info);
                    fragmentMeasuredDistance.show(getSupportFragmentManager(), null);
                    break;

                case TRANSMISSION_POWER:

                    int currentTxPower = Integer.parseInt(info.getCharacteristicData());
                    TransmissionPowerFragment txPowFragment = TransmissionPowerFragment.getInstance(currentTxPower, info);
                    txPowFragment.show(getSupportFragmentManager(), null);

                    break;
                case BROADCASTING_INTERVAL:

                    int interval = Integer.parseInt(info.getCharacteristicData());
                    BroadcastIntervalFragment intervalFragment = BroadcastIntervalFragment.getInstance(interval, info);
                    intervalFragment.show(getSupportFragmentManager(), null);

                    break;
                case SERIAL_ID: {
                    CharacteristicInfo infoBeaconName = adapter.getCharacterInfo(pos + 1);
                    CharacteristicInfo infoSerialID = info;
                    DeviceNameFragment deviceNameFragment = DeviceNameFragment.getInstance(infoBeaconName.getCharacteristicData(),
                            infoSerialID.getCharacteristicData(), infoBeaconName, infoSerialID, type);
                    deviceNameFragment.show(getSupportFragmentManager(), null);

                }
                break;
                case BEACON_NAME: {
                    CharacteristicInfo infoBeaconName = info;
                    CharacteristicInfo infoSerialID = adapter.getCharacterInfo(pos - 1);
                    DeviceNameFragment deviceNameFragment = DeviceNameFragment.getInstance(infoBeaconName.getCharacteristicData(),
                            infoSerialID.getCharacteristicData(), infoBeaconName, infoSerialID, type);
                    deviceNameFragment.show(getSupportFragmentManager(), null);
                }
                break;
                case CONNECTION_MODE: {

                    int value = Integer.parseInt(info.getCharacteristicData());
                    ConnectionModeFragment connFragment = ConnectionModeFragment.getInstance(value, info);
                    connFragment.show(getSupportFragmentManager(), null);
                }
                break;
            }
        } else {
            // Rows without a CharacteristicInfo are maps. Their "title" is compared
            // case-insensitively with three fixed labels, and an empty or unmatched title does
            // nothing.
            Map<String, String> map = (Map<String, String>) adapter.getItem(pos);
            String title = map.get("title");

            if (!TextUtils.isEmpty(title)) {
                if (title.equalsIgnoreCase("Device Information")) {
                    // The listener is attached just before the read, so the resulting list opens
                    // DeviceInformationActivity.
                    service.setDeviceInformationListener(deviceInformationListener);
                    service.readValueSys(true);
                } else if (title.equalsIgnoreCase("Change Password")) {
                    CharacteristicInfo passwordInfo = new CharacteristicInfo();
                    // Both the password and save entries borrow the service index of the last
                    // characteristic row, at getInfoCount() - 1, and combine it with a fixed
                    // characteristic index.
                    passwordInfo.setServiceIndex(adapter
                            .getCharacterInfo(adapter.getInfoCount() - 1).getServiceIndex());
                    passwordInfo.setCharacteristicIndex(5); // having characteristic in last index always
                    ModifyPasswordFragment fragment = ModifyPasswordFragment.getInstance(passwordInfo);
                    fragment.show(getSupportFragmentManager(), null);
                } else if (title.equalsIgnoreCase("Save Configuration")) {
                    CharacteristicInfo rebootInfo = new CharacteristicInfo();
                    rebootInfo.setServiceIndex(adapter
                            .getCharacterInfo(adapter.getInfoCount() - 1).getServiceIndex());
                    rebootInfo.setCharacteristicIndex(11); // having characteristic in last index always
                    RebootDeviceFragment rebootFragment = RebootDeviceFragment.getInstance(rebootInfo);
                    rebootFragment.show(getSupportFragmentManager(), null);
                }
            }

        }

    }

    /**
     * The adapter row is updated from info before the write is issued. The UUID text is converted
     * from hex to Base64 because writeCharacteristic takes Base64 strings in every modify method
     * here.
     */
    public void modifyProximityUUID(String uuid, CharacteristicInfo info) {
        adapter.updateInfo(info);
        String s = Base64Tool.HexToBase64(uuid);
        service.writeCharacteristic(s, info.getServiceIndex(), info.getCharacteristicIndex());
    }

    /**
     * The major value is written at once and the minor value 2000 ms later, so the two writes are
     * spaced apart. The dialog covers that gap and is dismissed after the second write.
     */
    public void modifyMajorAndMinor(String major, String minor, CharacteristicInfo infoMajor, CharacteristicInfo infoMinor) {
        progressDialog.setMessage("Updating major & minor...");
        progressDialog.show();

        adapter.updateInfo(infoMajor);
        adapter.updateInfo(infoMinor);
        String majorValue = Base64Tool.toHex(major);
        majorValue = Base64Tool.HexToBase64(majorValue);
        service.writeCharacteristic(majorValue, infoMajor.getServiceIndex(), infoMajor.getCharacteristicIndex());

        // new Handler() binds to the calling thread's looper; these methods run on the main
        // thread, so the delayed write runs there too. Once the screen is destroyed the service is
        // gone and the write is skipped.
        new Handler().postDelayed(() -> {
            if (isDestroyed()) return;
            String minorValue = Base64Tool.toHex(minor);
            minorValue = Base64Tool.HexToBase64(minorValue);
            service.writeCharacteristic(minorValue, infoMinor.getServiceIndex(), infoMinor.getCharacteristicIndex());
            progressDialog.dismiss();
        }, 2000);
    }

    public void modifyMeasuredDistance(String measuredDistance, CharacteristicInfo info) {
        adapter.updateInfo(info);
        // Measured power has its own hex conversion, Base64-encoded like the other values.
        String value = Base64Tool.toHexMeasuredPower(measuredDistance);
        value = Base64Tool.HexToBase64(value);
        service.writeCharacteristic(value, info.getServiceIndex(), info.getCharacteristicIndex());
    }

    public void modifyTransmissionPower(String txPower, CharacteristicInfo info) {
        adapter.updateInfo(info);
        // This uses the same helper and width argument as the broadcast interval and connection
        // mode writes.
        String value = Base64Tool.toHextoUpperCase(txPower, 2);
        value = Base64Tool.HexToBase64(value);
        service.writeCharacteristic(value, info.getServiceIndex(), info.getCharacteristicIndex());
    }

    public void modifyBroadcastInterval(String broadcastInterval, CharacteristicInfo info) {
        adapter.updateInfo(info);
        String value = Base64Tool.toHextoUpperCase(broadcastInterval, 2);
        value = Base64Tool.HexToBase64(value);
        service.writeCharacteristic(value, info.getServiceIndex(), info.getCharacteristicIndex());
    }

    /**
     * The beacon name is written at once as ASCII converted to Base64, and the serial ID follows
     * 1000 ms later through toHex4.
     */
    public void modifyDeviceName(String beaconName, int serialId, CharacteristicInfo infoBeaconName, CharacteristicInfo infoSerialId) {
        progressDialog.setMessage("Updating device name...");
        progressDialog.show();

        String s = Base64Tool.ASCIIToBase64(beaconName);
        service.writeCharacteristic(s, infoBeaconName.getServiceIndex(), infoBeaconName.getCharacteristicIndex());
        adapter.updateInfo(infoBeaconName);

        // Integer.MIN_VALUE means no serial ID to write. Only the name is sent, and the dialog is
        // dismissed immediately.
        if (serialId != Integer.MIN_VALUE) {

            new Handler().postDelayed(() -> {
                if (isDestroyed()) return;

                String serial = String.valueOf(serialId);
                serial = Base64Tool.HexToBase64(Base64Tool.toHex4(serial));
                service.writeCharacteristic(serial, infoSerialId.getServiceIndex(), infoSerialId.getCharacteristicIndex());
                adapter.updateInfo(infoSerialId);
                progressDialog.dismiss();

            }, 1000);
        } else {
            progressDialog.dismiss();
        }
    }

    public void modifyConnectionMode(int value, CharacteristicInfo info) {
        adapter.updateInfo(info);
        String conn = Base64Tool.HexToBase64(Base64Tool.toHextoUpperCase(String.valueOf(value), 2));
        service.writeCharacteristic(conn, info.getServiceIndex(), info.getCharacteristicIndex());
    }

    /**
     * The password is sent as ASCII converted to Base64, with no adapter update and no progress
     * dialog.
     */
    public void modifyPassword(String password, CharacteristicInfo info) {
        String s = Base64Tool.ASCIIToBase64(password);
        service.writeCharacteristic(s, info.getServiceIndex(), info.getCharacteristicIndex());
    }

    /**
     * The password is written to the characteristic chosen for the save entry. After 1000 ms the
     * screen finishes, and onDestroy then unbinds and stops the service.
     */
    public void rebootBeacon(String password, CharacteristicInfo info) {

        progressDialog.setMessage("Rebooting...");
        progressDialog.show();

        String s = Base64Tool.ASCIIToBase64(password);
        service.writeCharacteristic(s, info.getServiceIndex(), info.getCharacteristicIndex());

        new Handler().postDelayed(() -> {
            progressDialog.dismiss();
            finish();
        }, 1000);
    }
}
