/*
 * Plain stand-in for the DevKit hardware (test code, not shipped): a device named "Beacon Config"
 * that advertises the beacon-config service 955A1523-… as a complete list of 128-bit service UUIDs
 * and serves it over GATT through Robolectric's Bluetooth shadows: reads answer the UUID (16 bytes),
 * major and minor (4 bytes) and calibrated RSSI (1 signed byte), all big-endian; the app's write
 * lands in the characteristic served here (Robolectric shares the object), so a later read returns
 * it. A DevKit built without the service advertises the UUID all the same, but its GATT holds
 * only Device Information.
 */
package com.dalvetix.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class DevKit {

    public static final UUID SERVICE = UUID.fromString("955A1523-0FE2-F5AA-A094-84B8D4F3E8AD");

    /** A connection comes up this long after the app asks for it. */
    public static final long LINK_MILLIS = 100;

    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic uuid = characteristic(0x1524), majorMinor = characteristic(0x1525),
            rssi = characteristic(0x1526);
    /** The latest connection the app opened. */
    public BluetoothGatt gatt;

    public DevKit(String address, boolean withService, UUID beaconUuid, int major, int minor, int calibratedRssi) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Beacon Config");
        // Robolectric's discovery calls back only for a non-empty GATT.
        BluetoothGattService service = new BluetoothGattService(withService ? SERVICE
                : UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(uuid);
        service.addCharacteristic(majorMinor);
        service.addCharacteristic(rssi);
        uuid.setValue(ByteBuffer.allocate(16).putLong(beaconUuid.getMostSignificantBits())
                .putLong(beaconUuid.getLeastSignificantBits()).array());
        majorMinor.setValue(ByteBuffer.allocate(4).putShort((short) major).putShort((short) minor).array());
        rssi.setValue(new byte[]{(byte) calibratedRssi});
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(service);
            new Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(g).notifyConnection(address), LINK_MILLIS);
        });
    }

    /** Flags, then the complete list of 128-bit service UUIDs (type 0x07) holding SERVICE, little-endian. */
    public static byte[] record(UUID service) {
        ByteBuffer le = ByteBuffer.allocate(16).putLong(service.getMostSignificantBits()).putLong(service.getLeastSignificantBits());
        ByteBuffer record = ByteBuffer.allocate(21).put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        for (int i = 15; i >= 0; i--) record.put(le.get(i));
        return record.array();
    }

    /** Delivers one advertisement of the service UUID to every running scan. */
    public void advertise(int rssi) {
        BeaconAdvertiser.advertise(device.getAddress(), record(SERVICE), rssi);
    }

    private static BluetoothGattCharacteristic characteristic(int id) {
        return new BluetoothGattCharacteristic(UUID.fromString("955A" + Integer.toHexString(id) + "-0FE2-F5AA-A094-84B8D4F3E8AD"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }
}
