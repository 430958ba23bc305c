// A small stand-in replacement for Android-BluetoothKit's BleConnectResponse (com.inuker.bluetooth.library),
// written for this project. The answer to a connect: a code and, on success, the device's services.
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile data);
}
