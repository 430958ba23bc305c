package com.lorsator.gemstoneLishts_WiFi;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiChooseColorActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiCustomizeModeActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiDeviceActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiMainTabActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiModeEditActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiSelectModeActivity;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.db.CustomizeModeDB;
import com.lorsator.gemstoneLishts_WiFi.widget.WheelView;
import com.rey.material.widget.Slider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import standin.WifiController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiModesTest {

    private WifiController controller;
    private MainApplication app;

    @After
    public void tearDown() {
        if (controller != null) controller.stop();
    }

    @Test
    public void presetModesSendWheelsSlidersAndSwitch() throws Exception {
        WifiSelectModeActivity tab = openTab("select_mode_radiobutton", WifiSelectModeActivity.class).get();
        // The switch follows the device (lit), which sends the starting values.
        assertFrame(sent(0x07, 2), 0x07, 0, 0, 0, 235, 255, 3);
        drag((WheelView) tab.findViewById(R.id.modelWheelView), 2);
        assertFrame(sent(0x07, 2), 0x07, 2, 0, 0, 235, 255, 3);
        drag((WheelView) tab.findViewById(R.id.effectWheelView), 3);
        assertFrame(sent(0x07, 2), 0x07, 2, 3, 0, 235, 255, 3);
        drag((WheelView) tab.findViewById(R.id.directionWheelView), 4);
        assertFrame(sent(0x07, 2), 0x07, 2, 3, 4, 235, 255, 3);
        ((Slider) tab.findViewById(R.id.speed_Slider)).setValue(100, false);
        assertFrame(sent(0x07, 2), 0x07, 2, 3, 4, 100, 255, 3);
        ((SwitchCompat) tab.findViewById(R.id.systom_switchCompat)).performClick();
        assertFrame(sent(0x07, 2), 0x07, 2, 3, 4, 100, 255, 2);
        assertFalse(device().isLighted());
        // Switched off: a wheel is stored but not sent; the sliders still send (values near the ends snap).
        drag((WheelView) tab.findViewById(R.id.modelWheelView), 1);
        ((Slider) tab.findViewById(R.id.brightness_slider)).setValue(3, false);
        assertFrame(sent(0x07, 2), 0x07, 3, 3, 4, 100, 0, 2);
    }

    @Test
    public void customModesListSendAndResetSlots() throws Exception {
        store(2, "Waves", 10, 20, 30, 0, 4, 1, "255,0,0,0&0,0,255,0&");
        WifiCustomizeModeActivity tab = openTab("custom_modebutton", WifiCustomizeModeActivity.class).get();
        // First opening: the switch turns on from the lit device and sends slot 0 (no crash).
        assertFrame(sent(0x08, 1), 0x08, 0, 0, 0, 0, 0, 0, 230, 255, 3, 1, 255, 255, 255, 0);
        WheelView wheel = (WheelView) tab.findViewById(R.id.modeWheelView);
        assertEquals("Undefined", rowTexts(wheel));
        drag(wheel, 120);
        assertEquals(99, wheel.getCurrentItem());
        sent(0x08, 1);
        drag(wheel, -97);
        assertFrame(sent(0x08, 1), 0x08, 0, 10, 20, 30, 4, 1, 230, 255, 3, 2, 255, 0, 0, 0, 0, 255, 0);
        assertEquals("Waves", rowTexts(wheel));
        View bar = ((ViewGroup) middleRow(wheel)).getChildAt(2);
        assertEquals(Color.BLUE, ((ColorDrawable) bar.getBackground()).getColor());
        ((Slider) tab.findViewById(R.id.brightness_slider)).setValue(100, false);
        assertFrame(sent(0x08, 1), 0x08, 0, 10, 20, 30, 4, 1, 230, 100, 3);
        Thread.sleep(250); // both sliders share one 200 ms send throttle
        ((Slider) tab.findViewById(R.id.speed_Slider)).setValue(252, false);
        assertFrame(sent(0x08, 1), 0x08, 0, 10, 20, 30, 4, 1, 255, 100, 3);
        ((SwitchCompat) tab.findViewById(R.id.customize_switchCompat)).performClick();
        assertFrame(sent(0x08, 1), 0x08, 0, 10, 20, 30, 4, 1, 255, 100, 2);
        assertFalse(device().isLighted());
        // Tapping the middle row offers the reset; it empties the slot.
        touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0);
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(tab.getString(R.string.数据复位), ((TextView) reset.findViewById(android.R.id.message)).getText());
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Undefined", new CustomizeModeDB(app).getAll().get(2).getEffect());
        assertEquals("Undefined", rowTexts(wheel));
    }

    @Test
    public void editedCustomModeIsStoredShownAndSent() throws Exception {
        ActivityController<WifiCustomizeModeActivity> tabController = openTab("custom_modebutton", WifiCustomizeModeActivity.class);
        WifiCustomizeModeActivity tab = tabController.get();
        WheelView wheel = (WheelView) tab.findViewById(R.id.modeWheelView);
        drag(wheel, 5);
        sent(0x08, 2);
        tab.findViewById(R.id.edit_imageview).performClick();
        Intent edit = shadowOf(tab).getNextStartedActivityForResult().intent;
        tabController.pause().stop();
        WifiModeEditActivity editor = Robolectric.buildActivity(WifiModeEditActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.name_editText)).setText("Sunset");
        editor.findViewById(R.id.circle_view).performClick();
        pick(editor, 1, 10, 20, 30, 0);
        choose(editor, R.id.mode_imageview, 4);
        choose(editor, R.id.direction_imageview, 2);
        RecyclerView effects = (RecyclerView) editor.findViewById(R.id.effect_recyclerView);
        touch(effects, 5, effects.getHeight() / 2f, 0); // the one (white) colour of an empty slot
        pick(editor, 2, 255, 0, 0, 0);
        editor.findViewById(R.id.add_imageview).performClick();
        pick(editor, 2, 0, 0, 255, 0);
        editor.findViewById(R.id.save_imageview).performClick();
        assertTrue(editor.isFinishing());
        CustomizeMode stored = new CustomizeModeDB(app).getAll().get(5);
        assertEquals("Sunset 10,20,30 4 2 255,0,0,0&0,0,255,0&", stored.getName() + " " + stored.getRed() + ","
                + stored.getGreen() + "," + stored.getBlue() + " " + stored.getMode() + " " + stored.getDirection()
                + " " + stored.getEffect());

        tabController.restart().start();
        shadowOf(tab).receiveResult(edit, Activity.RESULT_OK, null);
        tabController.resume();
        assertFrame(sent(0x08, 1), 0x08, 0, 10, 20, 30, 4, 2, 230, 255, 3, 2, 255, 0, 0, 0, 0, 255, 0);
        assertEquals(5, wheel.getCurrentItem());
        assertEquals("Sunset", rowTexts(wheel));
    }

    @Test
    public void customModeFramesForRgbAndRgbwControllers() throws Exception {
        store(1, "Duo", 1, 2, 3, 4, 5, 3, "10,20,30,40&50,60,70,80&");
        WifiCustomizeModeActivity tab = openTab("custom_modebutton", WifiCustomizeModeActivity.class).get();
        // RGB (0x08): background r,g,b, mode, direction, speed, brightness, state, count, r,g,b per colour;
        // an "Undefined" slot goes as one white colour.
        assertFrame(sent(0x08, 1), 0x08, 0, 0, 0, 0, 0, 0, 230, 255, 3, 1, 255, 255, 255, 0);
        WheelView wheel = (WheelView) tab.findViewById(R.id.modeWheelView);
        drag(wheel, 1);
        assertFrame(sent(0x08, 1), 0x08, 0, 1, 2, 3, 5, 3, 230, 255, 3, 2, 10, 20, 30, 50, 60, 70, 0);
        // RGBW ICs (UCS2904 = 5, P9412 = 6, as the settings screen sets them): 0x33 with white everywhere.
        device().setDevice_mode(5);
        ((SwitchCompat) tab.findViewById(R.id.customize_switchCompat)).performClick();
        assertFrame(sent(0x33, 1), 0x33, 0, 1, 2, 3, 4, 5, 3, 230, 255, 2, 2, 10, 20, 30, 40, 50, 60, 70, 80, 0);
        drag(wheel, -1); // switched off: the wheel only selects slot 0 (and marks the state on)
        device().setDevice_mode(6);
        ((Slider) tab.findViewById(R.id.brightness_slider)).setValue(100, false);
        assertFrame(sent(0x33, 1), 0x33, 0, 0, 0, 0, 0, 0, 0, 230, 100, 3, 1, 255, 255, 255, 255, 0);
        assertTrue(controller.commands(0x08).isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** Device list -> connected controller -> row tap -> tab host; builds the tab's screen inside it. */
    private <T extends Activity> ActivityController<T> openTab(String tag, Class<T> cls) throws Exception {
        controller = AppHost.startController();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WifiDeviceActivity list = Robolectric.buildActivity(WifiDeviceActivity.class).setup().get();
        AppHost.joinWifi("HomeRouter", WifiController.host());
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        AppHost.waitUntil("a connected controller", 10000, () -> app.getDeviceSocketList().size() == 1
                && app.getDeviceSocketList().get(0).connected() && rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        touch(rows, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(WifiMainTabActivity.class.getName(), next.getComponent().getClassName());
        WifiMainTabActivity host = Robolectric.buildActivity(WifiMainTabActivity.class, next).setup().get();
        Intent content = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        ActivityController<T> child = Robolectric.buildActivity(cls, content);
        shadowOf(child.get()).setParent(host);
        controller.clearCommands();
        return child.setup();
    }

    /** Stores a custom-mode slot (0-based) before the screens open. */
    private static void store(int slot, String name, int r, int g, int b, int w, int mode, int dir, String effect) {
        CustomizeModeDB db = new CustomizeModeDB(RuntimeEnvironment.getApplication());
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

    /** The colour picker the editor opened (of this type) answers with r, g, b, w. */
    private static void pick(Activity editor, int type, int r, int g, int b, int w) {
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(WifiChooseColorActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(type, pick.getIntExtra("type", -1));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("red", r).putExtra("green", g).putExtra("blue", b).putExtra("white", w));
    }

    /** Taps the view that opens the drop-down list and picks the row at this position. */
    private static void choose(Activity editor, int viewId, int position) {
        editor.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = (ListView) popup.getContentView().findViewById(R.id.mode_listview);
        rows.performItemClick(null, position, position);
        assertFalse(popup.isShowing());
    }

    private static View middleRow(WheelView wheel) {
        // One spare row above the window, then two rows above the current item.
        return wheel.getChildAt(3);
    }

    /** The texts shown in the wheel's middle row. */
    private static String rowTexts(WheelView wheel) {
        ViewGroup row = (ViewGroup) middleRow(wheel);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof TextView) texts.append(((TextView) row.getChildAt(i)).getText());
        }
        return texts.toString();
    }

    private DeviceSocket device() {
        return app.getCurrent_Device();
    }

    /** A finger down at y, moved by dy, lifted. */
    private static void touch(View view, float x, float y, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dy != 0) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Drags the wheel up by this many rows (5 visible), which moves its current item on by as many. */
    private static void drag(WheelView wheel, int rows) {
        float row = wheel.getHeight() / 5f;
        touch(wheel, wheel.getWidth() / 2f, row * 4.5f, -rows * row);
    }

    /** Waits for `copies` frames with this head, returns the first and forgets all recorded frames. */
    private byte[] sent(int head, int copies) throws Exception {
        AppHost.waitUntil("frame " + head, 3000, () -> controller.commands(head).size() >= copies);
        List<byte[]> frames = controller.commands(head);
        controller.clearCommands();
        return frames.get(0);
    }

    private static void assertFrame(byte[] frame, int... expected) {
        byte[] want = new byte[expected.length];
        for (int i = 0; i < want.length; i++) want[i] = (byte) expected[i];
        assertArrayEquals(Arrays.toString(frame), want, Arrays.copyOf(frame, want.length));
    }
}
