/*
 * Drives the Wi-Fi app's preset-mode and custom-mode tabs through Robolectric and checks the byte
 * frames that a test controller records. Each test opens the tab host through openHost. That
 * helper starts the controller, connects it from the device list and clears what the connection
 * itself sent, so any later frame comes from the test's own actions. The sent helper waits for
 * frames with one head byte, returns the first and clears the log, so each assertion sees only
 * frames from the action just before it. The controller field is shared by the helpers and
 * tearDown, which stops it after each test.
 */
package com.lorsator.gemstoneLishts_WiFi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.WifiController;

import static com.lorsator.gemstoneLishts_WiFi.AppHost.assertFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiModesTest {

    /**
     * Set by openHost; it stays null if a test fails before connecting, which is why tearDown
     * checks it.
     */
    private WifiController controller;
    private final MainApplication app = AppHost.app();

    @After
    public void tearDown() {
        if (controller != null) controller.stop();
    }

    @Test
    public void presetModesSendWheelsSlidersAndSwitch() throws Exception {
        // The asserted preset frames have this layout: head 0x07, model, effect, direction, speed,
        // brightness, then 3 while lit or 2 once switched off.
        WifiSelectModeActivity tab = openTab("select_mode_radiobutton", WifiSelectModeActivity.class).get();
        // The switch follows the device (lit), which sends the starting values.
        assertFrame(sent(0x07, 2), 0x07, 0, 0, 0, 235, 255, 3);
        AppHost.drag(tab.findViewById(R.id.modelWheelView), 2, 0);
        // Dragging the model wheel by 2 items moves it from 0 to 2, and only that byte changes;
        // each later drag likewise touches only its own byte.
        assertFrame(sent(0x07, 2), 0x07, 2, 0, 0, 235, 255, 3);
        AppHost.drag(tab.findViewById(R.id.effectWheelView), 3, 0);
        assertFrame(sent(0x07, 2), 0x07, 2, 3, 0, 235, 255, 3);
        AppHost.drag(tab.findViewById(R.id.directionWheelView), 4, 0);
        assertFrame(sent(0x07, 2), 0x07, 2, 3, 4, 235, 255, 3);
        ((Slider) tab.findViewById(R.id.speed_Slider)).setValue(100, false);
        // The speed slider's 100 replaces the starting 235 directly, with no scaling.
        assertFrame(sent(0x07, 2), 0x07, 2, 3, 4, 100, 255, 3);
        ((SwitchCompat) tab.findViewById(R.id.systom_switchCompat)).performClick();
        // Clicking the switch turns it off: only the last byte moves from 3 to 2, and the device
        // object's lit flag clears with it.
        assertFrame(sent(0x07, 2), 0x07, 2, 3, 4, 100, 255, 2);
        assertFalse(device().isLighted());
        // Switched off: a wheel is stored but not sent; the sliders still send (values near the ends snap).
        AppHost.drag(tab.findViewById(R.id.modelWheelView), 1, 0);
        ((Slider) tab.findViewById(R.id.brightness_slider)).setValue(3, false);
        // The model wheel moved from 2 to 3 without a frame of its own, so this brightness frame
        // carries that stored 3. The slider's value 3 goes out as 0.
        assertFrame(sent(0x07, 2), 0x07, 3, 3, 4, 100, 0, 2);
    }

    @Test
    public void customModesListSendAndResetSlots() throws Exception {
        // The asserted frames show the arguments as slot, name, r, g, b, w, mode, direction and
        // effect. The effect string holds two colours, each written r,g,b,w and ended by '&'.
        AppHost.storeMode(2, "Waves", 10, 20, 30, 0, 4, 1, "255,0,0,0&0,0,255,0&");
        WifiCustomizeModeActivity tab = openTab("custom_modebutton", WifiCustomizeModeActivity.class).get();
        // First opening: the switch turns on from the lit device and sends slot 0 (no crash).
        assertFrame(sent(0x08, 1), 0x08, 0, 0, 0, 0, 0, 0, 230, 255, 3, 1, 255, 255, 255, 0);
        WheelView wheel = (WheelView) tab.findViewById(R.id.modeWheelView);
        // Slot 0 has no stored mode, so its wheel row reads Undefined.
        assertEquals("Undefined", AppHost.wheelText(wheel));
        // A drag of 120 items stops at item 99, the wheel's last slot.
        AppHost.drag(wheel, 120, 0);
        assertEquals(99, wheel.getCurrentItem());
        // Drains the frame for slot 99, so the next wait sees only slot 2's frame.
        sent(0x08, 1);
        AppHost.drag(wheel, -97, 0);
        // 99 - 97 = 2. Slot 2's frame carries 10,20,30, mode 4 and direction 1, then the count 2
        // and the red and blue colours as r,g,b, each white dropped, ending in 0.
        assertFrame(sent(0x08, 1), 0x08, 0, 10, 20, 30, 4, 1, 230, 255, 3, 2, 255, 0, 0, 0, 0, 255, 0);
        assertEquals("Waves", AppHost.wheelText(wheel));
        View bar = ((ViewGroup) wheel.getChildAt(3)).getChildAt(2); // the middle row's colour bar
        // The bar shows blue, the second stored colour of slot 2.
        assertEquals(Color.BLUE, ((ColorDrawable) bar.getBackground()).getColor());
        ((Slider) tab.findViewById(R.id.brightness_slider)).setValue(100, false);
        // Brightness 100 replaces 255, and the speed stays at 230.
        assertFrame(sent(0x08, 1), 0x08, 0, 10, 20, 30, 4, 1, 230, 100, 3);
        Thread.sleep(250); // both sliders share one 200 ms send throttle
        ((Slider) tab.findViewById(R.id.speed_Slider)).setValue(252, false);
        // The speed slider's 252 goes out as 255, and the brightness 100 set before is kept.
        assertFrame(sent(0x08, 1), 0x08, 0, 10, 20, 30, 4, 1, 255, 100, 3);
        ((SwitchCompat) tab.findViewById(R.id.customize_switchCompat)).performClick();
        assertFrame(sent(0x08, 1), 0x08, 0, 10, 20, 30, 4, 1, 255, 100, 2);
        assertFalse(device().isLighted());
        // Tapping the middle row offers the reset; it empties the slot.
        AppHost.touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0, 0, 0);
        // A tap at the wheel's centre opens a confirm dialog whose message is the reset string.
        assertEquals(tab.getString(R.string.数据复位), AppHost.text(AppHost.dialog(), android.R.id.message));
        AppHost.yes();
        // Reading the database shows that the stored slot itself was emptied, not just its row on
        // the wheel.
        assertEquals("Undefined", new CustomizeModeDB(app).getAll().get(2).getEffect());
        assertEquals("Undefined", AppHost.wheelText(wheel));
    }

    @Test
    public void editedCustomModeIsStoredShownAndSent() throws Exception {
        // Kept as a controller so the tab can be paused, stopped and later recreated while the
        // editor covers it.
        ActivityController<WifiCustomizeModeActivity> tabController = openTab("custom_modebutton", WifiCustomizeModeActivity.class);
        WifiCustomizeModeActivity tab = tabController.get();
        WheelView wheel = (WheelView) tab.findViewById(R.id.modeWheelView);
        AppHost.drag(wheel, 5, 0);
        // Waits for two 0x08 frames after the drag to slot 5 and drops them, so the final check
        // starts from an empty log.
        sent(0x08, 2);
        tab.findViewById(R.id.edit_imageview).performClick();
        // The edit icon starts the editor for a result, and the same intent is used later to hand
        // the result back.
        Intent edit = shadowOf(tab).getNextStartedActivityForResult().intent;
        tabController.pause().stop();
        WifiModeEditActivity editor = Robolectric.buildActivity(WifiModeEditActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.name_editText)).setText("Sunset");
        editor.findViewById(R.id.circle_view).performClick();
        // The colour picked here, 10,20,30, becomes the stored r,g,b of slot 5.
        AppHost.pick(editor, WifiChooseColorActivity.class, 1, 10, 20, 30, 0);
        AppHost.choose(editor, R.id.mode_imageview, 4);
        AppHost.choose(editor, R.id.direction_imageview, 2);
        RecyclerView effects = (RecyclerView) editor.findViewById(R.id.effect_recyclerView);
        AppHost.touch(effects, 5, effects.getHeight() / 2f, 0, 0, 0); // the one (white) colour of an empty slot
        // Replaces the empty slot's white colour with red.
        AppHost.pick(editor, WifiChooseColorActivity.class, 2, 255, 0, 0, 0);
        editor.findViewById(R.id.add_imageview).performClick();
        // The add icon appends a second colour, which is picked as blue.
        AppHost.pick(editor, WifiChooseColorActivity.class, 2, 0, 0, 255, 0);
        editor.findViewById(R.id.save_imageview).performClick();
        assertTrue(editor.isFinishing());
        CustomizeMode stored = new CustomizeModeDB(app).getAll().get(5);
        // The effect string keeps the two picked colours in order, each as r,g,b,w followed by
        // '&'.
        assertEquals("Sunset 10,20,30 4 2 255,0,0,0&0,0,255,0&", stored.getName() + " " + stored.getRed() + ","
                + stored.getGreen() + "," + stored.getBlue() + " " + stored.getMode() + " " + stored.getDirection()
                + " " + stored.getEffect());

        // The screen turned meanwhile: the tab is recreated (its switch comes back on) on slot 5.
        tab = tabController.recreate().pause().get();
        // The result is delivered while the tab is paused and then the tab is resumed, the order
        // Android uses when an activity returns to the front.
        shadowOf(tab).receiveResult(edit, Activity.RESULT_OK, null);
        tabController.resume();
        wheel = (WheelView) tab.findViewById(R.id.modeWheelView);
        // The editor's mode 4 and direction 2 now appear in the frame. State 3 shows that the
        // recreated switch came back lit.
        assertFrame(sent(0x08, 1), 0x08, 0, 10, 20, 30, 4, 2, 230, 255, 3, 2, 255, 0, 0, 0, 0, 255, 0);
        assertEquals(5, wheel.getCurrentItem());
        assertEquals("Sunset", AppHost.wheelText(wheel));
    }

    @Test
    public void customModeFramesForRgbAndRgbwControllers() throws Exception {
        // Slot 1 gets white 4, mode 5 and direction 3, so the RGB and RGBW frames can be told
        // apart by whether the 4 and each colour's white appear.
        AppHost.storeMode(1, "Duo", 1, 2, 3, 4, 5, 3, "10,20,30,40&50,60,70,80&");
        WifiCustomizeModeActivity tab = openTab("custom_modebutton", WifiCustomizeModeActivity.class).get();
        // RGB (0x08): background r,g,b, mode, direction, speed, brightness, state, count, r,g,b per colour;
        // an "Undefined" slot goes as one white colour.
        assertFrame(sent(0x08, 1), 0x08, 0, 0, 0, 0, 0, 0, 230, 255, 3, 1, 255, 255, 255, 0);
        WheelView wheel = (WheelView) tab.findViewById(R.id.modeWheelView);
        AppHost.drag(wheel, 1, 0);
        // One drag selects slot 1. The RGB frame drops white 4 and each colour's white, keeping
        // 10,20,30 and 50,60,70.
        assertFrame(sent(0x08, 1), 0x08, 0, 1, 2, 3, 5, 3, 230, 255, 3, 2, 10, 20, 30, 50, 60, 70, 0);
        // RGBW ICs (UCS2904 = 5, P9412 = 6, as the settings screen sets them): 0x33 with white everywhere.
        device().setDevice_mode(5);
        ((SwitchCompat) tab.findViewById(R.id.customize_switchCompat)).performClick();
        // In the 0x33 frame the background white 4 follows 1,2,3, and each colour keeps its white
        // (40, 80). The state is 2 because the click switched it off.
        assertFrame(sent(0x33, 1), 0x33, 0, 1, 2, 3, 4, 5, 3, 230, 255, 2, 2, 10, 20, 30, 40, 50, 60, 70, 80, 0);
        AppHost.drag(wheel, -1, 0); // switched off: the wheel only selects slot 0 (the state stays off)
        device().setDevice_mode(6);
        ((Slider) tab.findViewById(R.id.brightness_slider)).setValue(100, false);
        // Slot 0 under mode 6 also goes out as 0x33. Its Undefined effect becomes one colour with
        // 255 in all four channels.
        assertFrame(sent(0x33, 1), 0x33, 0, 0, 0, 0, 0, 0, 0, 230, 100, 2, 1, 255, 255, 255, 255, 0);
        // No 0x08 frame was recorded since the last clear, so the mode-6 brightness change sent
        // only the RGBW form.
        assertTrue(controller.commands(0x08).isEmpty());
    }

    /** With the controller unlit the switches open off, and the sliders send it unlit. */
    @Test
    public void slidersOfAnUnlitControllerKeepItOff() throws Exception {
        WifiMainTabActivity host = openHost();
        // Cleared before either tab is built, so both switches open off.
        device().setLighted(false);
        WifiSelectModeActivity preset = AppHost.tab(host, "select_mode_radiobutton", WifiSelectModeActivity.class).get();
        ((Slider) preset.findViewById(R.id.brightness_slider)).setValue(100, false);
        // The brightness frame carries state 2, which leaves the controller unlit.
        assertFrame(sent(0x07, 2), 0x07, 0, 0, 0, 235, 100, 2);
        WifiCustomizeModeActivity custom = AppHost.tab(host, "custom_modebutton", WifiCustomizeModeActivity.class).get();
        ((Slider) custom.findViewById(R.id.brightness_slider)).setValue(100, false);
        assertFrame(sent(0x08, 1), 0x08, 0, 0, 0, 0, 0, 0, 230, 100, 2);
        assertFalse(device().isLighted());
    }

    // ------------------------------------------------------------------ helpers

    /** Device list -> connected controller -> row tap -> tab host; builds the tab's screen inside it. */
    private <T extends Activity> ActivityController<T> openTab(String tag, Class<T> cls) throws Exception {
        // Each test calls this or openHost once, since both start a fresh controller into the
        // shared field.
        return AppHost.tab(openHost(), tag, cls);
    }

    private WifiMainTabActivity openHost() throws Exception {
        controller = AppHost.startController();
        WifiDeviceActivity list = AppHost.deviceList().get();
        WifiMainTabActivity host = Robolectric.buildActivity(WifiMainTabActivity.class, AppHost.openController(list)).setup().get();
        // Drops the frames from connecting and opening the host, so the first sent call sees only
        // what the tab sends.
        controller.clearCommands();
        return host;
    }

    private DeviceSocket device() {
        // The device object that the app treats as current, whose lit flag and mode the tests read
        // and set.
        return app.getCurrentDevice();
    }

    /** Waits for `copies` frames with this head, returns the first and forgets all recorded frames. */
    private byte[] sent(int head, int copies) throws Exception {
        // Fails after 3000 ms if fewer than the requested number of frames with this head have
        // arrived.
        AppHost.waitUntil("frame " + head, 3000, () -> controller.commands(head).size() >= copies);
        List<byte[]> frames = controller.commands(head);
        // Clears frames of every head, not just this one, so frames of other heads from the same
        // action are dropped too.
        controller.clearCommands();
        return frames.get(0);
    }
}
