package com.dalvetix.config;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the values ConfigCardActivity writes to a card: decimal text to big-endian hex, hex to
 * the Base64 that UartService.writeCharacteristic decodes back to bytes.
 */
public class Base64Tool {

    /** Hex digits (dashes ignored, so a UUID string works) to Base64 of those bytes. */
    public static String HexToBase64(String hex) {
        String digits = hex.replace("-", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Major or minor: 4 hex digits (uint16, big-endian). */
    public static String toHex(String decimal) {
        return toHextoUpperCase(decimal, 4);
    }

    /** CARD serial id (0 to 99999): 8 hex digits, 4 bytes big-endian. */
    public static String toHex4(String decimal) {
        return toHextoUpperCase(decimal, 8);
    }

    /** Measured power in dBm, e.g. "-59": one signed byte, "C5". */
    public static String toHexMeasuredPower(String dBm) {
        return String.format("%02X", Integer.parseInt(dBm) & 0xFF);
    }

    public static String toHextoUpperCase(String decimal, int width) {
        return String.format("%0" + width + "X", Long.parseLong(decimal));
    }

    public static String ASCIIToBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
    }
}
