package com.dalvetix.config;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * GATT client of a card. After connecting it reads the battery level and the configuration
 * service (0xFFF0, characteristics 0xFFF1..0xFFFC at indexes 0..11) and hands the ten rows of
 * ConfigCardAdapter to the CharacteristicListener at once. Reads and writes go through one queue,
 * since GATT allows one operation at a time.
 */
public class UartService extends Service {

    private static final UUID BATTERY_SERVICE = uuid16(0x180F);
    private static final UUID BATTERY_LEVEL = uuid16(0x2A19);
    private static final UUID CONFIG_SERVICE = uuid16(0xFFF0);
    private static final UUID DEVICE_INFORMATION = uuid16(0x180A);
    /** Configuration characteristics behind the rows after Battery, in row order. */
    private static final int[] ROWS = {0, 1, 2, 3, 4, 6, 7, 8, 10};
    /** Device Information characteristics in DeviceInformationActivity's label order. */
    private static final int[] INFOS = {0x2A29, 0x2A24, 0x2A25, 0x2A26, 0x2A27, 0x2A28, 0x2A23, 0x2A2A};

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private BluetoothGatt gatt;
    private CharacteristicListener characteristicListener;
    private DeviceInformationListener deviceInformationListener;

    /** Each entry is {characteristic, bytes to write, or null for a read}. */
    private final Queue<Object[]> operations = new LinkedList<>();
    private boolean busy;
    private final List<CharacteristicInfo> rows = new ArrayList<>();
    private final Map<BluetoothGattCharacteristic, CharacteristicInfo> pendingRows = new HashMap<>();
    private final String[] infos = new String[INFOS.length];
    private final Map<BluetoothGattCharacteristic, Integer> pendingInfos = new HashMap<>();
    private boolean infoList;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService config = g.getService(CONFIG_SERVICE);
            if (status != BluetoothGatt.GATT_SUCCESS || config == null) return;
            synchronized (UartService.this) {
                rows.clear();
                pendingRows.clear();
                addRow(g, g.getService(BATTERY_SERVICE), -1);
                for (int index : ROWS) {
                    addRow(g, config, index);
                }
            }
            next();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            read(c, status == BluetoothGatt.GATT_SUCCESS ? c.getValue() : null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            synchronized (UartService.this) {
                busy = false;
            }
            next();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null;
    }

    public void setCharacteristicListener(CharacteristicListener listener) {
        characteristicListener = listener;
    }

    public void setDeviceInformationListener(DeviceInformationListener listener) {
        deviceInformationListener = listener;
    }

    public void connect(BluetoothDevice device) {
        gatt = device.connectGatt(this, false, callback);
    }

    /** Writes the bytes of the Base64 text to characteristic characteristicIndex of service serviceIndex. */
    public void writeCharacteristic(String base64, int serviceIndex, int characteristicIndex) {
        BluetoothGattCharacteristic c = gatt.getServices().get(serviceIndex)
                .getCharacteristics().get(characteristicIndex);
        synchronized (this) {
            operations.add(new Object[]{c, Base64.decode(base64, Base64.NO_WRAP)});
        }
        next();
    }

    /**
     * Reads the Device Information service into the eight strings of DeviceInformationActivity
     * (missing ones stay ""). Each value goes to onUpdateDeviceInformation; with list set, the
     * eight then go to onUpdateDeviceInformations.
     */
    public void readValueSys(boolean list) {
        BluetoothGattService service = gatt.getService(DEVICE_INFORMATION);
        synchronized (this) {
            infoList = list;
            Arrays.fill(infos, "");
            pendingInfos.clear();
            for (int i = 0; i < INFOS.length; i++) {
                BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(uuid16(INFOS[i]));
                if (c != null) {
                    pendingInfos.put(c, i);
                    operations.add(new Object[]{c, null});
                }
            }
        }
        if (pendingInfos.isEmpty()) {
            deliverInfos();
        } else {
            next();
        }
    }

    public synchronized void close() {
        operations.clear();
        busy = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private void addRow(BluetoothGatt g, BluetoothGattService service, int index) {
        CharacteristicInfo info = new CharacteristicInfo();
        info.setServiceIndex(g.getServices().indexOf(service));
        info.setCharacteristicIndex(index);
        info.setCharacteristicData("");
        rows.add(info);
        BluetoothGattCharacteristic c = service == null ? null
                : index < 0 ? service.getCharacteristic(BATTERY_LEVEL) : service.getCharacteristics().get(index);
        if (c != null) {
            pendingRows.put(c, info);
            operations.add(new Object[]{c, null});
        }
    }

    /** Starts the next queued operation unless one is in flight; a read that can't start counts as empty. */
    private void next() {
        BluetoothGattCharacteristic c;
        byte[] value;
        synchronized (this) {
            if (busy || gatt == null || operations.isEmpty()) return;
            Object[] operation = operations.poll();
            c = (BluetoothGattCharacteristic) operation[0];
            value = (byte[]) operation[1];
            busy = true;
        }
        if (value == null) {
            if (!gatt.readCharacteristic(c)) read(c, null);
        } else {
            c.setValue(value);
            if (!gatt.writeCharacteristic(c)) callback.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_FAILURE);
        }
    }

    private void read(BluetoothGattCharacteristic c, byte[] value) {
        CharacteristicInfo info;
        Integer infoIndex;
        synchronized (this) {
            busy = false;
            info = pendingRows.remove(c);
            infoIndex = pendingInfos.remove(c);
        }
        if (info != null) {
            info.setCharacteristicData(format(info.getCharacteristicIndex(), value));
            if (characteristicListener != null) {
                characteristicListener.onUpdateCharacteristic(info);
                if (pendingRows.isEmpty()) characteristicListener.onUpdateCharacteristics(new ArrayList<>(rows));
            }
        } else if (infoIndex != null) {
            // System ID and the regulatory data are binary; the other strings are text.
            infos[infoIndex] = value == null ? "" : infoIndex >= 6 ? Tools.hex(value) : ascii(value);
            if (deviceInformationListener != null) deviceInformationListener.onUpdateDeviceInformation(infos[infoIndex]);
            if (pendingInfos.isEmpty()) deliverInfos();
        }
        next();
    }

    private void deliverInfos() {
        if (infoList && deviceInformationListener != null) {
            deviceInformationListener.onUpdateDeviceInformations(new ArrayList<>(Arrays.asList(infos)));
        }
    }

    /**
     * The text ConfigCardActivity parses for each row: battery, tx power (1–6), interval (1–10)
     * and connection mode are one unsigned byte; the UUID 16 bytes; major and minor two bytes
     * big-endian; measured power one signed byte in dBm; the CARD serial four bytes big-endian
     * (a longer serial, as on CARD2, is ASCII); the name ASCII.
     */
    private static String format(int index, byte[] v) {
        if (v == null || v.length == 0) return "";
        switch (index) {
            case 0:
                return Tools.hex(v).replaceFirst("(.{8})(.{4})(.{4})(.{4})", "$1-$2-$3-$4-");
            case 1:
            case 2:
                return new BigInteger(1, v).toString();
            case 3:
                return v[0] + " dBm";
            case 7:
                return v.length > 4 ? ascii(v) : new BigInteger(1, v).toString();
            case 8:
                return ascii(v);
            default:
                return String.valueOf(v[0] & 0xFF);
        }
    }

    /** Text with the trailing zero padding trimmed. */
    private static String ascii(byte[] v) {
        return new String(v, StandardCharsets.US_ASCII).trim();
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }
}
