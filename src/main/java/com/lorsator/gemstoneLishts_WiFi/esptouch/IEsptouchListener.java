package com.lorsator.gemstoneLishts_WiFi.esptouch;

/**
 * Listener notified whenever an esptouch result is added.
 */
public interface IEsptouchListener {

    /**
     * when an esptouch result added, the method will be called
     *
     * @param result the esptouch result that was added
     */
    public void onEsptouchResultAdded(IEsptouchResult result);
}
