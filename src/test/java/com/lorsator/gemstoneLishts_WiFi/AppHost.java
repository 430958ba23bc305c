package com.lorsator.gemstoneLishts_WiFi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiDeviceActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiMainTabActivity;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.db.ColorListModeDB;
import com.lorsator.gemstoneLishts_WiFi.db.CustomizeModeDB;
import com.lorsator.gemstoneLishts_WiFi.widget.WheelView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.WifiController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests and the start: the Wi-Fi controller stand-in on 127.0.0.1, the address
 * settings pointed at it, and the phone's Wi-Fi state played through Robolectric's shadows. Below that, the
 * small steps the tests share: a finger on the screen, dialogs, tabs, screens started for a result, stored
 * modes, frames. Every step that acts idles the main looper afterwards, as the paused looper needs.
 */
public final class AppHost {

    private AppHost() {
    }

    public static MainApplication app() {
        // Robolectric builds the manifest's application class, so the cast holds.
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    // ------------------------------------------------------------------ Wi-Fi: the stand-in and the network

    public static WifiController startController() throws Exception {
        // All three host properties must be set before the app reads them.
        System.setProperty("gemstone.broadcast.host", WifiController.host());
        System.setProperty("gemstone.ap.host", WifiController.host());
        System.setProperty("gemstone.thinker.host", WifiController.host());
        return new WifiController().start();
    }

    /** The phone joins a Wi-Fi network with this SSID and IP; the app's network receiver hears it. */
    public static void joinWifi(String ssid, String ip) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifiManager).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi info and the active network are both set before the broadcast, so the receiver
        // sees one consistent state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With the paused looper the broadcast reaches receivers only when the looper runs, hence
        // the idle.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** The phone drops off Wi-Fi; the app's network receiver hears it. */
    public static void leaveWifi() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        // No active network at all, not just no Wi-Fi.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(String what, long ms, Callable<Boolean> condition) throws Exception {
        // Real time is used because socket work runs on other threads; each round also advances
        // the looper 20ms so posted main-thread work runs.
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            // The condition is checked before the clock, so one that holds at once returns without
            // waiting.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    // ------------------------------------------------------------------ Wi-Fi: the device list

    /** Location (for the scan) and storage, as the splash asks for them. */
    public static void grantWifiPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** With the permissions granted, the device list opens and the phone joins the home router (heard once it has resumed). */
    public static ActivityController<WifiDeviceActivity> deviceList() throws Exception {
        grantWifiPermissions();
        // setup() brings the screen to resumed first; only then is the network change sent, so the
        // screen hears it.
        ActivityController<WifiDeviceActivity> list = Robolectric.buildActivity(WifiDeviceActivity.class).setup();
        joinWifi("HomeRouter", WifiController.host());
        return list;
    }

    /** Whether the app knows exactly one controller and is connected to it. */
    public static boolean oneConnected() {
        return app().getDeviceSocketList().size() == 1 && app().getDeviceSocketList().get(0).connected();
    }

    /** Waits until the one controller is connected and its clock set (0x09); it becomes the current device. */
    public static DeviceSocket currentDevice(WifiController controller) throws Exception {
        // Long timeouts, since the connection goes over real sockets.
        waitUntil("a connected controller", 20000, AppHost::oneConnected);
        // Waits until the controller has received at least one 0x09 command.
        waitUntil("the clock", 3000, () -> !controller.commands(0x09).isEmpty());
        DeviceSocket device = app().getDeviceSocketList().get(0);
        app().setCurrentDevice(device);
        return device;
    }

    /** Waits until the list shows its one controller connected, taps that row and returns the device screen's intent. */
    public static Intent openController(WifiDeviceActivity list) throws Exception {
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // The row count is checked too, since the list may lag behind the socket list.
        waitUntil("a connected controller", 15000, () -> oneConnected() && rows.getChildCount() == 1);
        touch(rows, 0, 0);
        return started(list, WifiMainTabActivity.class);
    }

    // ------------------------------------------------------------------ screens

    /** The tab's screen built inside its TabActivity, as the TabHost would start it (Robolectric starts none). */
    public static <T extends Activity> ActivityController<T> tab(TabActivity host, String tag, Class<T> cls) {
        ActivityController<T> tab = Robolectric.buildActivity(cls, tabIntent(host, tag));
        // setParent makes the tab a child of the host activity, as TabHost would.
        shadowOf(tab.get()).setParent(host);
        return tab.setup();
    }

