package com.lorsator.gemstoneLishts_WiFi.Bluetoothw;

/**
 * Placeholder for the old Bluetooth helper. MainTabActivity only declares a field of this type
 * and never uses it; the BLE work is done through BluetoothClient.
 */
public class HolloBluetooth {
}
