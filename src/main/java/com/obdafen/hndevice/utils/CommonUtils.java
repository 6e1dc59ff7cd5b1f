package com.obdafen.hndevice.utils;

public class CommonUtils {

    /**
     * Two lower-case hex digits per byte, no separator: {0x1B, 0xC0} gives "1bc0".
     */
    public static String bytesToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data == null) return sb.toString();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
