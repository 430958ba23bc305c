/*
 * Robolectric tests that drive the Bluetooth mode screens against BleController objects installed
 * as reachable controllers, checking the byte frames each controller records as written. Each test
 * installs its controllers, then opens MainTabActivity. It does this directly, from
 * WifiDeviceActivity, or through the base class's connect(). It then idles the main looper so
 * scans, dialogs and callbacks run, acts on views and checks lamp.writes(). The helpers build
 * expected 18-byte frames, inject touches spaced by pause() so the app does not drop close writes,
 * and pull text out of the latest dialog. The lamp and app fields come from BluetoothBase and are
 * shared across a test's steps.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.AppHost;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.ChooseColorActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.MainTabActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.SetControllerActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.StaticColorActivity;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiDeviceActivity;
import com.lorsator.gemstoneLishts_WiFi.bean.ConfigModel;
import com.lorsator.gemstoneLishts_WiFi.bean.StaticColor;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;
import com.lorsator.gemstoneLishts_WiFi.db.StaticColorDB;
import com.lorsator.gemstoneLishts_WiFi.widget.GlobalVariable;
import com.rey.material.widget.Slider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.BleController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bluetooth mode (MainTabActivity) and its static colour tab, against the BLE controller stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class BluetoothModeTest extends BluetoothBase {
    /**
     * A second controller used by only some tests; it stays null otherwise, which is why tearDown
     * checks it before removing it.
     */
    private BleController kitchen;

    @After
    public void tearDown() {
        if (kitchen != null) kitchen.remove();
    }

    @Test
    public void enterBluetoothModeConnectsTheChosenGemstoneController() throws Exception {
        // Firmware, Wi-Fi flag, IC model 4, RGB order 2 and 450 pixels are the values the app must
        // read back into ConfigModelDB and GlobalVariable.version once connected.
        lamp = new BleController(MAC, "Gemstone-Porch").setFirmware("2018-06-28").setWifi(true)
                .setIcModel(4).setRgbOrder(2).setPixels(450).install();
        kitchen = new BleController("C8:FD:19:00:00:02", "Kitchen lamp").install();
        // The Bluetooth button on the device list starts MainTabActivity, and its recorded intent
        // is fed to a new MainTabActivity so the tab screen starts as the app would start it.
        WifiDeviceActivity list = Robolectric.buildActivity(WifiDeviceActivity.class).setup().get();
        list.findViewById(R.id.bluetooth_start).performClick();
        Robolectric.buildActivity(MainTabActivity.class, shadowOf(list).getNextStartedActivity()).setup();

        // Five seconds of looper time let the scan finish and the picker dialog open.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        AlertDialog picker = picker();
        ListAdapter names = picker.getListView().getAdapter();
        // Two controllers are installed but only one row is listed, so the picker must leave the
        // second one out.
        assertEquals(1, names.getCount());
        assertEquals("Gemstone-Porch", names.getItem(0));
        picker.getListView().performItemClick(null, 0, 0);

        // Waiting for the 0x13 write means the whole connect sequence has gone out before
        // notifying() and the full write list are checked.
        assertNotNull(lamp.waitFor(0x13, 3000));
        assertTrue(lamp.notifying());
        List<byte[]> writes = lamp.writes();
        // Exactly three writes are expected on connect, in this order: a time frame, a 0x00 frame
        // and a 0x13 frame.
        assertEquals(3, writes.size());
        Calendar now = Calendar.getInstance();
        // Calendar counts Sunday 1 to Saturday 7, and shifting by 5 mod 7 then adding 1 remaps it:
        // Monday (2) gives 7 % 7 + 1 = 1, and Sunday (1) gives 6 + 1 = 7.
        int weekday = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // Monday 1 .. Sunday 7
        // Only the first five bytes are compared: head 9, year minus 2000, Calendar's zero-based
        // month plus 1, day of month and the weekday above; later bytes of this frame are not
        // checked.
        assertArrayEquals(new byte[]{9, (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) weekday}, Arrays.copyOf(writes.get(0), 5));
        assertArrayEquals(frame(0x00), writes.get(1));
        assertArrayEquals(frame(0x13), writes.get(2));
        // The controller's answer arrives asynchronously, so the test polls until app.deviceType
        // becomes 1 instead of asserting at once.
        AppHost.waitUntil("the 0x80 answer", 2000, new Callable<Boolean>() {
            public Boolean call() {
                return app.deviceType == 1;
            }
        });
        // The stored configuration must mirror the values the controller was built with above.
        ConfigModel config = new ConfigModelDB(app).getConfigModel();
        assertEquals(4, config.getModel());
        assertEquals(2, config.getRgb());
        assertEquals(450, config.getPixel());
        assertEquals("Application2018-06-28", GlobalVariable.version);
        assertEquals(MAC, app.getSharedPreferences("connectAdress", 0).getString("adress", ""));
        assertTrue(app.bleConnected);

        // Dropping the link from the controller side must clear bleConnected and show the Lost
        // connection HUD once posted callbacks have run.
        lamp.drop();
        ShadowLooper.idleMainLooper();
        assertFalse(app.bleConnected);
        assertEquals("Lost connection", hudText());
    }

    @Test
    public void nextScanReconnectsToTheRememberedControllerWithoutAsking() throws Exception {
        // Both controllers are discoverable, yet after connect() the app must be joined to MAC
        // with the second one unconnected and no AlertDialog picker ever shown.
        lamp = new BleController(MAC, "Gemstone-Porch").install();
        kitchen = new BleController("C8:FD:19:00:00:03", "Gemstone-Kitchen").install();
        connect();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(app.bleConnected);
        assertEquals(MAC, app.getMac());
        assertFalse(kitchen.connected());
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof AlertDialog);
    }

    @Test
    public void choosingAControllerThatHasGoneShowsConnectionFailed() throws Exception {
        // The picker opens while the controller exists, then the controller is removed before a
        // row is clicked, so the connection attempt has nothing to reach.
        lamp = new BleController(MAC, "Gemstone-Porch").install();
        ActivityController<MainTabActivity> tab = Robolectric.buildActivity(MainTabActivity.class).setup();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        AlertDialog picker = picker();
        lamp.remove();
        picker.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Connection failed", hudText());
        assertFalse(app.bleConnected);
        // Once the screen is closed, Bluetooth going off reaches it no more ("Bluetooth not open").
        tab.pause().stop().destroy();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void staticColourTabSendsColoursAndEditsPresets() throws Exception {
        // IC model 4 gets three-channel 0x05 colour frames; the RGBW test below uses model 5 and
        // gets 0x30 frames.
        lamp = new BleController(MAC, "Gemstone-Porch").setIcModel(4).install();
        MainTabActivity tab = connect();
        ActivityController<StaticColorActivity> screen = AppHost.tab(tab, "static_color_radiobutton", StaticColorActivity.class);
        StaticColorActivity sc = screen.get();
        RecyclerView presets = sc.findViewById(R.id.recyclerView);
        assertEquals(R.mipmap.add, cellIcon(presets, 7)); // an empty preset shows "+"

        touch(sc.findViewById(R.id.color_imageView), MotionEvent.ACTION_DOWN, 120, 30); // pixel c0 80 40
        assertArrayEquals(frame(0x05, 0xC0, 0x80, 0x40), last());
        // pause() separates this write from the next one; without it the next write could be
        // dropped and last() would still return the old frame.
        pause();
        ((SeekBar) sc.findViewById(R.id.brightness_seekbar)).setProgress(128);
        // Progress 128 scales the picked colour with truncation: 192·128/255 gives 96 (0x60), 128
        // gives 64 (0x40) and 64 gives 32 (0x20).
        assertArrayEquals(frame(0x05, 0x60, 0x40, 0x20), last());
        pause();
        // The switch turns the lamp off with an all-zero colour frame and app.isLight() false, and
        // tapping a preset afterwards turns it back on.
        sc.findViewById(R.id.static_switchCompat).performClick();
        assertArrayEquals(frame(0x05, 0, 0, 0), last());
        assertFalse(app.isLight());
        tapCell(presets, 1, false); // green
        // The green preset goes out at full 0xFF, although the brightness bar was left at 128.
        assertArrayEquals(frame(0x05, 0, 0xFF, 0), last());
        assertTrue(app.isLight());

        // A held tap on a cell opens ChooseColorActivity for result, and for this empty cell the
        // intent carries type 0.
        Intent edit = longPress(sc, presets, 7);
        assertEquals(0, edit.getIntExtra("type", -1));
        ChooseColorActivity cc = Robolectric.buildActivity(ChooseColorActivity.class, edit).setup().get();
        ((Slider) cc.findViewById(R.id.red_slider)).setValue(200, false);
        cc.findViewById(R.id.ok_imageview).performClick();
        // The static screen is recreated while the picker holds its result and is reparented to
        // the tab, so the result reaches the new instance; its presets view must be looked up
        // again.
        sc = screen.recreate().get(); // turned while the picker is open
        shadowOf(sc).setParent(tab);
        presets = sc.findViewById(R.id.recyclerView);
        AppHost.returnResult(sc, cc);
        // Slot 7 was empty, so the picker started at white and only red moved to 200. That gives
        // 200,255,255 in the database, in the cell background and in the frame sent on tap.
        StaticColor stored = new StaticColorDB(app).getAll().get(7);
        assertEquals(200, stored.getRed());
        assertEquals(255, stored.getGreen()); // an empty preset opens as white
        assertEquals(R.drawable.transparent_shape1, cellIcon(presets, 7)); // now a colour, not "+"
        assertEquals(Color.rgb(200, 255, 255), ((ColorDrawable) AppHost.presetCell(presets, 7).getBackground()).getColor());
        tapCell(presets, 7, false);
        assertArrayEquals(frame(0x05, 200, 0xFF, 0xFF), last());

        // Deleting preset 0 marks it empty by storing red -1, which also brings back the + icon.
        edit = longPress(sc, presets, 0);
        cc = Robolectric.buildActivity(ChooseColorActivity.class, edit).setup().get();
        cc.findViewById(R.id.delete_imageView).performClick();
        AppHost.returnResult(sc, cc);
        assertEquals(-1, new StaticColorDB(app).getAll().get(0).getRed());
        assertEquals(R.mipmap.add, cellIcon(presets, 0));

        // The settings icon starts SetControllerActivity for result, not with a plain start.
        sc.findViewById(R.id.setting_imageView).performClick();
        assertEquals(SetControllerActivity.class.getName(),
                shadowOf(sc).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Search asks for confirmation; after yes the link is down on both sides, and a fresh scan
        // shows the picker again listing the same controller.
        sc.findViewById(R.id.search_imageView).performClick();
        AppHost.yes();
        assertFalse(app.bleConnected);
        assertFalse(lamp.connected());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("Gemstone-Porch", picker().getListView().getAdapter().getItem(0));
    }

    @Test
    public void rgbwControllerGetsWhiteInThe0x30Frame() throws Exception {
        // IC model 5 switches to 0x30 frames that carry a fourth, white channel.
        lamp = new BleController(MAC, "Gemstone-Porch").setIcModel(5).install();
        StaticColorActivity sc = staticTab(connect());
        RecyclerView presets = sc.findViewById(R.id.recyclerView);
        tapCell(presets, 6, false); // 255,255,255,255
        assertArrayEquals(frame(0x30, 0xFF, 0xFF, 0xFF, 0xFF), last());
        pause();
        ((SeekBar) sc.findViewById(R.id.brightness_seekbar)).setProgress(51);
        // Progress 51 on the all-255 preset gives 255·51/255 = 51 on every channel.
        assertArrayEquals(frame(0x30, 51, 51, 51, 51), last());
        touch(sc.findViewById(R.id.color_imageView), MotionEvent.ACTION_DOWN, 120, 30); // picks clear white
        // Values truncate, so 192·51/255 = 38.4 gives 38, 128·51/255 = 25.6 gives 25 and 64·51/255
        // = 12.8 gives 12; the picked colour carries no white, so the fourth byte is 0.
        assertArrayEquals(frame(0x30, 38, 25, 12, 0), last()); // c0 80 40 at 51/255
        pause();
        sc.findViewById(R.id.static_switchCompat).performClick();
        assertArrayEquals(frame(0x30, 0, 0, 0, 0), last());
    }

    // ---- helpers ----

    /** Tab 1 (the current one) as the TabHost would start it inside MainTabActivity. */
    private static StaticColorActivity staticTab(MainTabActivity tab) {
        // Idling after the start lets the tab's posted setup run before the test reads its views.
        StaticColorActivity sc = AppHost.tab(tab, "static_color_radiobutton", StaticColorActivity.class).get();
        ShadowLooper.idleMainLooper();
        return sc;
    }

    private byte[] last() {
        // Throws if nothing has been written yet; otherwise returns the most recent frame in write
        // order.
        List<byte[]> w = lamp.writes();
        return w.get(w.size() - 1);
    }

    /** A whole data write: these first bytes, zeros to 18. */
    private static byte[] frame(int... head) {
        // Arrays.copyOf pads with zeros, so frame(0x05, 0xC0) is 05 C0 followed by sixteen zeros;
        // a head longer than 18 bytes would be cut.
        return Arrays.copyOf(AppHost.bytes(head), 18);
    }

    /** One touch event, after the pause for the app's BLE write gap. */
    private static void touch(View v, int action, float x, float y) throws InterruptedException {
        pause();
        // Down time and event time are both now, as for a fresh gesture, and idling afterwards
        // runs whatever the touch posted.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void tapCell(RecyclerView rv, int position, boolean hold) throws InterruptedException {
        View cell = rv.getLayoutManager().findViewByPosition(position);
        // This is the cell's centre in the RecyclerView's own coordinates, since getX and getY are
        // relative to the parent. The events go to the RecyclerView, which resolves the cell
        // itself.
        float x = cell.getX() + cell.getWidth() / 2f, y = cell.getY() + cell.getHeight() / 2f;
        touch(rv, MotionEvent.ACTION_DOWN, x, y);
        // One second of looper time between down and up lets a long press fire; without it the
        // pair is a plain tap.
        if (hold) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(rv, MotionEvent.ACTION_UP, x, y);
    }

    private static Intent longPress(Activity a, RecyclerView rv, int position) throws Exception {
        tapCell(rv, position, true);
        // The long press must have started ChooseColorActivity for result, and that intent is
        // returned for the test to build the picker from.
        return AppHost.startedForResult(a, ChooseColorActivity.class);
    }

    private static int cellIcon(RecyclerView rv, int position) {
        // The icon is identified by the resource id its drawable was created from, so tests
        // compare against R ids rather than bitmaps.
        return shadowOf(AppHost.presetCell(rv, position).getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog picker() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails with this message unless the newest dialog is an AlertDialog that is showing.
        assertTrue("the device picker is shown", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    /** The status text of the progress HUD (the latest plain dialog). */
    private static String hudText() {
        // Reads whatever dialog is newest, so it must be called before any other dialog opens.
        return findText((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static String findText(ViewGroup group) {
        // Walks depth-first in child order, and the first visible TextView wins. Only each view's
        // own visibility is checked, and the result is null when the tree has no TextView.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) return ((TextView) v).getText().toString();
            if (v instanceof ViewGroup) {
                String s = findText((ViewGroup) v);
                if (s != null) return s;
            }
        }
        return null;
    }
}
