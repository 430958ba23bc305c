/*
 * Runs the app once with no assertions and prints the device list. The launcher activity is
 * resolved from the package manager rather than by class name, and location and storage are
 * granted first. The test reports a router join at the controller's host, then builds
 * WifiDeviceActivity from the intent the splash started. Once the scan has filled both the socket
 * list and the RecyclerView, it idles further and prints each row's name with its socket's state.
 * The finally block stops the controller even if the wait times out or a lookup throws.
 */
package com.lorsator.gemstoneLishts_WiFi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.WifiController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app the way Android would here (README: mvn -B test -Dtest=StartApp). It starts the
 * Wi-Fi controller stand-in, puts the phone on a router, launches the manifest's launcher activity, moves
 * the splash to its last page and prints what the device list shows after its scan.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WifiController controller = AppHost.startController();
        try {
            MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Class.forName with asSubclass turns the manifest's component name into an Activity
            // class, throwing ClassCastException if the launcher is not an Activity.
            Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            AppHost.joinWifi("HomeRouter", WifiController.host());
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Intent next = shadowOf(splash).getNextStartedActivity();
            final WifiDeviceActivity list = Robolectric.buildActivity(WifiDeviceActivity.class, next).setup().get();
            final RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
            AppHost.waitUntil("the scan", 15000, new Callable<Boolean>() {
                public Boolean call() {
                    // Both counts must be positive: the socket list can fill before the adapter
                    // lays out a row, and the printing reads rows.
                    return controllerCount(list) > 0 && rows.getChildCount() > 0;
                }
            });
            // Six more simulated seconds let connects that finish after the first row appears show
            // up in the printed state.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            System.out.println("Device list:");
            for (int i = 0; i < rows.getChildCount(); i++) {
                String name = ((TextView) rows.getChildAt(i).findViewById(R.id.device_TextView)).getText().toString().trim();
                // Row i is paired with socket i, which relies on the adapter showing the sockets
                // in list order.
                boolean connected = app.getDeviceSocketList().get(i).connected();
                System.out.println("  " + name + " - " + (connected ? "connected" : "not connected"));
            }
        } finally {
            controller.stop();
        }
    }

    /**
     * Reads the count from the application that owns the activity, the same list the rows are
     * built from.
     */
    private static int controllerCount(WifiDeviceActivity list) {
        return ((MainApplication) list.getApplication()).getDeviceSocketList().size();
    }
}
