// A small stand-in replacement for AndroidSocketClient's SocketResponsePacket (com.vilyever.socketclient),
// written for this project: the bytes of one received packet.
package com.vilyever.socketclient.helper;

public class SocketResponsePacket {
    private final byte[] data;

    public SocketResponsePacket(byte[] data) {
        this.data = data;
    }

    public byte[] getPacketLengthData() {
        // Returns all the bytes; the library gives only the packet's length field.
        return data;
    }
}
