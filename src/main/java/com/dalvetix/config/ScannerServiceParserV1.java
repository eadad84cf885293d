/*
 * Checks raw Bluetooth LE advertising data for a 128-bit service UUID whose 16-bit slot matches a
 * required UUID. It is a shared singleton whose result lives in instance fields, so
 * decodeDeviceAdvData must run before isValidSensor is read, and every caller shares those fields.
 */
package com.dalvetix.config;

import java.util.UUID;

public class ScannerServiceParserV1 {
    private static ScannerServiceParserV1 mParserInstance = null;

    private static final int SERVICES_MORE_AVAILABLE_128_BIT = 0x6;
    private static final int SERVICES_COMPLETE_LIST_128_BIT = 0x7;

    /**
     * Little-endian: bytes {0xF0, 0xFF} at start give 0xFFF0.
     */
    private static int decodeUuid16(byte[] scanRecord, int start) {
        int b1 = scanRecord[start] & 0xff;
        int b2 = scanRecord[start + 1] & 0xff;
        return b2 << 8 | b1 << 0;
    }

    private boolean mIsValidSensor = false;
    private String mRequiredUUID;

    private int packetLength = 0;

    public static synchronized ScannerServiceParserV1 getParser() {
        if (mParserInstance == null) {
            mParserInstance = new ScannerServiceParserV1();
        }
        return mParserInstance;
    }

    public boolean isValidSensor() {
        return mIsValidSensor;
    }

    /**
     * requiredUUID must not be null, since toString runs before any check. Each advertising
     * structure is a length byte, then a type byte and data, and index sits on a length byte at
     * the top of each pass.
     */
    public void decodeDeviceAdvData(byte[] data, UUID requiredUUID) throws Exception {
        mIsValidSensor = false;
        mRequiredUUID = requiredUUID.toString();

        if (data == null) {
            return;
        }

        packetLength = data.length;

        int index = 0;
        while (index < packetLength) {
            int fieldLength = data[index];

            if (fieldLength == 0) { // no more advertising data available
                break;
            }

            // A negative length or a structure running past the array ends parsing before any
            // out-of-bounds read.
            if (fieldLength < 0 || index + fieldLength >= packetLength) {
                break;
            }

            int fieldName = data[++index];

            switch (fieldName) {
                case SERVICES_MORE_AVAILABLE_128_BIT:
                case SERVICES_COMPLETE_LIST_128_BIT:
                    // Visits each complete 16-byte UUID in the structure; a trailing partial UUID
                    // is skipped.
                    for (int start = index + 1; start + 16 <= (index + fieldLength); start += 16) {
                        decodeService128BitUUID(data, start, 16);
                    }
                    // ++index left index on the type byte, so adding fieldLength - 1 reaches the
                    // structure's last byte, and the index++ below moves to the next length byte.
                    index += fieldLength - 1;
                    break;
                default:
                    index += fieldLength - 1;
                    break;
            }
            index++;
        }
    }

    private void decodeService128BitUUID(byte[] data, int start, int len) {
        // Bytes 12–13 of a little-endian 128-bit UUID are the low 16 bits of its first group,
        // which are chars 4–8 of UUID.toString. For a required UUID 1234abcd-… the text compared
        // is abcd. A match sets the flag, and no later mismatch clears it.
        String mostSignificantUuid = String.format("%04x", decodeUuid16(data, start + len - 4));
        String compareRequiredUUID = mRequiredUUID.substring(4, 8);

        if (mostSignificantUuid.equals(compareRequiredUUID)) { // SUCCESS
            mIsValidSensor = true;
        }
    }
}
