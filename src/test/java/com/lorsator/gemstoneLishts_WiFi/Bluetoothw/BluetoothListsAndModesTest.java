package com.lorsator.gemstoneLishts_WiFi.Bluetoothw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;

import com.lorsator.gemstoneLishts_WiFi.AppHost;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.ChooseColorActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.ColorEditActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.ColorListActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.CustomizeModeActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.MainTabActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.ModeEditActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.SelectModeActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter.ColorListAdapter;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.bean.ConfigModel;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.db.ColorListModeDB;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;
import com.lorsator.gemstoneLishts_WiFi.db.CustomizeModeDB;
import com.lorsator.gemstoneLishts_WiFi.widget.WheelView;
import com.rey.material.widget.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.BleController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.lorsator.gemstoneLishts_WiFi.AppHost.assertFrame;
import static com.lorsator.gemstoneLishts_WiFi.AppHost.row;
import static org.robolectric.Shadows.shadowOf;

/** Bluetooth tabs 2-4 (colour lists, preset modes, custom modes and their editor) against the BLE stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class BluetoothListsAndModesTest extends BluetoothBase {

    @Test
    public void colourListIsEditedSavedSwitchedAndDeleted() throws Exception {
        AppHost.storeList("Old", "1,2,3,4&");
        // IC model 5 sends RGBW frames (0x30, 0x31); model 4 in other tests sends RGB (0x0E).
        ActivityController<ColorListActivity> list = openTab(5, 4, "dynamic_color_radiobutton", ColorListActivity.class); // RGBW
        ColorListActivity cl = list.get();
        RecyclerView rows = cl.findViewById(R.id.color_recyclerView);
        cl.findViewById(R.id.add_imageview).performClick();
        ShadowActivity.IntentForResult add = shadowOf(cl).getNextStartedActivityForResult();
        ColorEditActivity ce = Robolectric.buildActivity(ColorEditActivity.class, add.intent).setup().get();
        RecyclerView cells = ce.findViewById(R.id.recyclerView);
        assertEquals(4, cells.getAdapter().getItemCount()); // one cell per pixel of the controller

        // Long-press cell 1: the colour picker (type 4) sends what it shows and returns it; the cell shows it.
        row(cells, 0).findViewById(R.id.circle_view).performLongClick();
        ShadowActivity.IntentForResult pick = shadowOf(ce).getNextStartedActivityForResult();
        assertEquals(4, pick.intent.getIntExtra("type", -1));
        pause();
        ChooseColorActivity cc = Robolectric.buildActivity(ChooseColorActivity.class, pick.intent).setup().get();
        pause();
        ((Slider) cc.findViewById(R.id.red_slider)).setValue(200, false);
        pause();
        ((Slider) cc.findViewById(R.id.white_slider)).setValue(50, false);
        // The third 0x30 frame, after both sliders moved, carries red 200 and white 50 together.
        assertFrame(lamp.writes(0x30).get(2), 0x30, 200, 0, 0, 50);
        cc.findViewById(R.id.ok_imageview).performClick();
        AppHost.returnResult(ce, cc);
        assertEquals(Color.rgb(200, 0, 0), swatch(row(cells, 0))); // red, not grey from the white

        // Copy cells 1 and 2, paste: the pattern repeats over the list.
        menu(ce, 1); // Copy
        row(cells, 0).findViewById(R.id.color_checkBox).performClick();
        row(cells, 1).findViewById(R.id.color_checkBox).performClick();
        menu(ce, 0); // Paste
        saveAs(cl, ce, "Porch");
        List<ColorListMode> stored = new ColorListModeDB(app).getAll();
        assertEquals("Porch", stored.get(1).getName());
        // The two copied cells repeat over all 4 pixels, and every stored entry gains a fifth
        // value, brightness 255.
        assertEquals("200,0,0,50,255&0,0,0,0,255&200,0,0,50,255&0,0,0,0,255&", stored.get(1).getColors());
        File files = AppHost.dataFile("PixelsMode");
        // The list is also written as a file named after it under PixelsMode.
        assertTrue(new String(Files.readAllBytes(new File(files, "Porch").toPath()), "US-ASCII").startsWith("50 6F 72 63 68 20"));

        // Switching the list on sends it in 16-value chunks; off sends 0x0F.
        lamp.clearWrites();
        row(rows, 1).findViewById(R.id.switchCompat).performClick();
        // 4 RGBW pixels give 16 values, so one chunk, index 0, holds the whole list; brightness
        // 255 leaves the values unscaled.
        assertFrame(sent(0x31, 1).get(0), 0x31, 0, 200, 0, 0, 50, 0, 0, 0, 0, 200, 0, 0, 50, 0, 0, 0, 0);
        // The second click waits for the send dialog to close.
        AppHost.waitUntil("the progress dialog closes", 2000, () -> !ShadowDialog.getLatestDialog().isShowing());
        row(rows, 1).findViewById(R.id.switchCompat).performClick();
        assertFrame(sent(0x0F, 1).get(0), 0x0F, 0);

        // Long-press a row: the editor opens it and saving replaces it. Both screens are turned while
        // a picker is open; the colour still goes to the pressed cell (2), the list to its row.
        row(rows, 1).findViewById(R.id.color_container_rel).performLongClick();
        ShadowActivity.IntentForResult edit = shadowOf(cl).getNextStartedActivityForResult();
        ActivityController<ColorEditActivity> editor = Robolectric.buildActivity(ColorEditActivity.class, edit.intent).setup();
        row(editor.get().findViewById(R.id.recyclerView), 1).findViewById(R.id.circle_view).performLongClick();
        Intent pick2 = AppHost.startedForResult(editor.get(), ChooseColorActivity.class);
        // The editor is recreated while the picker is open; the result must still reach the
        // long-pressed cell.
        editor.recreate();
        shadowOf(editor.get()).receiveResult(pick2, Activity.RESULT_OK, new Intent().putExtra("red", 7));
        // The list is recreated too, so the saved result goes to the new instance and its rows.
        cl = list.recreate().get();
        rows = cl.findViewById(R.id.color_recyclerView);
        saveAs(cl, editor.get(), "Deck");
        assertEquals("Deck", new ColorListModeDB(app).getAll().get(1).getName());
        // Cell 2 now holds red 7: "7,0,0,0,255", with the other cells unchanged.
        assertEquals("200,0,0,50,255&7,0,0,0,255&200,0,0,50,255&0,0,0,0,255&", new ColorListModeDB(app).getAll().get(1).getColors());
        assertFalse(((SwitchCompat) row(rows, 1).findViewById(R.id.switchCompat)).isChecked()); // off stays off on rebind
        assertTrue(new File(files, "Deck").exists());

        // Switched to select mode and back, the rows swipe again.
        ColorListAdapter adapter = (ColorListAdapter) rows.getAdapter();
        // Binds a row in select mode, then rebinds in normal mode; the assertions below check the
        // switch and checkbox come back.
        adapter.setColorListModeList(new ColorListModeDB(app).getAll(), true);
        row(rows, 0);
        adapter.setColorListModeList(new ColorListModeDB(app).getAll(), false);
        // Swipe a row open and delete it; the other row still swipes, then "Delete all".
        AppHost.swipeOpen(rows, 0);
        row(rows, 0).findViewById(R.id.btnDelete).performClick();
        // Lets the delete finish on the main looper before the database is read.
        ShadowLooper.idleMainLooper();
        // Row 0 was "Old"; deleting it leaves "Deck" first.
        assertEquals("Deck", new ColorListModeDB(app).getAll().get(0).getName());
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.switchCompat).getVisibility());
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.select_checkbox).getVisibility());
        AppHost.swipeOpen(rows, 0);
        cl.findViewById(R.id.delete_all_textview).performClick();
        AppHost.yes();
        assertTrue(new ColorListModeDB(app).getAll().isEmpty());
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    @Test
    public void colourListChunksFollowTheIcModel() throws Exception {
        // 5 pixels; a fifth field (brightness) scales its pixel and the later ones without one.
        AppHost.storeList("Five", "10,20,30,40&50,60,70,80,128&90,100,110,120&130,140,150,160,255&170,180,190,200&");
        ColorListActivity cl = openTab(4, 5, "dynamic_color_radiobutton", ColorListActivity.class).get();
        RecyclerView rows = cl.findViewById(R.id.color_recyclerView);
        View on = row(rows, 0).findViewById(R.id.switchCompat);
        on.performClick();
        List<byte[]> rgb = sent(0x0E, 2); // RGB: white dropped, triples packed, tail 0
        // Pixel 2's brightness 128 scales 50,60,70 to 25,30,35; pixel 3 has none and inherits 128
        // (90,100,110 to 45,50,55). Pixel 4 resets it to 255, so pixel 5 is unscaled.
        assertFrame(rgb.get(0), 0x0E, 0, 10, 20, 30, 25, 30, 35, 45, 50, 55, 130, 140, 150, 170, 180, 190, 0);
        assertFrame(rgb.get(1), 0x0E, 1, 0, 0, 0, 0, 0);
        on.performClick();
        sent(0x0F, 1);

        setIcModel(5); // RGBW: all four values
        on.performClick();
        List<byte[]> rgbw = sent(0x31, 2);
        // RGBW makes 20 values: 16 in chunk 0, the last 4 in chunk 1 with a closing 0. Whites
        // scale too: 80 to 40, 120 to 60.
        assertFrame(rgbw.get(0), 0x31, 0, 10, 20, 30, 40, 25, 30, 35, 40, 45, 50, 55, 60, 130, 140, 150, 160);
        assertFrame(rgbw.get(1), 0x31, 1, 170, 180, 190, 200, 0);

        // Without a link nothing is sent: a toast, and the row stays off.
        lamp.drop();
        // Lets the app see the dropped link before the switch is tapped.
        ShadowLooper.idleMainLooper();
        row(rows, 0).findViewById(R.id.switchCompat).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.bluetooth_not_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwitchCompat) row(rows, 0).findViewById(R.id.switchCompat)).isChecked());
        assertTrue(lamp.writes().isEmpty());
    }

    @Test
    public void emptyListSendsTheFallbackAndLeavingClosesTheDialog() throws Exception {
        // An empty colour string still sends one 0x31 frame.
        AppHost.storeList("None", "");
        ActivityController<ColorListActivity> tab = openTab(5, 4, "dynamic_color_radiobutton", ColorListActivity.class);
        row(tab.get().findViewById(R.id.color_recyclerView), 0).findViewById(R.id.switchCompat).performClick();
        Dialog sending = ShadowDialog.getLatestDialog();
        assertTrue(sending.isShowing());
        // Destroying the tab while sending must close its progress dialog.
        tab.pause().stop().destroy();
        assertFalse(sending.isShowing());
        assertFrame(sent(0x31, 1).get(0), 0x31, 0, 0, 0, 0, 255, 0);
    }

    @Test
    public void presetModesSendWheelsSlidersAndSwitch() throws Exception {
        SelectModeActivity sm = openTab(4, 10, "select_mode_radiobutton", SelectModeActivity.class).get();
        // The app starts lit: the switch turns on at once and sends the starting values.
        assertFrame(sent(0x07, 1).get(0), 0x07, 0, 0, 0, 235, 255, 3);
        AppHost.drag(sm.findViewById(R.id.modelWheelView), 2, 1000);
        assertFrame(sent(0x07, 1).get(0), 0x07, 2, 0, 0, 235, 255, 3);
        AppHost.drag(sm.findViewById(R.id.effectWheelView), 3, 1000);
        assertFrame(sent(0x07, 1).get(0), 0x07, 2, 3, 0, 235, 255, 3);
        AppHost.drag(sm.findViewById(R.id.directionWheelView), 4, 1000);
        assertFrame(sent(0x07, 1).get(0), 0x07, 2, 3, 4, 235, 255, 3);
        ((Slider) sm.findViewById(R.id.speed_Slider)).setValue(100, false);
        assertFrame(sent(0x07, 1).get(0), 0x07, 2, 3, 4, 100, 255, 3);
        sm.findViewById(R.id.systom_switchCompat).performClick();
        assertFrame(sent(0x07, 1).get(0), 0x07, 2, 3, 4, 100, 255, 2);
        assertFalse(app.isLight());
        // Switched off: a wheel is kept but not sent; the sliders still send (ends snap).
        AppHost.drag(sm.findViewById(R.id.modelWheelView), 1, 1000);
        ((Slider) sm.findViewById(R.id.brightness_slider)).setValue(3, false);
        // The wheel moved by one from model 2, so the kept model is 3. It goes out only with the
        // brightness frame, where 3 snaps to 0.
        assertFrame(sent(0x07, 1).get(0), 0x07, 3, 3, 4, 100, 0, 2);
    }

    @Test
    public void customModesSendSlotsSlidersSwitchAndReset() throws Exception {
        AppHost.storeMode(2, "Waves", 10, 20, 30, 0, 4, 1, "255,0,0,0&0,0,255,0&");
        // The app starts lit: the first opening turns the switch on and sends slot 1 (no crash).
        CustomizeModeActivity cm = openTab(4, 10, "custom_modebutton", CustomizeModeActivity.class).get();
        // Slot 1 is empty: zero background, speed 230, brightness 255, state 3, and one white
        // colour.
        assertFrame(sent(0x08, 3).get(0), 0x08, 0, 0, 0, 0, 0, 0, 230, 255, 3, 1, 255, 255, 255, 0);
        WheelView wheel = cm.findViewById(R.id.modeWheelView);
        AppHost.drag(wheel, 2, 1000);
        // Stored 10,20,30 background, mode 4, direction 1; then count 2 and the two colours, each
        // as r,g,b,0.
        assertFrame(sent(0x08, 3).get(0), 0x08, 0, 10, 20, 30, 4, 1, 230, 255, 3, 2, 255, 0, 0, 0, 0, 255, 0);
        assertEquals("Waves", AppHost.wheelText(wheel));
        ((Slider) cm.findViewById(R.id.brightness_slider)).setValue(100, false);
        // Brightness is the eighth value after the frame index.
        assertFrame(sent(0x08, 3).get(0), 0x08, 0, 10, 20, 30, 4, 1, 230, 100, 3);
        Thread.sleep(250); // both sliders share one 200 ms send throttle
        ((Slider) cm.findViewById(R.id.speed_Slider)).setValue(252, false);
        // 252 snaps to the slider's end, 255.
        assertFrame(sent(0x08, 3).get(0), 0x08, 0, 10, 20, 30, 4, 1, 255, 100, 3);
        cm.findViewById(R.id.customize_switchCompat).performClick();
        assertFrame(sent(0x08, 3).get(0), 0x08, 0, 10, 20, 30, 4, 1, 255, 100, 2);
        assertFalse(app.isLight());
        // Tapping the middle row offers to reset the slot.
        AppHost.touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0, 0, 0);
        assertEquals(cm.getString(R.string.restore_save_data), AppHost.text(AppHost.dialog(), android.R.id.message));
        AppHost.yes();
        // Index 2 is the "Waves" slot stored at 2; confirming resets its effect to "Undefined".
        assertEquals("Undefined", new CustomizeModeDB(app).getAll().get(2).getEffect());
        assertEquals("Undefined", AppHost.wheelText(wheel));
    }

    @Test
    public void customModeChunksForRgbAndRgbwControllers() throws Exception {
        StringBuilder effect = new StringBuilder(); // the editor's most: ten colours k, 100+k, 200+k, white 50+k
        for (int k = 1; k <= 10; k++) effect.append(k + "," + (100 + k) + "," + (200 + k) + "," + (50 + k) + "&");
        // The fourth number is the background white: RGB frames leave it out, RGBW frames carry
        // it.
        AppHost.storeMode(1, "Ten", 1, 2, 3, 4, 5, 3, effect.toString());
        CustomizeModeActivity cm = openTab(4, 10, "custom_modebutton", CustomizeModeActivity.class).get();
        WheelView wheel = cm.findViewById(R.id.modeWheelView);
        sent(0x08, 3);
        AppHost.drag(wheel, 1, 1000);
        // RGB, 39 bytes in 3 frames: background r,g,b, mode, direction, speed, brightness, state, count, r,g,b per colour.
        List<byte[]> rgb = sent(0x08, 3);
        assertFrame(rgb.get(0), 0x08, 0, 1, 2, 3, 5, 3, 230, 255, 3, 10, 1, 101, 201, 2, 102, 202, 3);
        // 9 header values, count and 10 triples make 39 bytes: 16 + 16 + 7, the last chunk closed
        // by 0.
        assertFrame(rgb.get(2), 0x08, 2, 208, 9, 109, 209, 10, 110, 210, 0);
        // RGBW (IC 5 or 6), 50 bytes in 4 frames 0x33: the background white, and all four values per colour.
        setIcModel(6);
        cm.findViewById(R.id.customize_switchCompat).performClick(); // off: state 2
        List<byte[]> rgbw = sent(0x33, 4);
        assertFrame(rgbw.get(0), 0x33, 0, 1, 2, 3, 4, 5, 3, 230, 255, 2, 10, 1, 101, 201, 51, 2, 102);
        // 10 header values, count and 10 quads make 50 bytes: 16 + 16 + 16 + 2, then the closing
        // 0.
        assertFrame(rgbw.get(3), 0x33, 3, 210, 60, 0);
        // An RGBW controller gets only 0x33; no 0x08 frame is sent.
        assertTrue(lamp.writes(0x08).isEmpty());
        // Without a link: a toast, nothing sent.
        lamp.drop();
        ShadowLooper.idleMainLooper();
        cm.findViewById(R.id.customize_switchCompat).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.bluetooth_not_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(lamp.writes().isEmpty());
    }

    @Test
    public void editedCustomModeIsStoredShownAndSent() throws Exception {
        ActivityController<CustomizeModeActivity> tab = openTab(4, 10, "custom_modebutton", CustomizeModeActivity.class);
        CustomizeModeActivity cm = tab.get();
        WheelView wheel = cm.findViewById(R.id.modeWheelView);
        sent(0x08, 3);
        AppHost.drag(wheel, 5, 1000);
        sent(0x08, 3);
        cm.findViewById(R.id.edit_imageview).performClick();
        Intent edit = shadowOf(cm).getNextStartedActivityForResult().intent;
        // The tab stops while the editor is in front, as when the editor's screen covers it.
        tab.pause().stop();
        ModeEditActivity editor = Robolectric.buildActivity(ModeEditActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.name_editText)).setText("Sunset");
        editor.findViewById(R.id.circle_view).performClick();
        AppHost.pick(editor, ChooseColorActivity.class, 1, 10, 20, 30, 0);
        AppHost.choose(editor, R.id.mode_imageview, 4);
        AppHost.choose(editor, R.id.direction_imageview, 2);
        RecyclerView effects = editor.findViewById(R.id.effect_recyclerView);
        AppHost.touch(effects, 5, effects.getHeight() / 2f, 0, 0, 0); // the one (white) colour of an empty slot
        AppHost.pick(editor, ChooseColorActivity.class, 2, 255, 0, 0, 0);
        editor.findViewById(R.id.add_imageview).performClick();
        AppHost.pick(editor, ChooseColorActivity.class, 2, 0, 0, 255, 0);
        editor.findViewById(R.id.save_imageview).performClick();
        assertTrue(editor.isFinishing());
        CustomizeMode stored = new CustomizeModeDB(app).getAll().get(5);
        // Index 5 is the slot the wheel was moved to before editing.
        assertEquals("Sunset 10,20,30 4 2 255,0,0,0&0,0,255,0&", stored.getName() + " " + stored.getRed() + ","
                + stored.getGreen() + "," + stored.getBlue() + " " + stored.getMode() + " " + stored.getDirection()
                + " " + stored.getEffect());

        tab.restart().start();
        shadowOf(cm).receiveResult(edit, Activity.RESULT_OK, null);
        // The result arrives before resume; resuming then sends the edited slot with its two
        // colours.
        tab.resume();
        assertFrame(sent(0x08, 3).get(0), 0x08, 0, 10, 20, 30, 4, 2, 230, 255, 3, 2, 255, 0, 0, 0, 0, 255, 0);
        assertEquals(5, wheel.getCurrentItem());
        assertEquals("Sunset", AppHost.wheelText(wheel));
        tab.recreate(); // turned with the light on: the restored switch comes before the slots are loaded
    }

    // ---- helpers ----

    /** Bluetooth mode connected to a lamp with this IC model and pixel count; the tab's screen built inside it. */
    private <T extends Activity> ActivityController<T> openTab(int icModel, int pixels, String tag, Class<T> cls) throws Exception {
        // Installed here, so BluetoothBase removes it after the test.
        lamp = new BleController(MAC, "Gemstone-Porch").setIcModel(icModel).setPixels(pixels).install();
        MainTabActivity host = connect();
        awaitConfig();
        // Drops the connect and config traffic so each test sees only its own frames.
        lamp.clearWrites();
        pause();
        ActivityController<T> child = AppHost.tab(host, tag, cls);
        // Lets the tab finish its start-up sends before the test waits for them.
        ShadowLooper.idleMainLooper();
        return child;
    }

    private void setIcModel(int model) {
        // Later sends read the IC model from the stored config; 5 and 6 give RGBW frames.
        ConfigModelDB db = new ConfigModelDB(app);
        ConfigModel config = db.getConfigModel();
        config.setModel(model);
        db.update(config);
    }

    /** Waits for count frames with this head and returns them; forgets all writes, then waits out the 80 ms gap. */
    private List<byte[]> sent(int head, int count) throws Exception {
        assertNotNull("frame " + head, lamp.waitFor(head, count, 3000));
        List<byte[]> frames = lamp.writes(head);
        // Clearing means the next call sees only frames sent after this one.
        lamp.clearWrites();
        pause();
        return frames;
    }

    /** The colour editor's back icon, the name asked for, confirmed; its result goes to the list. */
    private static void saveAs(Activity cl, Activity ce, String name) {
        ce.findViewById(R.id.back_imageview).performClick();
        AppHost.field(AppHost.dialog()).setText(name);
        AppHost.yes();
        AppHost.returnResult(cl, ce);
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the colour editor's menu (Select/Copy/Undo/Cancel, or Paste/Cancel while copying). */
    private static void menu(Activity ce, int item) {
        ce.findViewById(R.id.save_imageView).performClick();
        AppHost.chooseItem(item);
    }

    /** The fill colour of a cell's CircleView (its first circle drawn). */
    private static int swatch(View cell) {
        View circle = cell.findViewById(R.id.circle_view);
        // The bitmap takes the view's laid-out size; Bitmap.createBitmap rejects a zero width or
        // height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888));
        circle.draw(canvas);
        return shadowOf(canvas).getDrawnCircle(0).paint.getColor();
    }
}
