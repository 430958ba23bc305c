// A small stand-in replacement for Android-BluetoothKit's BluetoothStateListener (com.inuker.bluetooth.library),
// written for this project. Told when Bluetooth is switched on (true) or off (false), on the main thread.
package com.inuker.bluetooth.library.connect.listener;

public abstract class BluetoothStateListener {
    public abstract void onBluetoothStateChanged(boolean openOrClosed);
}
