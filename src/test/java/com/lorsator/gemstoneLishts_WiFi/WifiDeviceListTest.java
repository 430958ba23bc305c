/*
 * Robolectric tests for WifiDeviceActivity, the list that finds Wi-Fi controllers and connects to
 * them, and for the screens it opens. Each test puts the list on a network through AppHost and
 * advances the main looper past the list's one-second permission check. It then waits, for up to
 * 15 s of real time, on a WifiController that records every datagram and command it receives. The
 * checks cover location permission, network changes, fixed hotspot addresses, heartbeats and the
 * switch to Bluetooth. They read the rows' icons, the application's socket list and the
 * controller's client count. The current field ties each opened list to the helpers that read its
 * rows.
 */
package com.lorsator.gemstoneLishts_WiFi;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.MainTabActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiColorListActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiCustomizeModeActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiDeviceActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiMainTabActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiSelectModeActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiStaticColorActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiTimingActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.WifiController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Wi-Fi device list (WifiDeviceActivity) and what it opens, against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiDeviceListTest {

    /**
     * The one permission the list asks for; the asserts expect it with request code 100.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private final MainApplication app = AppHost.app();
    /**
     * Left null in the test that never starts one, so tearDown checks for null before stopping it.
     */
    private WifiController controller;

    @After
    public void tearDown() {
        if (controller != null) controller.stop();
    }

    @Test
    public void pullToRefreshScansAgainAndListsEachControllerOnce() throws Exception {
        controller = AppHost.startController().setName("Porch");
        final WifiDeviceActivity list = askForLocation();
        AppHost.grantWifiPermissions();
        // Delivering the grant by hand stands for the user's answer to the request askForLocation
        // checked.
        list.onRequestPermissionsResult(100, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the main-looper work that the grant posts, including the first scan.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitUntil("the first scan", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The first scan is done once 11 datagrams have arrived, one row is connected and
                // the scan dialog is closed.
                return controller.waitForDatagrams(11, 0) && connectedRows() == 1
                        && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        AppHost.pull(list.findViewById(R.id.refreshLayout));
        // The pull must start a refresh that stays in the Refreshing state until the scan ends.
        assertEquals(RefreshState.Refreshing, refreshLayout(list).getState());
        waitUntil("the second scan", new Callable<Boolean>() {
            public Boolean call() {
                // 22 datagrams means the second scan sent as many as the first.
                return !refreshing(list) && controller.datagrams().size() == 22;
            }
        });
        assertEquals(1, app.getDeviceSocketList().size());
        assertEquals(1, controller.clientCount());
        // Each scan sends 0x76, but the controller saw one 0x09 and one client, so the second scan
        // reused the existing link.
        assertEquals(2, controller.commands(0x76).size());
        assertEquals(1, controller.commands(0x09).size());
        View row = rows(list).getChildAt(0);
        assertEquals(1, rows(list).getChildCount());
        assertEquals("Porch", AppHost.text(row, R.id.device_TextView).trim());
        // A connected row shows device_icon; device_icon_off marks one that is not connected.
        assertTrue(shows(row, R.mipmap.device_icon));
    }

    @Test
    public void deniedLocationAsksToAuthorizeInSettings() throws Exception {
        WifiDeviceActivity list = askForLocation();
        // The list asks to authorize in settings only after the permission is denied; yes then
        // opens the app's details page.
        list.onRequestPermissionsResult(100, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.yes();
        Intent settings = shadowOf(list).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void offWifiTheListAsksForWifiAndDoesNotScan() throws Exception {
        controller = AppHost.startController();
        ActivityController<WifiDeviceActivity> c = Robolectric.buildActivity(WifiDeviceActivity.class,
                new Intent(app, WifiDeviceActivity.class)).setup();
        AppHost.grantWifiPermissions();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A mobile connection is active, not Wi-Fi; the broadcast makes the list react to it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.请连接WiFi), ShadowToast.getTextOfLatestToast());
        AppHost.pull(c.get().findViewById(R.id.refreshLayout));
        // The pull raises a second toast and ends its refresh at once instead of scanning.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(refreshing(c.get()));
        // No datagram within 700 ms confirms that no scan ran.
        assertFalse(controller.waitForDatagrams(1, 700));
    }

    @Test
    public void onAControllersOwnHotspotTheListConnectsItsFixedAddress() throws Exception {
        controller = AppHost.startController();
        // On this SSID the list connects straight to the address in the gemstone.ap.host property.
        openList("Gemstone_AP", "10.10.2.5");
        DeviceSocket ap = waitForConnected();
        assertEquals(System.getProperty("gemstone.ap.host"), ap.getDevice_ip());

        AppHost.leaveWifi();
        // Leaving Wi-Fi clears the socket list, so the second network starts empty.
        assertTrue(app.getDeviceSocketList().isEmpty());
        openList("AI-THINKER_A1B2C3", "192.168.4.2");
        DeviceSocket thinker = waitForConnected();
        assertEquals(System.getProperty("gemstone.thinker.host"), thinker.getDevice_ip());
        // Neither hotspot connection sent a datagram; both used a fixed address instead of a scan.
        assertTrue(controller.datagrams().isEmpty());
    }

    @Test
    public void tapConnectsADisconnectedRowThenOpensTheDeviceTabs() throws Exception {
        // The AP address points at the controller's host before the controller starts, so the
        // first connect fails and the row shows device_icon_off.
        System.setProperty("gemstone.ap.host", WifiController.host());
        final WifiDeviceActivity list = openList("Gemstone_AP", "10.10.2.5").get();
        waitUntil("a row that failed to connect", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list).getChildCount() == 1 && shows(rows(list).getChildAt(0), R.mipmap.device_icon_off);
            }
        });
        controller = AppHost.startController();
        // Tapping a disconnected row reconnects it with a dialog shown, where a connected row
        // would open the tabs.
        AppHost.touch(rows(list), 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitUntil("the row connected", new Callable<Boolean>() {
            public Boolean call() {
                return shows(rows(list).getChildAt(0), R.mipmap.device_icon);
            }
        });
        // The dialog closes once the row shows as connected.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        AppHost.touch(rows(list), 0, 0);
        // The second tap opens the tabs and makes the tapped socket the current device.
        Intent open = AppHost.started(list, WifiMainTabActivity.class);
        assertSame(app.getDeviceSocketList().get(0), app.getCurrentDevice());
        WifiMainTabActivity tabs = Robolectric.buildActivity(WifiMainTabActivity.class, open).setup().get();
        TabHost host = tabs.getTabHost();
        int[] buttons = {R.id.dynamic_color_radiobutton, R.id.select_mode_radiobutton, R.id.custom_modebutton,
                R.id.more_radiobutton, R.id.static_color_radiobutton};
        List<Class<?>> screens = Arrays.<Class<?>>asList(WifiColorListActivity.class, WifiSelectModeActivity.class,
                WifiCustomizeModeActivity.class, WifiTimingActivity.class, WifiStaticColorActivity.class);
        for (int i = 0; i < buttons.length; i++) {
            tabs.findViewById(buttons[i]).performClick();
            // Each button must select a tab whose content intent names the matching screen class.
            Intent content = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
            assertEquals(screens.get(i).getName(), content.getComponent().getClassName());
        }
    }

    @Test
    public void idleLinkGetsHeartbeatsAndIsDroppedAfterFifteenSilentSeconds() throws Exception {
        // The controller records heartbeats but never answers them, so the link goes silent.
        controller = AppHost.startController().setAnswerHeartbeats(false);
        final WifiDeviceActivity list = openList("HomeRouter", WifiController.host()).get();
        waitForConnected();
        final long lastAnswer = System.currentTimeMillis();
        // The beat runs on the main looper, the silence is measured in real time: keep both clocks together.
        long offset = SystemClock.uptimeMillis() - System.currentTimeMillis();
        // Each 50 ms pass moves the main looper forward by the real time elapsed, so heartbeats
        // post on the same time line as the 15 s silence check.
        while (app.getDeviceSocketList().get(0).connected()) {
            // The drop must come within 25 s, or the loop fails instead of spinning.
            assertTrue("dropped in time", System.currentTimeMillis() - lastAnswer < 25000);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(System.currentTimeMillis() + offset - SystemClock.uptimeMillis(),
                    TimeUnit.MILLISECONDS);
        }
        // The drop must not come before 15 s of silence.
        assertTrue(System.currentTimeMillis() - lastAnswer > 15000);
        List<byte[]> beats = controller.commands(0x48);
        // Over 15 to 25 s only two to four heartbeats may go out.
        assertTrue(beats.size() >= 2 && beats.size() <= 4);
        // The heartbeat is the ASCII text "HeartBeat", and its first byte 'H' is the 0x48 it is
        // filed under.
        assertEquals("HeartBeat", new String(beats.get(0), "US-ASCII"));
        waitUntil("the row shown disconnected", new Callable<Boolean>() {
            public Boolean call() {
                return shows(rows(list).getChildAt(0), R.mipmap.device_icon_off);
            }
        });
    }

    @Test
    public void switchingToBluetoothDisconnectsWifiControllersAfterConfirming() throws Exception {
        controller = AppHost.startController();
        WifiDeviceActivity list = openList("HomeRouter", WifiController.host()).get();
        waitForConnected();
        list.findViewById(R.id.bluetooth_start).performClick();
        AlertDialog confirm = AppHost.dialog();
        // Confirming drops the Wi-Fi state and starts the Bluetooth tabs, and the controller's
        // link then closes.
        AppHost.yes(confirm);
        assertFalse(app.wifiConnected());
        AppHost.started(list, MainTabActivity.class);
        waitUntil("the controller's link closed", new Callable<Boolean>() {
            public Boolean call() {
                return controller.clientCount() == 0;
            }
        });

        list.findViewById(R.id.bluetooth_start).performClick();
        // Once no Wi-Fi device is connected, the button opens Bluetooth directly with no new
        // dialog.
        assertSame(confirm, ShadowDialog.getLatestDialog());
        AppHost.started(list, MainTabActivity.class);
    }

    /** Home, then screen off, used to unregister the network receiver twice; back in front it hears again. */
    @Test
    public void networkReceiverSurvivesHomeThenScreenOffAndListensAgainOnResume() throws Exception {
        controller = AppHost.startController();
        ActivityController<WifiDeviceActivity> list = openList("HomeRouter", WifiController.host());
        waitForConnected();
        list.pause().stop();
        // Background and screen off in turn, the two paths that each unregister the network
        // receiver.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        AppHost.leaveWifi();
        // Leaving Wi-Fi in the background is not heard, so the socket stays.
        assertEquals(1, app.getDeviceSocketList().size());

        list.restart().start().resume();
        // After resume the receiver is registered again, so the same change now clears the list.
        AppHost.leaveWifi();
        assertTrue(app.getDeviceSocketList().isEmpty());
        waitUntil("the controller's link closed", new Callable<Boolean>() {
            public Boolean call() {
                return controller.clientCount() == 0;
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    private WifiDeviceActivity current;

    /** The device list as the splash starts it, on the given Wi-Fi, past its one-second permission check. */
    private ActivityController<WifiDeviceActivity> openList(String ssid, String ip) throws Exception {
        // Permissions are granted before setup, so the one-second check goes on to scan rather
        // than ask.
        AppHost.grantWifiPermissions();
        ActivityController<WifiDeviceActivity> c = Robolectric.buildActivity(WifiDeviceActivity.class,
                new Intent(app, WifiDeviceActivity.class)).setup();
        current = c.get();
        AppHost.joinWifi(ssid, ip);
        // Moves past the list's one-second check, so scanning or connecting starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return c;
    }

    /** The list opened without the location permission on a home router: it asks for it after a second. */
    private WifiDeviceActivity askForLocation() throws Exception {
        current = Robolectric.buildActivity(WifiDeviceActivity.class, new Intent(app, WifiDeviceActivity.class))
                .setup().get();
        // No grant is made first, so the check after a second requests the location permission.
        AppHost.joinWifi("HomeRouter", WifiController.host());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertEquals(Arrays.asList(FINE), Arrays.asList(asked.requestedPermissions));
        // The check may have started activities; clearing them lets the settings intent later be
        // the next one started.
        shadowOf(current).clearNextStartedActivities();
        return current;
    }

    private DeviceSocket waitForConnected() throws Exception {
        waitUntil("a connected controller", new Callable<Boolean>() {
            public Boolean call() {
                // Both the socket state and the row icon must agree before the test goes on.
                return connectedRows() == 1 && shows(rows(current).getChildAt(0), R.mipmap.device_icon);
            }
        });
        // Returns the first socket, which is the only one once connectedRows() is 1.
        return app.getDeviceSocketList().get(0);
    }

    private int connectedRows() {
        int n = 0;
        for (DeviceSocket d : app.getDeviceSocketList()) if (d.connected()) n++;
        return n;
    }

    private static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Every wait in this class shares the 15-second limit.
        AppHost.waitUntil(what, 15000, condition);
    }

    private static RecyclerView rows(WifiDeviceActivity list) {
        return (RecyclerView) list.findViewById(R.id.recyclerView);
    }

    private static SmartRefreshLayout refreshLayout(WifiDeviceActivity list) {
        return (SmartRefreshLayout) list.findViewById(R.id.refreshLayout);
    }

    private static boolean refreshing(WifiDeviceActivity list) {
        // Any state other than None counts as refreshing, including the finishing states.
        return refreshLayout(list).getState() != RefreshState.None;
    }

    /** Whether the row's icon is the given mipmap. */
    private boolean shows(View row, int icon) {
        // A row not yet laid out counts as not showing the icon.
        if (row == null) return false;
        ImageView image = (ImageView) row.findViewById(R.id.device_icon);
        // Drawables loaded at different times are different objects, so they are compared by their
        // shared constant state.
        return image.getDrawable() != null && image.getDrawable().getConstantState()
                == ContextCompat.getDrawable(app, icon).getConstantState();
    }
}
