package com.lorsator.gemstoneLishts_WiFi.widget;

import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;

/**
 * Told when timers read from a WiFi device change. reloadTimings is called from the socket
 * reader thread.
 */
public interface TimingsListener {

    /**
     * Runs on the socket reader thread, so view changes must be posted to the main thread.
     */
    void reloadTimings(DeviceSocket deviceSocket);

    void findTimings(DeviceSocket deviceSocket);
}
