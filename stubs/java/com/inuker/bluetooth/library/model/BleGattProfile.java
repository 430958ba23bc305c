// A small stand-in replacement for Android-BluetoothKit's BleGattProfile (com.inuker.bluetooth.library),
// written for this project: the services found on a connected device.
package com.inuker.bluetooth.library.model;

import java.util.List;
import java.util.UUID;

public class BleGattProfile {
    private final List<BleGattService> services;

    public BleGattProfile(List<BleGattService> services) {
        this.services = services;
    }

    /** The service with this UUID, or null. */
    public BleGattService getService(UUID uuid) {
        for (BleGattService s : services) {
            if (s.getUUID().equals(uuid)) return s;
        }
        return null;
    }

    @Override
    public String toString() {
        return "BleGattProfile" + services;
    }
}
