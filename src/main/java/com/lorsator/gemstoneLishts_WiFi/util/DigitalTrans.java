package com.lorsator.gemstoneLishts_WiFi.util;

/**
 * Splits arrays into fixed-size packets.
 */
public class DigitalTrans {

    /**
     * Splits a into consecutive byte[] chunks of size elements; the last chunk holds the rest
     * and may be shorter. For example 40 bytes with size 16 give chunks of 16, 16 and 8.
     * A null or empty array gives no chunks.
     */
    public static Object[] splitAry(byte[] a, int size) {
        // The empty check comes before the size check, so an empty array returns no chunks even
        // when size is 0.
        if (a == null || a.length == 0) {
            return new Object[0];
        }
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive: " + size);
        }
        // This is a ceiling division: 40 bytes with size 16 give (40 + 15) / 16 = 3 chunks.
        int count = (a.length + size - 1) / size;
        Object[] result = new Object[count];
        for (int i = 0; i < count; i++) {
            int from = i * size;
            // Only the last chunk can be shorter; for 40 bytes that is 40 - 32 = 8.
            int len = Math.min(size, a.length - from);
            byte[] chunk = new byte[len];
            // Each chunk is a new array, so changing a chunk leaves the source unchanged.
            System.arraycopy(a, from, chunk, 0, len);
            result[i] = chunk;
        }
        return result;
    }

    /**
     * The int[] version of {@link #splitAry(byte[], int)}: int[] chunks of size elements, the
     * last one shorter.
     */
    public static Object[] splitAry(int[] a, int size) {
        // The same order of checks as the byte version: empty input wins over a bad size.
        if (a == null || a.length == 0) {
            return new Object[0];
        }
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive: " + size);
        }
        int count = (a.length + size - 1) / size;
        Object[] result = new Object[count];
        for (int i = 0; i < count; i++) {
            int from = i * size;
            int len = Math.min(size, a.length - from);
            int[] chunk = new int[len];
            System.arraycopy(a, from, chunk, 0, len);
            result[i] = chunk;
        }
        return result;
    }
}
