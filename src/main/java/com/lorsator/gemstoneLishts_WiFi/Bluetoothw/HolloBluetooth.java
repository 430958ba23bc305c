package com.lorsator.gemstoneLishts_WiFi.Bluetoothw;

/**
 * The Bluetooth module helper, without members: MainTabActivity only declares a field of this
 * type and never uses it; the BLE work is done through BluetoothClient.
 */
public class HolloBluetooth {
}
