// A small stand-in replacement for Android-BluetoothKit's BleWriteResponse (com.inuker.bluetooth.library),
// written for this project. The answer to a write.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
