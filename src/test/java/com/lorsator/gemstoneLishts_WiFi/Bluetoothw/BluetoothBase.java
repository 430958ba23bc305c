package com.lorsator.gemstoneLishts_WiFi.Bluetoothw;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.lorsator.gemstoneLishts_WiFi.AppHost;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.MainTabActivity;
import com.lorsator.gemstoneLishts_WiFi.MainApplication;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.BleController;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the Bluetooth tests share: the permissions and a switched-on adapter, the BLE stand-in `lamp` (installed
 * by each test at MAC, removed after it) and Bluetooth mode connected to it.
 */
public abstract class BluetoothBase {
    static final String MAC = "C8:FD:19:00:00:01";
    final MainApplication app = AppHost.app();
    BleController lamp;

    @Before
    public void setUpBluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // @Before runs ahead of each test body, so the adapter is already on when a test builds
        // its first activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void removeLamp() {
        // lamp stays null if a test failed before installing it; nothing to remove then.
        if (lamp != null) lamp.remove();
    }

    /** Opens Bluetooth mode with the lamp remembered, and waits until it is connected and asked for its data (0x13). */
    MainTabActivity connect() throws Exception {
        // commit() writes synchronously, so the address is in place before MainTabActivity is
        // created and reads it.
        app.getSharedPreferences("connectAdress", 0).edit().putString("adress", MAC).commit();
        MainTabActivity tab = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // Waits for one 0x13 more than already recorded, so an earlier request to the same lamp
        // does not satisfy it.
        assertNotNull(lamp.waitFor(0x13, lamp.writes(0x13).size() + 1, 3000));
        return tab;
    }

    /** Waits until the lamp's answer to 0x13 (0x80) is stored: its pixel count. */
    void awaitConfig() throws Exception {
        AppHost.waitUntil("the 0x80 answer", 2000, () -> new ConfigModelDB(app).getConfigModel().getPixel() == lamp.pixels());
    }

    /** The app drops BLE writes closer than 80 ms apart; each user action here waits that out first. */
    static void pause() throws InterruptedException {
        // 100 ms leaves 20 ms of margin over the 80 ms gap.
        Thread.sleep(100);
    }
}
