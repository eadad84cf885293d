package com.dalvetix.config;

import java.util.Arrays;

import org.json.JSONObject;

public class Tools {

    /**
     * Splits an advertisement into its AD structures (length, type, data) and keeps the service
     * data field as "serviceData", upper-case hex in byte order. A card advertising service data
     * for 0xFFF0 gives "serviceData" = "F0FF" + battery, then (with 16 digits) temperature, then
     * major and minor; DalvetixCard reads them. A null or malformed record gives an empty object.
     */
    public static JSONObject decodeAdvData(byte[] scanRecord) {
        JSONObject data = new JSONObject();
        try {
            int i = 0;
            while (i < scanRecord.length) {
                int length = scanRecord[i] & 0xFF;
                if (length == 0 || i + length >= scanRecord.length) break;
                if ((scanRecord[i + 1] & 0xFF) == 0x16) {
                    data.put("serviceData", hex(Arrays.copyOfRange(scanRecord, i + 2, i + length + 1)));
                }
                i += length + 1;
            }
        } catch (Exception e) {
            return new JSONObject();
        }
        return data;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
