// A small stand-in replacement for AndroidSocketClient's SocketClientAddress (com.vilyever.socketclient),
// written for this project: where SocketClient connects to, and how long it waits.
package com.vilyever.socketclient.helper;

public class SocketClientAddress {
    private String remoteIP;
    private int remotePort;
    private int connectionTimeout = 15000;

    public SocketClientAddress setRemoteIP(String remoteIP) {
        this.remoteIP = remoteIP;
        return this;
    }

    public SocketClientAddress setRemotePortWithInteger(int remotePort) {
        this.remotePort = remotePort;
        return this;
    }

    /** Milliseconds; 0 waits without limit. */
    public SocketClientAddress setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    @Override
    public String toString() {
        return remoteIP + ":" + remotePort;
    }
}
