// A small stand-in replacement for AndroidSocketClient's SocketClientDelegate (com.vilyever.socketclient),
// written for this project. SocketClient calls these on the main thread.
package com.vilyever.socketclient.helper;

import com.vilyever.socketclient.SocketClient;

public interface SocketClientDelegate {
    void onConnected(SocketClient client);

    void onDisconnected(SocketClient client);

    /** Never called by this stand-in: the app reads the socket's input stream itself. */
    void onResponse(SocketClient client, SocketResponsePacket responsePacket);
}
