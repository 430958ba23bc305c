// A small stand-in replacement for Android-BluetoothKit's SearchResult (com.inuker.bluetooth.library),
// written for this project: one device seen by a search.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

public class SearchResult {
    private final String name;
    private final String address;

    public SearchResult(BluetoothDevice device) {
        String n;
        try {
            n = device.getName();
        } catch (SecurityException e) {
            n = null; // no BLUETOOTH_CONNECT permission
        }
        name = n;
        address = device.getAddress();
    }

    /** The advertised name, or null. */
    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "SearchResult{" + name + ", " + address + "}";
    }
}
