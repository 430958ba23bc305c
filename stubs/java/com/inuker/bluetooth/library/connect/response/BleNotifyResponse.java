// A small stand-in replacement for Android-BluetoothKit's BleNotifyResponse (com.inuker.bluetooth.library),
// written for this project. onResponse answers the notify request; onNotify brings each notified value.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onResponse(int code);

    void onNotify(UUID service, UUID character, byte[] value);
}
