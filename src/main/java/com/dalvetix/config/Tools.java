package com.dalvetix.config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

public class Tools {

    /**
     * Splits an advertisement into its AD structures (length, type, data) and keeps the known
     * fields under readable keys, as upper-case hex in byte order (the local name as text). A card
     * advertising service data for 0xFFF0 gives "serviceData" = "F0FF" + battery, then
     * (with 16 digits) temperature, then major and minor; DalvetixCard reads them.
     * A null or malformed record gives an empty object.
     */
    public static JSONObject decodeAdvData(byte[] scanRecord) {
        JSONObject data = new JSONObject();
        try {
            int i = 0;
            while (i < scanRecord.length) {
                int length = scanRecord[i] & 0xFF;
                if (length == 0 || i + length >= scanRecord.length) break;
                int type = scanRecord[i + 1] & 0xFF;
                byte[] field = Arrays.copyOfRange(scanRecord, i + 2, i + length + 1);
                String key = key(type);
                if (key != null) {
                    data.put(key, key.equals("localName") ? new String(field, StandardCharsets.UTF_8) : hex(field));
                }
                i += length + 1;
            }
        } catch (Exception e) {
            return new JSONObject();
        }
        return data;
    }

    private static String key(int type) {
        switch (type) {
            case 0x01: return "flags";
            case 0x02: case 0x03: return "serviceUuids16";
            case 0x06: case 0x07: return "serviceUuids128";
            case 0x08: case 0x09: return "localName";
            case 0x0A: return "txPowerLevel";
            case 0x16: return "serviceData";
            case 0xFF: return "manufacturerData";
            default: return null;
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
