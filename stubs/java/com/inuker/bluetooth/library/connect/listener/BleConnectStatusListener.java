// A small stand-in replacement for Android-BluetoothKit's BleConnectStatusListener (com.inuker.bluetooth.library),
// written for this project. Told STATUS_CONNECTED or STATUS_DISCONNECTED for one device, on the main thread.
package com.inuker.bluetooth.library.connect.listener;

public abstract class BleConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int status);
}
