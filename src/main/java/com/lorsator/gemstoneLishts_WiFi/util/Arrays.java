package com.lorsator.gemstoneLishts_WiFi.util;

/**
 * Byte-array helpers for logging.
 */
public class Arrays {

    /**
     * Two upper-case hex digits per byte, joined by separator, e.g. {0x93, 0x01} with ":" gives
     * "93:01". A null array gives "null" and an empty one "".
     */
    public static String bytesToHexString(byte[] data, String separator) {
        if (data == null) {
            return "null";
        }
        if (separator == null) {
            separator = "";
        }
        // The capacity covers every byte plus one separator per byte, so the builder never has to
        // grow.
        StringBuilder builder = new StringBuilder(data.length * (2 + separator.length()));
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            // The & 0xFF makes the byte unsigned; without it 0x93 would print as FFFFFF93.
            String hex = Integer.toHexString(data[i] & 0xFF).toUpperCase();
            // Values below 0x10 get a leading zero, so 0x0A gives "0A".
            if (hex.length() < 2) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }
}
