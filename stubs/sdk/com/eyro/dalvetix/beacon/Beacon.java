/*
 * Stands in for the beacon SDK com.eyro.dalvetix, which no registry serves; written from this
 * app's calls.
 */
package com.eyro.dalvetix.beacon;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * One beacon as last heard. Beacons are equal when their identifiers are. The distance in metres
 * follows the log-distance path loss model with exponent 2, 10 ^ ((txPower - rssi) / 20), where
 * txPower is the RSSI the beacon reports at one metre; an RSSI of 0 means no reading and gives -1.
 */
public class Beacon implements Parcelable {
    /** Not heard for longer than this, the signal is unknown. */
    private static final long SIGNAL_UNKNOWN_MILLIS = 3000;
    /** Not heard for longer than this, the beacon is lost. */
    private static final long SIGNAL_LOST_MILLIS = 10000;

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            List<Identifier> identifiers = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                identifiers.add(Identifier.read(in));
            }
            Beacon beacon = new Beacon(identifiers, in.readString(), in.readInt(), in.readInt());
            beacon.lastFoundTime = in.readLong();
            return beacon;
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    private final List<Identifier> identifiers;
    private final String bluetoothAddress;
    private final int txPower;
    private int rssi;
    private double distance;
    private long lastFoundTime;

    Beacon(List<Identifier> identifiers, String bluetoothAddress, int rssi, int txPower) {
        this.identifiers = identifiers;
        this.bluetoothAddress = bluetoothAddress;
        this.txPower = txPower;
        setRssiAndUpdateDistance(rssi);
        lastFoundTime = SystemClock.elapsedRealtime();
    }

    public Identifier getId1() {
        return identifiers.get(0);
    }

    public Identifier getId2() {
        return identifiers.get(1);
    }

    public Identifier getId3() {
        return identifiers.get(2);
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public double getDistance() {
        return distance;
    }

    /** Changes the RSSI and distance only; the last found time stays. */
    public void setRssiAndUpdateDistance(int rssi) {
        this.rssi = rssi;
        distance = rssi == 0 ? -1 : Math.pow(10, (txPower - rssi) / 20.0);
    }

    /** SystemClock.elapsedRealtime() when the beacon was last heard. */
    public long getLastFoundTime() {
        return lastFoundTime;
    }

    public boolean isSignalUnknown() {
        return SystemClock.elapsedRealtime() - lastFoundTime > SIGNAL_UNKNOWN_MILLIS;
    }

    public boolean isSignalLost() {
        return SystemClock.elapsedRealtime() - lastFoundTime > SIGNAL_LOST_MILLIS;
    }

    /** Heard again now at this RSSI. */
    void found(int rssi) {
        setRssiAndUpdateDistance(rssi);
        lastFoundTime = SystemClock.elapsedRealtime();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Beacon && identifiers.equals(((Beacon) o).identifiers);
    }

    @Override
    public int hashCode() {
        return identifiers.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < identifiers.size(); i++) {
            text.append(i == 0 ? "" : " ").append("id").append(i + 1).append(": ").append(identifiers.get(i));
        }
        return text.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(identifiers.size());
        for (Identifier identifier : identifiers) {
            Identifier.write(dest, identifier);
        }
        dest.writeString(bluetoothAddress);
        dest.writeInt(rssi);
        dest.writeInt(txPower);
        dest.writeLong(lastFoundTime);
    }
}
