/*
 * Stands in for the beacon SDK com.eyro.dalvetix, which no registry serves; written from this
 * app's calls.
 */
package com.eyro.dalvetix.beacon;

import android.os.Parcel;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * One beacon identifier as its advertised bytes: 16 for a UUID, 2 (big-endian) for a major or
 * minor.
 */
public class Identifier {
    private final byte[] value;

    Identifier(byte[] value) {
        this.value = value;
    }

    public static Identifier fromUuid(UUID uuid) {
        return new Identifier(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array());
    }

    /** A two-byte identifier, 0 to 65535. */
    public static Identifier fromInt(int value) {
        return new Identifier(new byte[]{(byte) (value >> 8), (byte) value});
    }

    public UUID toUuid() {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public int toInt() {
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /** A UUID in lower-case dashed form, anything else in decimal. */
    @Override
    public String toString() {
        return value.length == 16 ? toUuid().toString() : String.valueOf(toInt());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && Arrays.equals(value, ((Identifier) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    static void write(Parcel dest, Identifier id) {
        dest.writeByteArray(id == null ? null : id.value);
    }

    static Identifier read(Parcel in) {
        byte[] value = in.createByteArray();
        return value == null ? null : new Identifier(value);
    }
}
