/*
 * Wraps one scanned Bluetooth LE card: its raw scan record, its device and its last RSSI. The
 * constructor decodes the record once into a JSON object. Later accessors read that object's
 * "serviceData" hex string, whose prefix F0FF or F1FF tells the two card generations apart and
 * whose fixed character ranges hold the battery level, major and minor. Parcelling stores only the
 * raw record, device and RSSI, and the receiving side decodes the advertisement JSON again.
 */
package com.dalvetix.config;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import org.json.JSONObject;

public class DalvetixCard implements DalvetixDevice, Parcelable {

    public static final Parcelable.Creator<DalvetixCard> CREATOR = new Parcelable.Creator<DalvetixCard>() {
        @Override
        public DalvetixCard createFromParcel(Parcel source) {
            return new DalvetixCard(source);
        }

        @Override
        public DalvetixCard[] newArray(int size) {
            return new DalvetixCard[size];
        }
    };

    private final byte[] scanRecord;
    private JSONObject advertisementData;
    private final BluetoothDevice device;
    private int rssi;

    public DalvetixCard(byte[] scanRecord, BluetoothDevice device, int rssi) {
        this.scanRecord = scanRecord;
        advertisementData = Tools.decodeAdvData(scanRecord);
        this.device = device;
        this.rssi = rssi;
    }

    /**
     * optString yields an empty string when serviceData is absent, so a missing key gives false
     * instead of an exception. A device with no name is also rejected.
     */
    public boolean isValidDeviceV2() {
        return advertisementData.optString("serviceData")
                .startsWith("F0FF") && device.getName() != null;
    }

    public boolean isValidDeviceV3() {
        return advertisementData.optString("serviceData")
                .startsWith("F1FF") && device.getName() != null;
    }

    public JSONObject getAdvertisementData() {
        return advertisementData;
    }

    /**
     * Only checks that some serviceData was decoded; its content is not inspected.
     */
    public boolean isConnected() {
        return !advertisementData.optString("serviceData").isEmpty();
    }

    public String getMacAddress() {
        return device.getAddress();
    }

    public String getName() {
        return device.getName();
    }

    /**
     * formatUUIDString reads bytes 9–24 of the raw record, so the record must hold at least 25
     * bytes.
     */
    public UUID getProximityUUID() {
        String uuidString = ScannerServiceParserV2.formatUUIDString(scanRecord);
        return UUID.fromString(uuidString);
    }

    /**
     * Offsets count hex characters, two per byte. For a V2 card with 16 or more characters the
     * major is chars 8–12: F0FF640012340056 gives 0x1234 = 4660. A shorter V2 string, or any other
     * card with at least 14 characters, uses chars 6–10. Anything under 14 characters gives 0.
     */
    public int getMajor() {
        String serviceData = advertisementData.optString("serviceData");

        if (isValidDeviceV2()) {
            if (serviceData.length() >= 16) {
                return Integer.parseInt(serviceData.substring(8, 12), 16);
            } else if (serviceData.length() >= 14) {
                return Integer.parseInt(serviceData.substring(6, 10), 16);
            }
        }

        if (serviceData.length() >= 14) {
            return Integer.parseInt(serviceData.substring(6, 10), 16);
        }

        return 0;
    }

    /**
     * Mirrors getMajor one field later, using chars 12–16 or chars 10–14. For the example above
     * the minor is 0x0056 = 86.
     */
    public int getMinor() {
        String serviceData = advertisementData.optString("serviceData");
        if (isValidDeviceV2()) {
            if (serviceData.length() >= 16) {
                return Integer.parseInt(serviceData.substring(12, 16), 16);
            } else if (serviceData.length() >= 14) {
                return Integer.parseInt(serviceData.substring(10, 14), 16);
            }
        }

        if (serviceData.length() >= 14) {
            return Integer.parseInt(serviceData.substring(10, 14), 16);
        }

        return 0;
    }

    /**
     * The battery byte is at chars 4–6, right after the four-character prefix, so F0FF64… yields
     * 0x64 = 100; a string under 6 characters yields 0.
     */
    public int getBatteryLevel() {
        String serviceData = advertisementData.optString("serviceData");
        if (serviceData.length() >= 6) {
            return Integer.parseInt(serviceData.substring(4, 6), 16);
        }

        return 0;
    }

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Two cards are equal when their devices report the same MAC address, whatever their RSSI or
     * scan record.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DalvetixCard) {
            DalvetixCard that = (DalvetixCard) o;
            return device.getAddress().equals(that.device.getAddress());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public BeaconType getBeaconType() {
        // Any card not recognised as V2, including one with no serviceData, is reported as CARD2.
        return isValidDeviceV2() ? BeaconType.CARD : BeaconType.CARD2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * advertisementData is not written, because the receiving constructor rebuilds it from the
     * scan record.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(this.scanRecord);
        dest.writeParcelable(this.device, flags);
        dest.writeInt(this.rssi);
    }

    private DalvetixCard(Parcel in) {
        this.scanRecord = in.createByteArray();
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.rssi = in.readInt();
        this.advertisementData = Tools.decodeAdvData(this.scanRecord);
    }
}
