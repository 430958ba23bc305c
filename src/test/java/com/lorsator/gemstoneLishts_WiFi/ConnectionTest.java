/*
 * Drives MainApplication against a local WifiController through a DeviceSocket on port 6000, then
 * checks what both sides saw. The first test connects and waits for the info frame to fill the
 * socket's name, pixels, mode, sequence and firmware. It checks that a 0x76 frame and a clock
 * frame reached the controller, then requests timings and checks one decoded Timing joined with
 * its stored name. The second test shows a 0x09 clock frame still goes out after
 * setNetWorkState(-1). The controller field is shared with tearDown, so each test's server stops
 * even when an assertion fails.
 */
package com.lorsator.gemstoneLishts_WiFi;

import android.content.Context;

import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;
import com.lorsator.gemstoneLishts_WiFi.bean.Timing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.concurrent.Callable;

import standin.WifiController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The Wi-Fi connection job: MainApplication connects a DeviceSocket, sets the clock and reads the timings. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private WifiController controller;

    @After
    public void tearDown() {
        if (controller != null) controller.stop();
    }

    @Test
    public void connectReportsTheControllerAndReadsItsTimings() throws Exception {
        controller = AppHost.startController().setName("Porch").setPixels(120).setMode(5).setSequence(2)
                .setFirmware("2018-10-19");
        // A stored on/off timing, index 3: on 6-1 7:30, off 6-1 22:15, Monday and Friday.
        controller.addTiming(new byte[]{0x0A, 0, 0, 3, 0x10, 6, 1, 7, 30, 0x63, 6, 1, 22, 15, 0x11});
        final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The key joins the timing index 3 with "TimingName", and the assertion below expects the
        // Timing with index 3 to be named "Evening". It is committed before connecting so the
        // value is in place when the timings are read.
        app.getSharedPreferences("TimingName", Context.MODE_PRIVATE).edit().putString("3TimingName", "Evening").commit();

        final DeviceSocket device = new DeviceSocket(WifiController.host(), 6000);
        app.addDevice(device);
        app.connectDevice(device);
        AppHost.waitUntil("the info frame", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // String.valueOf keeps the poll from failing while the name is still null before
                // the info frame arrives. trim ignores any surrounding whitespace.
                return device.connected() && "Porch".equals(String.valueOf(device.getDevice_name()).trim());
            }
        });
        assertNotNull(controller.waitFor(0x76, 2000));
        // Bytes 1 to 3 of the clock frame are compared with the phone's year minus 2000, its month
        // and its day. Calendar.MONTH counts from 0, so March (2) is expected as 3.
        byte[] clock = controller.waitFor(0x09, 2000);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) - 2000, clock[1]);
        assertEquals(now.get(Calendar.MONTH) + 1, clock[2]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), clock[3]);
        assertEquals(120, device.getDevice_pixels());
        assertEquals(5, device.getDevice_mode());
        assertEquals(2, device.getDevice_sequence());
        // The socket reports the firmware with "Application" put in front of the string the
        // controller sent.
        assertEquals("Application2018-10-19", device.getFirmware());

        app.requestTimings(device);
        AppHost.waitUntil("the timings", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return device.getTimings().size() == 1;
            }
        });
        Timing timing = device.getTimings().get(0);
        assertEquals("Evening", timing.getTimingName());
        assertEquals(3, timing.getIndex());
        assertEquals(0, timing.getType());
        // The week is printed in hex so it reads back as the 0x11 stored in the timing bytes. All
        // eight on and off fields are checked in one flattened string.
        assertEquals("6-1 7:30 / 6-1 22:15 week 11", timing.getOnMonth() + "-" + timing.getOnDay() + " "
                + timing.getOnHour() + ":" + timing.getOnMinute() + " / " + timing.getOffMonth() + "-"
                + timing.getOffDay() + " " + timing.getOffHour() + ":" + timing.getOffMinute()
                + " week " + Integer.toHexString(timing.getWeek()));
    }

    @Test
    public void aClientDroppedFromTheListByANetworkChangeStillGetsTheClock() throws Exception {
        controller = AppHost.startController();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        DeviceSocket device = new DeviceSocket(WifiController.host(), 6000);
        app.addDevice(device);
        app.setNetWorkState(-1);
        app.connectDevice(device);
        // Passes once any 0x09 command is recorded within 3 s, so sending the clock does not
        // depend on the network state set above.
        AppHost.waitUntil("the clock", 3000, () -> !controller.commands(0x09).isEmpty());
    }
}
