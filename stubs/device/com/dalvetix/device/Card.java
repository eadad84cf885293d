/*
 * Stand-in for a Dalvetix card's hardware (test code, not shipped): a plain stand-in that
 * advertises an iBeacon record plus service data F0FF (CARD: battery, temperature, major, minor)
 * or F1FF (CARD2: battery, major, minor) under its name, and through Robolectric's GATT shadows
 * holds the battery, configuration (0xFFF1..0xFFFC) and Device Information services, answers
 * reads and keeps every write, decoded as the card reads it, in order. Its Gatt shadow must be
 * registered with {@code @Config(shadows = Card.Gatt.class)}.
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

import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class Card {

    public static final UUID PROXIMITY = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
    private static final int MAJOR = 100, MINOR = 200, BATTERY = 87, SERIAL = 42;
    public static final String SERIAL2 = "DX2000000000042";
    /** Device Information in DeviceInformationActivity's order; the last two are sent as bytes. */
    public static final String[] INFO = {"Dalvetix", "DX-CARD", "SN0042", "1.2.0", "HW3", "1.2.0", "0102030405060708", "DA01"};
    private static final int[] INFO_IDS = {0x2A29, 0x2A24, 0x2A25, 0x2A26, 0x2A27, 0x2A28, 0x2A23, 0x2A2A};

    /** Every write, "index=value" with the configuration characteristic's index and the value it decodes to. */
    public final List<String> writes = new ArrayList<>();
    private final BluetoothGattService config = service(0xFFF0);
    private final String address, name;
    private final boolean card2;

    public Card(String address, String name, boolean card2) {
        this.address = address;
        this.name = name;
        this.card2 = card2;
        BluetoothGattService battery = service(0x180F), info = service(0x180A);
        add(battery, 0x2A19, new byte[]{BATTERY});
        byte[] serial = card2 ? SERIAL2.getBytes(StandardCharsets.US_ASCII) : ByteBuffer.allocate(4).putInt(SERIAL).array();
        byte[][] values = {bytes(PROXIMITY.toString().replace("-", "")), {0, MAJOR}, {0, (byte) MINOR}, {-59}, {4}, new byte[8], {5}, serial,
                ByteBuffer.allocate(12).put(name.getBytes(StandardCharsets.US_ASCII)).array(), {0}, {0}, new byte[1]};
        for (int i = 0; i < 12; i++) add(config, 0xFFF1 + i, values[i]);
        for (int i = 0; i < 8; i++) {
            add(info, INFO_IDS[i], i < 6 ? INFO[i].getBytes(StandardCharsets.US_ASCII) : bytes(INFO[i]));
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ((Gatt) Shadow.extract(gatt)).card = this;
            for (BluetoothGattService s : new BluetoothGattService[]{battery, config, info}) shadowOf(gatt).addDiscoverableService(s);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
        });
    }

    /** Sends the card's advertisement to every running scan. */
    public void advertise() {
        byte[] data = card2 ? new byte[]{(byte) 0xF1, (byte) 0xFF, BATTERY, 0, MAJOR, 0, (byte) MINOR}
                : new byte[]{(byte) 0xF0, (byte) 0xFF, BATTERY, 25, 0, MAJOR, 0, (byte) MINOR};
        BeaconAdvertiser.advertise(address, record(name, data), -55);
    }

    /** The iBeacon record (UUID at bytes 9..24), then the service data field, then the name. */
    public static byte[] record(String name, byte... serviceData) {
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(34 + serviceData.length + text.length)
                .put(BeaconAdvertiser.iBeaconRecord(PROXIMITY, MAJOR, MINOR, -59))
                .put((byte) (serviceData.length + 1)).put((byte) 0x16).put(serviceData)
                .put((byte) (text.length + 1)).put((byte) 0x09).put(text).array();
    }

    /** The bytes of hex digits. */
    public static byte[] bytes(String hex) {
        byte[] b = new BigInteger("1" + hex, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    /** The value of configuration characteristic index as the card reads a write to it. */
    private String decode(int index, byte[] v) {
        ByteBuffer b = ByteBuffer.wrap(v);
        switch (index) {
            case 0: return new UUID(b.getLong(), b.getLong()).toString();
            case 1: case 2: return String.valueOf(b.getShort() & 0xFFFF);
            case 3: return String.valueOf(v[0]);
            case 4: case 6: case 10: return String.valueOf(v[0] & 0xFF);
            case 7: if (!card2) return String.valueOf(b.getInt());
            default: return new String(v, StandardCharsets.US_ASCII);
        }
    }

    private static BluetoothGattService service(int id) {
        return new BluetoothGattService(uuid16(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static void add(BluetoothGattService service, int id, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid16(id),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        c.setValue(value);
        service.addCharacteristic(c);
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    /** BluetoothGatt shadow that hands each write to the card before Robolectric answers it. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        private Card card;

        @Override
        public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic c) {
            int index = card.config.getCharacteristics().indexOf(c);
            card.writes.add(index + "=" + card.decode(index, c.getValue()));
            return super.writeIncomingCharacteristic(c);
        }
    }
}
