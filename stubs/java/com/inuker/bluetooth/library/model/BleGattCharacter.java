// A small stand-in replacement for Android-BluetoothKit's BleGattCharacter (com.inuker.bluetooth.library),
// written for this project: one characteristic of a discovered service.
package com.inuker.bluetooth.library.model;

import java.util.UUID;

public class BleGattCharacter {
    private final UUID uuid;

    public BleGattCharacter(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return "BleGattCharacter{" + uuid + "}";
    }
}
