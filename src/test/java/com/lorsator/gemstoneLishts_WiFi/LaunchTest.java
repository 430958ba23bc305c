/*
 * Runs the launch path in Robolectric. With location and storage granted, the splash activity
 * starts WifiDeviceActivity once the phone reports joining a router at the controller's host. The
 * device list's scan must then end with one connected socket named Porch at that address and a
 * clock frame at the controller. The second test calls onRequestPermissionsResult directly to
 * check which toast each denied request produces. tearDown stops the controller only when a test
 * started one.
 */
package com.lorsator.gemstoneLishts_WiFi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiDeviceActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiSplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.WifiController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private WifiController controller;

    @After
    public void tearDown() {
        if (controller != null) controller.stop();
    }

    @Test
    public void splashOpensDeviceListWhichFindsTheController() throws Exception {
        controller = AppHost.startController().setName("Porch");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity splash = Robolectric.buildActivity(WifiSplashActivity.class).setup().get();
        AppHost.joinWifi("HomeRouter", WifiController.host());
        // Advances the main looper by three seconds so the splash's pending work runs and the next
        // started activity is recorded.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WifiDeviceActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<WifiDeviceActivity> list = Robolectric.buildActivity(WifiDeviceActivity.class, next).setup();
        final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Polls up to 10 s until the list holds exactly one socket that is connected and named
        // Porch. Because && short-circuits, the name is only read and trimmed once connected() is
        // true.
        AppHost.waitUntil("a connected controller", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return app.getDeviceSocketList().size() == 1 && app.getDeviceSocketList().get(0).connected()
                        && "Porch".equals(app.getDeviceSocketList().get(0).getDevice_name().trim());
            }
        });
        DeviceSocket device = app.getDeviceSocketList().get(0);
        assertEquals(WifiController.host(), device.getDevice_ip());
        // Passes only if waitFor yields a 0x09 frame within 5 s.
        assertTrue(controller.waitFor(0x09, 5000) != null);
    }

    @Test
    public void eachDeniedPermissionShowsItsOwnMessage() {
        WifiSplashActivity splash = Robolectric.buildActivity(WifiSplashActivity.class).setup().get();
        assertEquals(300, shadowOf(splash).getLastRequestedPermission().requestCode); // storage, location
        String storage = "Mode will not import export without authorization writing";
        String location = "Unable to scan Bluetooth without authorized location";
        // Grant results use -1 for denied and 0 for granted. With code 300 a denial at index 0
        // shows the storage text and a denial at index 1 shows the location text.
        splash.onRequestPermissionsResult(300, new String[2], new int[]{-1, 0});
        assertEquals(storage, ShadowToast.getTextOfLatestToast());
        splash.onRequestPermissionsResult(300, new String[2], new int[]{0, -1});
        assertEquals(location, ShadowToast.getTextOfLatestToast());
        // Single-result codes map 200 to the storage message and 100 to the location message.
        splash.onRequestPermissionsResult(200, new String[1], new int[]{-1});
        assertEquals(storage, ShadowToast.getTextOfLatestToast());
        splash.onRequestPermissionsResult(100, new String[1], new int[]{-1});
        assertEquals(location, ShadowToast.getTextOfLatestToast());
    }
}
