/*
 * Static helpers that turn raw Bluetooth LE scan records and service-data hex strings into
 * readable values. ParseRecord splits a record into advertising structures keyed by type, with
 * each payload as hex in reversed byte order. The format methods pick fixed character ranges out
 * of a service-data string, and formatUUIDString reads the 16 bytes at offsets 9–24 of a record as
 * a UUID string.
 */
package com.dalvetix.config;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.Map;

public class ScannerServiceParserV2 {

	public static SparseArray<String> ParseRecord(byte[] scanRecord) {
		SparseArray<String> ret = new SparseArray<String>();
		int index = 0;
		while(index < scanRecord.length){
			int fieldLength = scanRecord[index];
			// Stops at a non-positive length, a structure that would run past the array, or
			// (below) a zero type byte.
			if(fieldLength <= 0 || index + fieldLength >= scanRecord.length) break;
			index ++;
			int fieldName = scanRecord[index];
			if(fieldName == 0) break;
			byte[] field = Arrays.copyOfRange(
			    scanRecord, index + 1, index + fieldLength);
			index += fieldLength;
			if (field.length > 0) {
				StringBuilder hex = new StringBuilder(field.length * 2);
				// Payload bytes are written last to first, so {0xF0, 0xFF} becomes "FFF0". A later
				// structure of the same type replaces the earlier entry, and empty payloads are
				// not stored.
				for (int i=field.length-1; i >= 0; i--) {
					hex.append(String.format("%02X", field[i]));
			    }
				ret.put(fieldName, hex.toString());
			}
		}
		return ret;
	}
	  
	public static String getServiceUUID(Map<Integer, String> record) {
		String ret = "";
		// A type 0x07 value is split 8-4-4-4-rest. Failing that, a 0x05 value is put in front of
		// the Bluetooth base UUID tail, and with neither key the result is empty.
		if(record.containsKey(0x07)){
			String tmpString = record.get(0x07);
			ret = tmpString.substring(0,8) + "-" + tmpString.substring(8,12) 
					+ "-" + tmpString.substring(12,16) + "-" + tmpString.substring(16,20) + "-" + tmpString.substring(20, tmpString.length());
		}else if(record.containsKey(0x05)){
			ret = record.get(0x05) + "-0000-1000-8000-00805f9b34fb";
		}
		return ret;
	}

	/**
	 * Writes signed decimal values, each followed by a space: {1, -1} gives "1 -1 ".
	 */
	public static String ByteArrayToString(byte[] ba)
	{
	    StringBuilder hex = new StringBuilder(ba.length * 2);
	    for (byte b : ba){
	        hex.append(b).append(" ");
	    }

	    return hex.toString();
	}

	/**
	 * Reads the byte at chars 6–8, and only from strings of at least 16 characters.
	 */
	public static int formatTemperature(String serviceData) {
		if(serviceData.length() >= 16){
			return Integer.parseInt(serviceData.substring(6, 8), 16);
		}
		return 0;
	}

	public static int formatMajorString(String serviceData) {
		if(serviceData.length() >= 16){
			return Integer.parseInt(serviceData.substring(8, 12), 16);
		}else if(serviceData.length() >= 14){
			return Integer.parseInt(serviceData.substring(6, 10), 16);
		}
		return 0;
	}

	public static int formatMinorString(String serviceData) {
		if(serviceData.length() >= 16){
			return Integer.parseInt(serviceData.substring(12, 16), 16);
		}else if(serviceData.length() >= 14){
			return Integer.parseInt(serviceData.substring(10, 14), 16);
		}
		return 0;
	}

	/**
	 * 切字串 並轉成 UUID
	 * @param scanRecord
	 * @return String
	 */
	public static String formatUUIDString(byte[] scanRecord){
		// A negative byte becomes 0–255 by keeping the last 8 of its 32 binary digits: -1 becomes
		// 11111111, that is 255, written "ff". Values below 16 get a leading zero, so every byte
		// takes two characters.
		int[] unsignedBytes = new int[16];
		StringBuilder sb = new StringBuilder();
		for(int i = 9 ; i < 25 ; i++){
			if(scanRecord[i]<0){
				unsignedBytes[i-9] = Integer.valueOf(Integer.toBinaryString(scanRecord[i]).substring(24),2); 
			}
			else{
				unsignedBytes[i-9] = scanRecord[i];    				
			}
			String str = unsignedBytes[i-9]<16 ? "0"+Integer.toHexString(unsignedBytes[i-9]) : Integer.toHexString(unsignedBytes[i-9]);
			sb.append(str);
		}
		return formatUUID(sb.toString().trim().toUpperCase());
	}

	/**
	 * 轉換成 UUID 格式
	 * @param str
	 * @return String
	 */
	private static String formatUUID(String str){
		// Shorter strings are returned unformatted.
		if(str.length() >= 32){
			return str.substring(0,8) + "-" + str.substring(8,12) + "-" + str.substring(12,16) + "-" + str.substring(16,20) + "-" + str.substring(20,32);
		}
		return str;
	}

}
