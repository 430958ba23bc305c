package com.lorsator.gemstoneLishts_WiFi.widget;

import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;

/**
 * Observer of WiFi device connections and of network changes, registered with MainApplication
 * through {@link Watched#add(Watcher)}. Update may be called off the main thread.
 */
public interface Watcher {

    /**
     * A device socket connected (true) or disconnected (false).
     */
    void Update(boolean connected, DeviceSocket deviceSocket);

    /**
     * The active network changed: ConnectivityManager.TYPE_WIFI (1), TYPE_MOBILE (0), or -1 for
     * none.
     */
    void netWorkChanged(int type);
}
