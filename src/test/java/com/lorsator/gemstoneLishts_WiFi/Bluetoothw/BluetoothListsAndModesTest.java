package com.lorsator.gemstoneLishts_WiFi.Bluetoothw;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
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

import com.lorsator.gemstoneLishts_WiFi.AppHost;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.ChooseColorActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.ColorEditActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.ColorListActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.CustomizeModeActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.MainTabActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.ModeEditActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.SelectModeActivity;
import com.lorsator.gemstoneLishts_WiFi.MainApplication;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.bean.ConfigModel;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.db.ColorListModeDB;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;
import com.lorsator.gemstoneLishts_WiFi.db.CustomizeModeDB;
import com.lorsator.gemstoneLishts_WiFi.widget.WheelView;
import com.rey.material.widget.Slider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.BleController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bluetooth tabs 2-4 (colour lists, preset modes, custom modes and their editor) against the BLE stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class BluetoothListsAndModesTest {
    private static final String MAC = "C8:FD:19:00:00:01";
    private BleController lamp;
    private MainApplication app;

    @Before
    public void setUp() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (lamp != null) lamp.remove();
    }

    @Test
    public void colourListIsEditedSavedSwitchedAndDeleted() throws Exception {
        storeList("Old", "1,2,3,4&");
        ColorListActivity cl = openTab(5, 4, "dynamic_color_radiobutton", ColorListActivity.class).get(); // RGBW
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
        assertFrame(lamp.writes(0x30).get(2), 0x30, 200, 0, 0, 50);
        cc.findViewById(R.id.ok_imageview).performClick();
        shadowOf(ce).receiveResult(pick.intent, shadowOf(cc).getResultCode(), shadowOf(cc).getResultIntent());
        assertEquals(Color.rgb(200, 0, 0), swatch(row(cells, 0))); // red, not grey from the white

        // Copy cells 1 and 2, paste: the pattern repeats over the list.
        menu(ce, 1); // Copy
        row(cells, 0).findViewById(R.id.color_checkBox).performClick();
        row(cells, 1).findViewById(R.id.color_checkBox).performClick();
        menu(ce, 0); // Paste
        saveAs(cl, add, ce, "Porch");
        List<ColorListMode> stored = new ColorListModeDB(app).getAll();
        assertEquals("Porch", stored.get(1).getName());
        assertEquals("200,0,0,50,255&0,0,0,0,255&200,0,0,50,255&0,0,0,0,255&", stored.get(1).getColors());
        File files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "GemstoneLights_Data/PixelsMode");
        assertTrue(new String(Files.readAllBytes(new File(files, "Porch").toPath()), "US-ASCII").startsWith("50 6F 72 63 68 20"));

        // Switching the list on sends it in 16-value chunks; off sends 0x0F.
        lamp.clearWrites();
        row(rows, 1).findViewById(R.id.switchCompat).performClick();
        assertFrame(sent(0x31, 1).get(0), 0x31, 0, 200, 0, 0, 50, 0, 0, 0, 0, 200, 0, 0, 50, 0, 0, 0, 0);
        AppHost.waitUntil("the progress dialog closes", 2000, () -> !ShadowDialog.getLatestDialog().isShowing());
        row(rows, 1).findViewById(R.id.switchCompat).performClick();
        assertFrame(sent(0x0F, 1).get(0), 0x0F, 0);

        // Long-press a row: the editor opens it and saving replaces it.
        row(rows, 1).findViewById(R.id.color_container_rel).performLongClick();
        ShadowActivity.IntentForResult edit = shadowOf(cl).getNextStartedActivityForResult();
        ce = Robolectric.buildActivity(ColorEditActivity.class, edit.intent).setup().get();
        saveAs(cl, edit, ce, "Deck");
        assertEquals("Deck", new ColorListModeDB(app).getAll().get(1).getName());
        assertTrue(new File(files, "Deck").exists());

        // Swipe a row open and delete it; the other row still swipes, then "Delete all".
        swipeOpen(rows, 0);
        row(rows, 0).findViewById(R.id.btnDelete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Deck", new ColorListModeDB(app).getAll().get(0).getName());
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.switchCompat).getVisibility());
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.select_checkbox).getVisibility());
        swipeOpen(rows, 0);
        cl.findViewById(R.id.delete_all_textview).performClick();
        confirm(latestDialog());
        assertTrue(new ColorListModeDB(app).getAll().isEmpty());
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    @Test
    public void colourListChunksFollowTheIcModel() throws Exception {
        // 5 pixels; a fifth field (brightness) scales its pixel and the later ones without one.
        storeList("Five", "10,20,30,40&50,60,70,80,128&90,100,110,120&130,140,150,160,255&170,180,190,200&");
        ColorListActivity cl = openTab(4, 5, "dynamic_color_radiobutton", ColorListActivity.class).get();
        RecyclerView rows = cl.findViewById(R.id.color_recyclerView);
        View on = row(rows, 0).findViewById(R.id.switchCompat);
        on.performClick();
        List<byte[]> rgb = sent(0x0E, 2); // RGB: white dropped, triples packed, tail 0
        assertFrame(rgb.get(0), 0x0E, 0, 10, 20, 30, 25, 30, 35, 45, 50, 55, 130, 140, 150, 170, 180, 190, 0);
        assertFrame(rgb.get(1), 0x0E, 1, 0, 0, 0, 0, 0);
        on.performClick();
        sent(0x0F, 1);

        setIcModel(5); // RGBW: all four values
        on.performClick();
        List<byte[]> rgbw = sent(0x31, 2);
        assertFrame(rgbw.get(0), 0x31, 0, 10, 20, 30, 40, 25, 30, 35, 40, 45, 50, 55, 60, 130, 140, 150, 160);
        assertFrame(rgbw.get(1), 0x31, 1, 170, 180, 190, 200, 0);

        // Without a link nothing is sent: a toast, and the row stays off.
        lamp.drop();
        ShadowLooper.idleMainLooper();
        row(rows, 0).findViewById(R.id.switchCompat).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.bluetooth_not_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwitchCompat) row(rows, 0).findViewById(R.id.switchCompat)).isChecked());
        assertTrue(lamp.writes().isEmpty());
    }

    @Test
    public void presetModesSendWheelsSlidersAndSwitch() throws Exception {
        SelectModeActivity sm = openTab(4, 10, "select_mode_radiobutton", SelectModeActivity.class).get();
        // The app starts lit: the switch turns on at once and sends the starting values.
        assertFrame(sent(0x07, 1).get(0), 0x07, 0, 0, 0, 235, 255, 3);
        drag((WheelView) sm.findViewById(R.id.modelWheelView), 2);
        assertFrame(sent(0x07, 1).get(0), 0x07, 2, 0, 0, 235, 255, 3);
        drag((WheelView) sm.findViewById(R.id.effectWheelView), 3);
        assertFrame(sent(0x07, 1).get(0), 0x07, 2, 3, 0, 235, 255, 3);
        drag((WheelView) sm.findViewById(R.id.directionWheelView), 4);
        assertFrame(sent(0x07, 1).get(0), 0x07, 2, 3, 4, 235, 255, 3);
        ((Slider) sm.findViewById(R.id.speed_Slider)).setValue(100, false);
        assertFrame(sent(0x07, 1).get(0), 0x07, 2, 3, 4, 100, 255, 3);
        sm.findViewById(R.id.systom_switchCompat).performClick();
        assertFrame(sent(0x07, 1).get(0), 0x07, 2, 3, 4, 100, 255, 2);
        assertFalse(app.isLight());
        // Switched off: a wheel is kept but not sent; the sliders still send (ends snap).
        drag((WheelView) sm.findViewById(R.id.modelWheelView), 1);
        ((Slider) sm.findViewById(R.id.brightness_slider)).setValue(3, false);
        assertFrame(sent(0x07, 1).get(0), 0x07, 3, 3, 4, 100, 0, 2);
    }

    @Test
    public void customModesSendSlotsSlidersSwitchAndReset() throws Exception {
        storeMode(2, "Waves", 10, 20, 30, 0, 4, 1, "255,0,0,0&0,0,255,0&");
        // The app starts lit: the first opening turns the switch on and sends slot 1 (no crash).
        CustomizeModeActivity cm = openTab(4, 10, "custom_modebutton", CustomizeModeActivity.class).get();
        assertFrame(sent(0x08, 3).get(0), 0x08, 0, 0, 0, 0, 0, 0, 230, 255, 3, 1, 255, 255, 255, 0);
        WheelView wheel = cm.findViewById(R.id.modeWheelView);
        drag(wheel, 2);
        assertFrame(sent(0x08, 3).get(0), 0x08, 0, 10, 20, 30, 4, 1, 230, 255, 3, 2, 255, 0, 0, 0, 0, 255, 0);
        assertEquals("Waves", rowTexts(wheel));
        ((Slider) cm.findViewById(R.id.brightness_slider)).setValue(100, false);
        assertFrame(sent(0x08, 3).get(0), 0x08, 0, 10, 20, 30, 4, 1, 230, 100, 3);
        Thread.sleep(250); // both sliders share one 200 ms send throttle
        ((Slider) cm.findViewById(R.id.speed_Slider)).setValue(252, false);
        assertFrame(sent(0x08, 3).get(0), 0x08, 0, 10, 20, 30, 4, 1, 255, 100, 3);
        cm.findViewById(R.id.customize_switchCompat).performClick();
        assertFrame(sent(0x08, 3).get(0), 0x08, 0, 10, 20, 30, 4, 1, 255, 100, 2);
        assertFalse(app.isLight());
        // Tapping the middle row offers to reset the slot.
        touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0, 0);
        AlertDialog reset = latestDialog();
        assertEquals(cm.getString(R.string.restore_save_data), ((TextView) reset.findViewById(android.R.id.message)).getText());
        confirm(reset);
        assertEquals("Undefined", new CustomizeModeDB(app).getAll().get(2).getEffect());
        assertEquals("Undefined", rowTexts(wheel));
    }

    @Test
    public void customModeChunksForRgbAndRgbwControllers() throws Exception {
        StringBuilder effect = new StringBuilder(); // the editor's most: ten colours k, 100+k, 200+k, white 50+k
        for (int k = 1; k <= 10; k++) effect.append(k + "," + (100 + k) + "," + (200 + k) + "," + (50 + k) + "&");
        storeMode(1, "Ten", 1, 2, 3, 4, 5, 3, effect.toString());
        CustomizeModeActivity cm = openTab(4, 10, "custom_modebutton", CustomizeModeActivity.class).get();
        WheelView wheel = cm.findViewById(R.id.modeWheelView);
        sent(0x08, 3);
        drag(wheel, 1);
        // RGB, 39 bytes in 3 frames: background r,g,b, mode, direction, speed, brightness, state, count, r,g,b per colour.
        List<byte[]> rgb = sent(0x08, 3);
        assertFrame(rgb.get(0), 0x08, 0, 1, 2, 3, 5, 3, 230, 255, 3, 10, 1, 101, 201, 2, 102, 202, 3);
        assertFrame(rgb.get(2), 0x08, 2, 208, 9, 109, 209, 10, 110, 210, 0);
        // RGBW (IC 5 or 6), 50 bytes in 4 frames 0x33: the background white, and all four values per colour.
        setIcModel(6);
        cm.findViewById(R.id.customize_switchCompat).performClick(); // off: state 2
        List<byte[]> rgbw = sent(0x33, 4);
        assertFrame(rgbw.get(0), 0x33, 0, 1, 2, 3, 4, 5, 3, 230, 255, 2, 10, 1, 101, 201, 51, 2, 102);
        assertFrame(rgbw.get(3), 0x33, 3, 210, 60, 0);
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
        drag(wheel, 5);
        sent(0x08, 3);
        cm.findViewById(R.id.edit_imageview).performClick();
        Intent edit = shadowOf(cm).getNextStartedActivityForResult().intent;
        tab.pause().stop();
        ModeEditActivity editor = Robolectric.buildActivity(ModeEditActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.name_editText)).setText("Sunset");
        editor.findViewById(R.id.circle_view).performClick();
        pick(editor, 1, 10, 20, 30, 0);
        choose(editor, R.id.mode_imageview, 4);
        choose(editor, R.id.direction_imageview, 2);
        RecyclerView effects = editor.findViewById(R.id.effect_recyclerView);
        touch(effects, 5, effects.getHeight() / 2f, 0, 0); // the one (white) colour of an empty slot
        pick(editor, 2, 255, 0, 0, 0);
        editor.findViewById(R.id.add_imageview).performClick();
        pick(editor, 2, 0, 0, 255, 0);
        editor.findViewById(R.id.save_imageview).performClick();
        assertTrue(editor.isFinishing());
        CustomizeMode stored = new CustomizeModeDB(app).getAll().get(5);
        assertEquals("Sunset 10,20,30 4 2 255,0,0,0&0,0,255,0&", stored.getName() + " " + stored.getRed() + ","
                + stored.getGreen() + "," + stored.getBlue() + " " + stored.getMode() + " " + stored.getDirection()
                + " " + stored.getEffect());

        tab.restart().start();
        shadowOf(cm).receiveResult(edit, Activity.RESULT_OK, null);
        tab.resume();
        assertFrame(sent(0x08, 3).get(0), 0x08, 0, 10, 20, 30, 4, 2, 230, 255, 3, 2, 255, 0, 0, 0, 0, 255, 0);
        assertEquals(5, wheel.getCurrentItem());
        assertEquals("Sunset", rowTexts(wheel));
    }

    // ---- helpers ----

    /** Bluetooth mode connected to a lamp with this IC model and pixel count; the tab's screen built inside it. */
    private <T extends Activity> ActivityController<T> openTab(int icModel, int pixels, String tag, Class<T> cls) throws Exception {
        lamp = new BleController(MAC, "Gemstone-Porch").setIcModel(icModel).setPixels(pixels).install();
        app.getSharedPreferences("connectAdress", 0).edit().putString("adress", MAC).commit();
        MainTabActivity host = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        assertNotNull(lamp.waitFor(0x13, 3000));
        AppHost.waitUntil("the 0x80 answer", 2000, () -> new ConfigModelDB(app).getConfigModel().getPixel() == pixels);
        Intent content = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        ActivityController<T> child = Robolectric.buildActivity(cls, content);
        shadowOf(child.get()).setParent(host);
        lamp.clearWrites();
        child.setup();
        ShadowLooper.idleMainLooper();
        return child;
    }

    private void setIcModel(int model) {
        ConfigModelDB db = new ConfigModelDB(app);
        ConfigModel config = db.getConfigModel();
        config.setModel(model);
        db.update(config);
    }

    private static void storeList(String name, String colors) {
        ColorListMode mode = new ColorListMode();
        ColorListModeDB db = new ColorListModeDB(RuntimeEnvironment.getApplication());
        mode.setId(db.getMaxId() + 1);
        mode.setName(name);
        mode.setColors(colors);
        db.insert(mode);
    }

    private static void storeMode(int slot, String name, int r, int g, int b, int w, int mode, int dir, String effect) {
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

    /** Waits for count frames with this head and returns them; forgets all writes, then waits out the 80 ms gap. */
    private List<byte[]> sent(int head, int count) throws Exception {
        assertNotNull("frame " + head, lamp.waitFor(head, count, 3000));
        List<byte[]> frames = lamp.writes(head);
        lamp.clearWrites();
        pause();
        return frames;
    }

    private static void pause() throws InterruptedException {
        Thread.sleep(100);
    }

    private static void assertFrame(byte[] frame, int... expected) {
        byte[] want = new byte[expected.length];
        for (int i = 0; i < want.length; i++) want[i] = (byte) expected[i];
        assertArrayEquals(Arrays.toString(frame), want, Arrays.copyOf(frame, want.length));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The colour editor's back icon, the name asked for, confirmed; its result goes to the list. */
    private static void saveAs(Activity cl, ShadowActivity.IntentForResult started, Activity ce, String name) {
        ce.findViewById(R.id.back_imageview).performClick();
        AlertDialog save = latestDialog();
        ((EditText) ((ViewGroup) save.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        confirm(save);
        shadowOf(cl).receiveResult(started.intent, shadowOf(ce).getResultCode(), shadowOf(ce).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the colour editor's menu (Select/Copy/Undo/Cancel, or Paste/Cancel while copying). */
    private static void menu(Activity ce, int item) {
        ce.findViewById(R.id.save_imageView).performClick();
        ListView items = latestDialog().getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        ShadowLooper.idleMainLooper();
    }

    private static View row(RecyclerView rv, int position) {
        ShadowLooper.idleMainLooper();
        return rv.getLayoutManager().findViewByPosition(position);
    }

    /** The fill colour of a cell's CircleView (its first circle drawn). */
    private static int swatch(View cell) {
        View circle = cell.findViewById(R.id.circle_view);
        Canvas canvas = new Canvas(Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888));
        circle.draw(canvas);
        return shadowOf(canvas).getDrawnCircle(0).paint.getColor();
    }

    /** Drags the row to the left so that its delete button shows. */
    private static void swipeOpen(RecyclerView rows, int position) {
        View row = row(rows, position);
        touch(rows, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, -150, 0);
        assertTrue("the row is swiped open", row.getScrollX() > 0);
    }

    /** The colour picker the editor opened (of this type) answers with r, g, b, w. */
    private static void pick(Activity editor, int type, int r, int g, int b, int w) {
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ChooseColorActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(type, pick.getIntExtra("type", -1));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("red", r).putExtra("green", g).putExtra("blue", b).putExtra("white", w));
    }

    /** Taps the view that opens the drop-down list and picks the row at this position. */
    private static void choose(Activity editor, int viewId, int position) {
        editor.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = popup.getContentView().findViewById(R.id.mode_listview);
        rows.performItemClick(null, position, position);
        assertFalse(popup.isShowing());
    }

    /** The texts of the wheel's middle row (below a spare row and two rows above the current item). */
    private static String rowTexts(WheelView wheel) {
        ViewGroup row = (ViewGroup) wheel.getChildAt(3);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof TextView) texts.append(((TextView) row.getChildAt(i)).getText());
        }
        return texts.toString();
    }

    /** A finger down at x,y, moved by dx,dy, lifted. */
    private static void touch(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0 || dy != 0) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Drags the wheel up by this many rows (5 visible), which moves its current item on by as many. */
    private static void drag(WheelView wheel, int rows) {
        float row = wheel.getHeight() / 5f;
        touch(wheel, wheel.getWidth() / 2f, row * 4.5f, 0, -rows * row);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the wheel settles
    }
}
