package com.lorsator.gemstoneLishts_WiFi.esptouch.task;

/**
 * Encoded data exposed both as bytes and as unsigned 8-bit chars.
 */
public interface ICodeData
{
    /**
     * Encoded data as raw bytes.
     */
    public byte[] getBytes();

    /**
     * The same data as unsigned 8-bit chars.
     */
    public char[] getU8s();
}
