/*
 * Walks a controller through joining a home router using the app's configuration screens. Each
 * screen is built by hand in Robolectric from the intent the previous screen started for result.
 * setUp grants Wi-Fi permissions and fills the scan with four access points, two on 2.4 GHz and
 * two on 5 GHz. The first test follows the full chain from hotspot guide to rename, then unwinds
 * it with result code 2. The second checks the band filter and the per-SSID password memory. The
 * third shows that a controller whose MAC does not match the hotspot ends in failure, and that the
 * scan restarts on the next Wi-Fi join.
 */
package com.lorsator.gemstoneLishts_WiFi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiApConfigActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiDeviceActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiEditNameActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiNetWorkConfigActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiRouterConfigActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.WifiController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Putting a controller on the home router: hotspot guide, router list, credentials, rename. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    private WifiController controller;
    /**
     * Read at construction, so every string and device-list check uses the one application
     * instance AppHost returns.
     */
    private final MainApplication app = AppHost.app();

    @Before
    public void setUp() {
        AppHost.grantWifiPermissions();
        // The frequency decides the band: 2437 and 2484 MHz are 2.4 GHz, while 5180 and 5825 are 5
        // GHz. So the router list is expected to show only HomeRouter and Attic, in scan order.
        shadowOf(wifi()).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeRouter", "aa:bb:cc:00:00:01", "[WPA2-PSK]", -50, 2437),
                ShadowScanResult.newInstance("Attic", "aa:bb:cc:00:00:02", "[WPA2-PSK]", -70, 2484),
                ShadowScanResult.newInstance("Office5G", "aa:bb:cc:00:00:03", "[WPA2-PSK]", -40, 5180),
                ShadowScanResult.newInstance("Roof5G", "aa:bb:cc:00:00:04", "[WPA2-PSK]", -60, 5825)));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.stop();
    }

    @Test
    public void configButtonTakesTheControllerFromItsHotspotOntoTheRouterAndRenamesIt() throws Exception {
        controller = AppHost.startController();  // MAC 5c:cf:7f:a1:b2:c3
        // The phone is not on Wi-Fi yet: the list finds nothing, the button opens the hotspot guide.
        ActivityController<WifiDeviceActivity> listCtl = Robolectric.buildActivity(WifiDeviceActivity.class).setup();
        WifiDeviceActivity list = listCtl.get();
        list.findViewById(R.id.config_imageview).performClick();
        Intent apIntent = AppHost.startedForResult(list, WifiApConfigActivity.class);
        // The list is paused while the configuration screens are in front and resumed only after
        // result 2 comes back to it.
        listCtl.pause();
        WifiApConfigActivity ap = Robolectric.buildActivity(WifiApConfigActivity.class, apIntent).setup().get();

        // The phone joins the controller's hotspot, whose BSSID differs from its MAC in the first octet.
        AppHost.joinWifi("Gemstone_AP", "10.10.2.5");
        // The last five octets, cf:7f:a1:b2:c3, match the controller's MAC. They are what later
        // reaches WifiEditNameActivity as the mac extra.
        shadowOf(wifi().getConnectionInfo()).setBSSID("5e:cf:7f:a1:b2:c3");
        Intent routerIntent = AppHost.startedForResult(ap, WifiRouterConfigActivity.class);
        WifiRouterConfigActivity router = Robolectric.buildActivity(WifiRouterConfigActivity.class, routerIntent).setup().get();
        tapRouter(router, "HomeRouter").setText("secret123");
        // Confirming the password dialog is what starts the network screen for result.
        AppHost.yes();
        Intent netIntent = AppHost.startedForResult(router, WifiNetWorkConfigActivity.class);

        final WifiNetWorkConfigActivity net = Robolectric.buildActivity(WifiNetWorkConfigActivity.class, netIntent).setup().get();
        // The expected credential frame is 100 bytes: 0x6A at offset 0, the 10-byte SSID from
        // offset 1 and the 9-byte password from offset 19. Every other byte is zero, so the
        // padding is checked as well.
        byte[] frame = new byte[100];
        frame[0] = 0x6A;
        System.arraycopy("HomeRouter".getBytes(StandardCharsets.UTF_8), 0, frame, 1, 10);
        System.arraycopy("secret123".getBytes(StandardCharsets.UTF_8), 0, frame, 19, 9);
        // Every frame is sent twice; the third one is the repeat 5 s later.
        AppHost.waitUntil("the credentials twice", 12000, new Callable<Boolean>() {
            public Boolean call() {
                return controller.commands(0x6A).size() >= 3;
            }
        });
        // Every captured 0x6A frame, the repeat included, must be byte-identical to this one.
        for (byte[] sent : controller.commands(0x6A)) assertArrayEquals(frame, sent);
        assertEquals(app.getString(R.string.发送设备入网信息), hint(net));

        // The controller drops its hotspot and joins the router; the phone follows.
        AppHost.leaveWifi();
        // Each hint is checked right after its Wi-Fi event with no wait, so the text follows the
        // connection state as it changes.
        assertEquals(app.getString(R.string.设备正在入网中), hint(net));
        AppHost.joinWifi("HomeRouter", "192.168.1.20");
        assertEquals(app.getString(R.string.扫描设备), hint(net));
        // Allows up to 15 s for the scan on the router to find the controller and for the screen
        // to start the rename screen for result.
        waitForStart(net, 15000);
        assertEquals(app.getString(R.string.设备入网成功), hint(net));
        Intent editIntent = AppHost.startedForResult(net, WifiEditNameActivity.class);
        assertEquals("cf:7f:a1:b2:c3", editIntent.getStringExtra("mac"));

        // A name longer than the frame is cut to the 99 bytes it holds.
        String x99 = new String(new char[99]).replace('\0', 'x');
        WifiEditNameActivity edit = Robolectric.buildActivity(WifiEditNameActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.dev_Name_TextView)).setText(x99 + "yz");
        edit.findViewById(R.id.save_name_button).performClick();
        // Each rename is sent twice, so the second 0x03 frame belongs to this rename and the
        // fourth to the next one. Bytes 1 to 99 must decode to exactly the 99 x's, so "yz" was
        // dropped.
        assertEquals(x99, new String(controller.waitFor(0x03, 2, 3000), 1, 99, StandardCharsets.UTF_8));
        // A fresh screen is built from the same intent because saving finishes the screen, as
        // checked for the second instance below.
        edit = Robolectric.buildActivity(WifiEditNameActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.dev_Name_TextView)).setText("Den");
        edit.findViewById(R.id.save_name_button).performClick();
        byte[] rename = controller.waitFor(0x03, 4, 3000);  // sent twice; the first is applied by now
        assertEquals("Den", new String(rename, 1, 3, StandardCharsets.UTF_8));
        // The byte right after "Den" is zero, so nothing of the earlier 99-byte name follows it.
        assertEquals(0, rename[4]);
        assertClosedWith2(edit);

        // Result 2 closes the chain back to the device list, which shows the renamed controller.
        shadowOf(net).receiveResult(editIntent, 2, null);
        assertClosedWith2(net);
        shadowOf(router).receiveResult(netIntent, 2, null);
        assertClosedWith2(router);
        shadowOf(ap).receiveResult(routerIntent, 2, null);
        assertClosedWith2(ap);
        shadowOf(list).receiveResult(apIntent, 2, null);
        // Resuming the list lets it refresh its rows before the first one is read.
        listCtl.resume();
        ShadowLooper.idleMainLooper();
        DeviceSocket device = app.getDeviceSocketList().get(0);
        assertTrue(device.connected());
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // The row shows the new name and the controller reports it too, so the rename reached both
        // sides.
        assertEquals("Den", AppHost.text(rows.getChildAt(0), R.id.device_TextView).trim());
        assertEquals("Den", controller.name());
    }

    @Test
    public void routerListShowsOnly24GHzNetworksAndRemembersEachPassword() throws Exception {
        // Started from a plain intent, outside the hotspot flow, so only the list and its dialog
        // are exercised.
        WifiRouterConfigActivity router = Robolectric.buildActivity(WifiRouterConfigActivity.class,
                new Intent(app, WifiRouterConfigActivity.class)).setup().get();
        assertEquals(Arrays.asList("HomeRouter", "Attic"), rowNames(router));

        EditText password = tapRouter(router, "HomeRouter");
        assertEquals("", password.getText().toString());
        password.setText("secret123");
        AppHost.yes();
        Intent net = AppHost.startedForResult(router, WifiNetWorkConfigActivity.class);
        assertEquals("HomeRouter", net.getStringExtra("ssid"));
        assertEquals("secret123", net.getStringExtra("password"));

        // Reopening HomeRouter prefills the password confirmed earlier, while Attic, never
        // confirmed, stays empty. Passwords are therefore kept per SSID.
        assertEquals("secret123", tapRouter(router, "HomeRouter").getText().toString());
        assertEquals("", tapRouter(router, "Attic").getText().toString());
    }

    @Test
    public void onTheHotspotTheButtonOpensTheRouterListAndAnUnmatchedControllerFails() throws Exception {
        controller = AppHost.startController();
        // Hotspot BSSID 02:00:00:00:00:01 (AppHost) does not match the controller's MAC.
        WifiDeviceActivity list = Robolectric.buildActivity(WifiDeviceActivity.class).setup().get();
        // This time the list connects to the controller over the hotspot before the button is
        // pressed, so the button opens the router list directly.
        AppHost.joinWifi("Gemstone_AP", "10.10.2.5");
        AppHost.waitUntil("the hotspot's controller", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return app.getDeviceSocketList().size() == 1 && app.getDeviceSocketList().get(0).connected();
            }
        });
        list.findViewById(R.id.config_imageview).performClick();
        Intent routerIntent = AppHost.startedForResult(list, WifiRouterConfigActivity.class);
        WifiRouterConfigActivity router = Robolectric.buildActivity(WifiRouterConfigActivity.class, routerIntent).setup().get();
        tapRouter(router, "HomeRouter").setText("secret123");
        AppHost.yes();
        final WifiNetWorkConfigActivity net = Robolectric.buildActivity(WifiNetWorkConfigActivity.class,
                AppHost.startedForResult(router, WifiNetWorkConfigActivity.class)).setup().get();
        AppHost.waitUntil("the credentials", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !controller.commands(0x6A).isEmpty();
            }
        });

        AppHost.leaveWifi();
        AppHost.joinWifi("HomeRouter", "192.168.1.20");
        // The scan finds and connects the controller, but its MAC is not the hotspot's: the watchdog ends it.
        AppHost.waitUntil("the failure", 40000, new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.入网失败).equals(hint(net));
            }
        });
        // A still-connected socket and no next screen show that the flow failed while the link was
        // up.
        assertTrue(app.getDeviceSocketList().get(0).connected());
        assertNull(shadowOf(net).getNextStartedActivityForResult());

        // The watchdog shut the scan down; the phone rejoining the router scans again.
        controller.clearCommands();
        AppHost.leaveWifi();
        AppHost.joinWifi("HomeRouter", "192.168.1.20");
        assertTrue(controller.waitForDatagrams(1, 8000));
    }

    /**
     * Robolectric backs this service with a shadow, which is what lets setUp and the tests set
     * scan results and connection info.
     */
    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static void waitForStart(final Activity from, long ms) throws Exception {
        AppHost.waitUntil("the next screen", ms, new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued, so the startedForResult call that follows can
                // still read it.
                return shadowOf(from).peekNextStartedActivityForResult() != null;
            }
        });
    }

    /**
     * Both conditions must hold: the activity called finish and its result code is 2.
     */
    private static void assertClosedWith2(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    private static String hint(WifiNetWorkConfigActivity net) {
        return AppHost.text(net, R.id.hint_TextView);
    }

    private static List<String> rowNames(Activity router) {
        RecyclerView rows = router.findViewById(R.id.router_RecyclerView);
        List<String> names = new ArrayList<>();
        // Reads only the rows laid out as children, in display order.
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(AppHost.text(rows.getChildAt(i), R.id.routerName_TextView));
        }
        return names;
    }

    /** Taps the row with this SSID and returns the password field of the dialog it opens. */
    private static EditText tapRouter(Activity router, String ssid) {
        RecyclerView rows = router.findViewById(R.id.router_RecyclerView);
        // indexOf gives -1 for an SSID that is not shown; getChildAt then returns null and the
        // click throws. The title check that follows ties the open dialog to the tapped row.
        rows.getChildAt(rowNames(router).indexOf(ssid)).findViewById(R.id.item_router_layout).performClick();
        assertEquals(ssid, AppHost.text(AppHost.dialog(), R.id.alertTitle));
        return AppHost.field(AppHost.dialog());
    }
}
