/*
 * Holds one link to the device given in the start intent, driven by ServiceBinder calls and GATT
 * callbacks. Connecting leads to service discovery, which marks the link connected only if the
 * beacon-config service exists. It then reads that service's three characteristics in a chain,
 * where each read callback caches and broadcasts its value before starting the next read. Writes
 * encode values to bytes and report back through ACTION_DONE or ACTION_GATT_ERROR. Every state
 * change goes through setState, and closed() ends each link once.
 */
package com.dalvetix.config;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * GATT client of the DevKit. Started with the device in EXTRA_DATA and bound for a ServiceBinder;
 * reports states, values read and errors as local broadcasts. The beacon-config service holds the
 * UUID (16 bytes), major and minor (4 bytes, big-endian) and the calibrated RSSI (1 signed byte).
 */
public class UpdateService extends Service {

    private static final String PREFIX = "no.nordicsemi.android.nrfbeacon.";
    /**
     * Key for the device in the start intent, and for the single value carried by the state,
     * error, UUID and RSSI broadcasts.
     */
    private static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";
    /**
     * When discovery finds no such service it reports error -1; every read and write looks up its
     * characteristic here.
     */
    private static final UUID CONFIG_SERVICE = UUID.fromString("955A1523-0FE2-F5AA-A094-84B8D4F3E8AD");
    private static final UUID BEACON_UUID = UUID.fromString("955A1524-0FE2-F5AA-A094-84B8D4F3E8AD");
    private static final UUID MAJOR_MINOR = UUID.fromString("955A1525-0FE2-F5AA-A094-84B8D4F3E8AD");
    private static final UUID CALIBRATED_RSSI = UUID.fromString("955A1526-0FE2-F5AA-A094-84B8D4F3E8AD");

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTING = 4;

    private final ServiceBinder binder = new ServiceBinder();
    /**
     * Set by onStartCommand, so the service must be started with the device before connect() is
     * called.
     */
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private int state = STATE_DISCONNECTED;
    /**
     * Filled by the read callbacks and null until the first read; writes do not update them.
     */
    private UUID beaconUuid;
    private Pair<Integer, Integer> majorAndMinor;
    private Integer calibratedRssi;

    public class ServiceBinder extends Binder {

        public int getState() {
            return state;
        }

        public void connect() {
            setState(STATE_CONNECTING);
            // STATE_CONNECTING is broadcast before the link exists; the outcome arrives in
            // callback.onConnectionStateChange.
            gatt = device.connectGatt(UpdateService.this, false, callback);
        }

        /** close() unregisters the callback, so no disconnect callback follows: state 0 is reached here. */
        public void disconnectAndClose() {
            setState(STATE_DISCONNECTING);
            if (gatt != null) gatt.disconnect();
            closed();
        }

        /** Reads the UUID, then major and minor, then the calibrated RSSI, broadcasting each. */
        public void read() {
            // Needs a connected link with the config service present, since characteristic()
            // dereferences both gatt and that service.
            UpdateService.this.read(BEACON_UUID);
        }

        public UUID getBeaconUuid() {
            return beaconUuid;
        }

        public void setBeaconUuid(UUID uuid) {
            // Writes the most significant long first, 16 bytes big-endian, which is the order
            // onCharacteristicRead decodes.
            write(BEACON_UUID, ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits()).array());
        }

        public Pair<Integer, Integer> getMajorAndMinor() {
            return majorAndMinor;
        }

        public void setMajorAndMinor(int major, int minor) {
            // Each cast keeps the low 16 bits, so 65535 becomes short -1, is written as FF FF, and
            // is read back as 65535 through the 0xFFFF mask.
            write(MAJOR_MINOR, ByteBuffer.allocate(4).putShort((short) major).putShort((short) minor).array());
        }

        public Integer getCalibratedRssi() {
            return calibratedRssi;
        }

        public void setCalibratedRssi(int rssi) {
            // Keeps the low 8 bits as a signed byte, so -59 is written as 0xC5 and read back as
            // -59.
            write(CALIBRATED_RSSI, new byte[]{(byte) rssi});
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // STATE_CONNECTED waits for discovery, so a link without the config service never
                // reports it.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                closed();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                error(status);
            } else if (g.getService(CONFIG_SERVICE) == null) {
                // -1 is no GATT status; it marks a device without the config service.
                error(-1);
            } else {
                setState(STATE_CONNECTED);
                read(BEACON_UUID);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A failed read stops the chain, so the characteristics after it are not read.
                error(status);
                return;
            }
            ByteBuffer value = ByteBuffer.wrap(c.getValue());
            if (BEACON_UUID.equals(c.getUuid())) {
                beaconUuid = new UUID(value.getLong(), value.getLong());
                broadcast(new Intent(PREFIX + "ACTION_UUID_READY").putExtra(EXTRA_DATA, new ParcelUuid(beaconUuid)));
                read(MAJOR_MINOR);
            } else if (MAJOR_MINOR.equals(c.getUuid())) {
                // The masks give unsigned values: bytes 00 01 FF FF give major 1 and minor 65535.
                majorAndMinor = Pair.create(value.getShort() & 0xFFFF, value.getShort() & 0xFFFF);
                broadcast(new Intent(PREFIX + "ACTION_MAJOR_MINOR_READY")
                        .putExtra(PREFIX + "EXTRA_MAJOR", majorAndMinor.first)
                        .putExtra(PREFIX + "EXTRA_MINOR", majorAndMinor.second));
                read(CALIBRATED_RSSI);
            } else {
                // Any other characteristic is taken as the RSSI, the last link of the chain; get()
                // is signed, so 0xC5 gives -59.
                calibratedRssi = (int) value.get();
                broadcast(new Intent(PREFIX + "ACTION_RSSI_READY").putExtra(EXTRA_DATA, (int) calibratedRssi));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Success only broadcasts; the cached value is not refreshed, so a getter returns the
            // last read value until read() runs again.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(new Intent(PREFIX + "ACTION_DONE"));
            } else {
                error(status);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        device = intent.getParcelableExtra(EXTRA_DATA);
        // Not sticky, so the system does not restart the service with a null intent that would
        // leave device unset.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // close() alone drops the link without a disconnect callback, so no state is broadcast
        // to a screen that has already let go of this service.
        if (gatt != null) gatt.close();
        gatt = null;
        super.onDestroy();
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        // Precondition: the link is connected and discovered; with gatt null or the service
        // absent, this lookup throws.
        BluetoothGattService service = gatt.getService(CONFIG_SERVICE);
        return service.getCharacteristic(uuid);
    }

    private void read(UUID uuid) {
        gatt.readCharacteristic(characteristic(uuid));
    }

    private void write(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(uuid);
        c.setValue(value);
        gatt.writeCharacteristic(c);
    }

    /** Broadcasts state 0 and closes the gatt once, whichever of the callback or disconnectAndClose comes first. */
    private synchronized void closed() {
        // The disconnect callback and disconnectAndClose may both arrive, possibly on different
        // threads; the second one finds state 0 and returns.
        if (state == STATE_DISCONNECTED) return;
        setState(STATE_DISCONNECTED);
        if (gatt != null) gatt.close();
        gatt = null;
    }

    private void error(int status) {
        broadcast(new Intent(PREFIX + "ACTION_GATT_ERROR").putExtra(EXTRA_DATA, status));
    }

    private void setState(int newState) {
        state = newState;
        broadcast(new Intent(PREFIX + "ACTION_STATE_CHANGED").putExtra(EXTRA_DATA, newState));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