    public static Intent tabIntent(TabActivity host, String tag) {
        return shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    }

    /** The intent the activity started last, checked to be for this screen. */
    public static Intent started(Activity from, Class<?> to) {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The intent the activity started last for a result, checked to be for this screen. */
    public static Intent startedForResult(Activity from, Class<?> to) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The finished screen's result goes back to the screen that started it. */
    public static void returnResult(Activity caller, Activity callee) {
        // The callee's launch intent tells the caller which request the result answers.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** The colour picker (of this class) that the editor opened, of this type, answers with r, g, b, w. */
    public static void pick(Activity editor, Class<?> picker, int type, int r, int g, int b, int w) {
        Intent pick = startedForResult(editor, picker);
        assertEquals(type, pick.getIntExtra("type", -1));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("red", r).putExtra("green", g).putExtra("blue", b).putExtra("white", w));
    }

    // ------------------------------------------------------------------ a finger on the screen

    /**
     * A finger down at x,y on the view, held for holdMs (the looper runs meanwhile), moved by dx,dy (if at all)
     * and lifted: a tap, a long press, a drag or a swipe.
     */
    public static void touch(View view, float x, float y, float dx, float dy, long holdMs) {
        // All events share down time t. A hold of 0 has no wait, so a gesture detector sees a tap.
        // A hold longer than the long-press timeout lets the looper deliver the long press before
        // the lift.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMs > 0) ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        // One MOVE covers the whole distance, so the drag passes the touch slop in a single step.
        if (dx != 0 || dy != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A tap (holdMs 0) or a press held for holdMs in the middle of the list's cell at this position. */
    public static void touch(RecyclerView list, int position, long holdMs) {
        View cell = list.getLayoutManager().findViewByPosition(position);
        touch(list, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0, 0, holdMs);
    }

    /** Drags the wheel up by this many rows (5 visible), which moves its current item on by as many; then settleMs pass. */
    public static void drag(WheelView wheel, int rows, long settleMs) {
        // The row height assumes five visible rows and no padding.
        float row = wheel.getHeight() / 5f;
        // Starts in the middle of the bottom row (4.5 rows down) and moves up rows * row pixels.
        // Example: height 250 gives 50px rows, and rows 2 moves from y 225 to 125.
        touch(wheel, wheel.getWidth() / 2f, row * 4.5f, 0, -rows * row, 0);
        if (settleMs > 0) ShadowLooper.idleMainLooper(settleMs, TimeUnit.MILLISECONDS);
    }

    /** Drags the list's row to the left so that its delete button shows. */
    public static void swipeOpen(RecyclerView rows, int position) {
        View row = row(rows, position);
        // The touch goes to the list, which passes it to the row. Moving 150px left opens any menu
        // narrower than 300px, because the scroll is then more than half the menu.
        touch(rows, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, -150, 0, 0);
        assertTrue("the row is swiped open", row.getScrollX() > 0);
    }

    /** A finger pulls a refresh layout down. */
    public static void pull(View refresh) {
        long t = SystemClock.uptimeMillis();
        // Two moves: the first passes the touch slop and the second pulls further, at the same x.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 110, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
        ShadowLooper.idleMainLooper();
    }

    // ------------------------------------------------------------------ dialogs and drop-downs

    /** The latest dialog (an AppCompat AlertDialog), once the looper has idled. */
    public static AlertDialog dialog() {
        // Idling first lets a dialog shown from a posted task appear.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of an AlertDialog, AppCompat or platform. */
    public static void press(Dialog dialog, int button) {
        // getButton is declared separately in the two dialog classes, so the dialog's actual type
        // picks the cast.
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(button).performClick();
        else ((AlertDialog) dialog).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void yes(Dialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses the positive button of the latest dialog, once the looper has idled. */
    public static void yes() {
        ShadowLooper.idleMainLooper();
        yes(ShadowDialog.getLatestDialog());
    }

    /** Picks this item of the latest dialog's list. */
    public static void chooseItem(int item) {
        // The click is performed with a null view, and the item index doubles as the id.
        dialog().getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the view that opens the drop-down list (a PopupWindow) and picks the row at this position. */
    public static void choose(Activity screen, int viewId, int position) {
        screen.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        // The popup must be showing after the tap and closed again after the pick.
        assertTrue(popup.isShowing());
        ListView rows = popup.getContentView().findViewById(R.id.mode_listview);
        rows.performItemClick(null, position, position);
        assertFalse(popup.isShowing());
    }

    /** Sets the latest dialog's time columns (hour, minute; or month, day, hour, minute) and confirms. */
    public static void pickTime(int... values) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Two values set hour and minute; four set month, day, hour and minute, each picker found
        // by its tag.
        String[] tags = values.length == 2 ? new String[]{"hour", "minute"} : new String[]{"month", "day", "hour", "minute"};
        for (int i = 0; i < tags.length; i++) ((NumberPicker) d.getWindow().getDecorView().findViewWithTag(tags[i])).setValue(values[i]);
        yes(d);
    }

    /** The (first) text field of a dialog. */
    public static EditText field(Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), EditText.class);
    }

    // ------------------------------------------------------------------ reading the screen

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The first view of this type in the tree, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts, so a root of the type is returned as it is.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        // null when no view of the type exists.
        return null;
    }

    /** The list's row at this adapter position, once the looper has idled (and laid it out). */
    public static View row(RecyclerView list, int position) {
        // Idling lets the list lay out pending changes, so the row exists.
        ShadowLooper.idleMainLooper();
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The colour image of a preset cell of the static colour grid. */
    public static ImageView presetCell(RecyclerView grid, int position) {
        return row(grid, position).findViewById(R.id.custom_color_imageview);
    }

    /** The texts shown in the wheel's middle row (row 3: a spare row above the window, then two rows above the current item). */
    public static String wheelText(WheelView wheel) {
        ViewGroup row = (ViewGroup) wheel.getChildAt(3);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof TextView) texts.append(((TextView) row.getChildAt(i)).getText());
        }
        return texts.toString();
    }

    // ------------------------------------------------------------------ stored data and frames

    /** Stores a custom-mode slot (0-based) before the screens open. */
    public static void storeMode(int slot, String name, int r, int g, int b, int w, int mode, int dir, String effect) {
        CustomizeModeDB db = new CustomizeModeDB(app());
        // getAll() is indexed by slot, so the slot must already exist.
        CustomizeMode m = db.getAll().get(slot);
        m.setName(name);
        m.setRed(r);
        m.setGreen(g);
        m.setBlue(b);
        m.setWhite(w);
        m.setMode(mode);
        m.setDirection(dir);
        m.setEffect(effect);
        db.update(m);
    }

    /** Stores a colour list ("r,g,b,w[,brightness]&" per pixel). */
    public static void storeList(String name, String colors) {
        ColorListMode mode = new ColorListMode();
        mode.setName(name);
        mode.setColors(colors);
        ColorListModeDB db = new ColorListModeDB(app());
        db.insert(mode);
        db.close();
    }

    /** A file (or folder) under the app's data folder, Documents/GemstoneLights_Data. */
    public static File dataFile(String path) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "GemstoneLights_Data/" + path);
    }

    /** Writes an ASCII file into a folder of the app's data folder. */
    public static void writeData(String folder, String name, String content) throws Exception {
        File dir = dataFile(folder);
        // Fails the test when the folder can neither be found nor created.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(content.getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** The bytes of space-separated hex ("0A FF ..."), as the app's .dat assets hold them. */
    public static byte[] hexBytes(String hex) {
        // Tokens must be separated by single spaces. Each is read as hex and cut to a byte, so
        // "FF" becomes -1.
        String[] tokens = hex.split(" ");
        byte[] bytes = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++) bytes[i] = (byte) Integer.parseInt(tokens[i], 16);
        return bytes;
    }

    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // Only the low 8 bits are kept, so 0xFF, 255 and -1 give the same byte.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** Asserts that the frame starts with these bytes. */
    public static void assertFrame(byte[] frame, int... expected) {
        byte[] want = bytes(expected);
        // Only a prefix of the frame is compared, and the message prints the whole frame. copyOf
        // pads a shorter frame with zeros.
        assertArrayEquals(Arrays.toString(frame), want, Arrays.copyOf(frame, want.length));
    }
}
