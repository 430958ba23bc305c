package com.lorsator.gemstoneLishts_WiFi.widget;

import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;

/**
 * Subject side of {@link Watcher}, implemented by MainApplication.
 */
public interface Watched {

    /**
     * Watchers added here get Update and netWorkChanged, possibly off the main thread.
     */
    void add(Watcher watcher);

    void remove(Watcher watcher);

    /**
     * Reports a connection change of deviceSocket to the registered watcher.
     */
    void notifyWatcher(boolean connected, DeviceSocket deviceSocket);
}
