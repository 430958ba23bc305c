/*
 * Declares two getters that each return a two-dimensional byte array.
 */
package com.lorsator.gemstoneLishts_WiFi.esptouch.task;

public interface IEsptouchGenerator
{
    public byte[][] getDCBytes2();

    public byte[][] getGCBytes2();
}
