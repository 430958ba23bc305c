package com.lorsator.gemstoneLishts_WiFi.widget;

import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;

/**
 * Subject side of {@link Watcher}, implemented by MainApplication.
 */
public interface Mistakable {

    void add(Watcher watcher);

    void remove(Watcher watcher);

    /**
     * Reports a connection change of connect to the registered watcher.
     */
    void steal(boolean islink, DeviceSocket connect);
}
