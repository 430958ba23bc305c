package com.lorsator.gemstoneLishts_WiFi.esptouch;

import java.net.InetAddress;

/**
 * this will be current interface of esptouch result
 */
public interface IEsptouchResult {
    /**
     * return whether the esptouch is cancelled<br>
     * it can be cancelled by IEsptouchTask
     * 
     * @return whether the esptouch is cancelled
     */
    boolean isCancelled();

    /**
     * return an indication whether the esptouch is suc or not
     * 
     * @return an indication whether the esptouch is suc or not
     */
    boolean isSuc();

    /**
     * return the bssid of the device
     * 
     * @return the bssid of the device
     */
    String getBssid();
    
    /**
     * the ip of the device
     * 
     * @return the ip address
     */
    public InetAddress getInetAddress();
}
