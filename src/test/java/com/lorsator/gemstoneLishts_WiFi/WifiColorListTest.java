/*
 * Robolectric tests for the colour-list tab and the per-pixel editor it opens, played against a
 * WifiController. Each test calls connect() to start the controller with a pixel count and IC mode
 * and wait until the device list reports it. openTab() then builds the tab the way
 * WifiMainTabActivity declares it. Lists are stored through AppHost or built in the editor and
 * checked in three places: the frames the controller records, ColorListModeDB and the PixelsMode
 * files. The editor is driven through long presses that open WifiChooseColorActivity, whose result
 * AppHost feeds back. tabController is kept so a test can recreate the tab.
 */
package com.lorsator.gemstoneLishts_WiFi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;

import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiChooseColorActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiColorEditActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiColorListActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiDeviceActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiMainTabActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiSetControllerActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.adapter.WifiColorListAdapter;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.db.ColorListModeDB;
import com.rey.material.widget.Slider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.WifiController;

import static com.lorsator.gemstoneLishts_WiFi.AppHost.assertFrame;
import static com.lorsator.gemstoneLishts_WiFi.AppHost.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Wi-Fi colour lists ("dynamic colour" tab of WifiMainTabActivity) and the per-pixel editor,
 * played against the controller stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiColorListTest {

    private WifiController controller;
    /**
     * Both ColorListModeDB and the current device are read through the application object.
     */
    private final MainApplication app = AppHost.app();
    private DeviceSocket device;
    /**
     * Produced by connect() and reused by openTab() to build the tab host.
     */
    private Intent tabHostIntent;
    /**
     * Held so a test can recreate the tab activity as a screen turn would.
     */
    private ActivityController<WifiColorListActivity> tabController;

    @After
    public void tearDown() {
        if (controller != null) controller.stop();
    }

    @Test
    public void switchingARowOnSendsItsPixelsAndOnlyThatRowStaysOn() throws Exception {
        connect(2, 4);
        AppHost.storeList("Warm", "255,0,0,0,255&0,0,255,0,255&");
        AppHost.storeList("Cool", "0,255,0,0,255&0,0,0,0,255&");
        RecyclerView rows = openTab().findViewById(R.id.color_recyclerView);
        // Rows follow the order in which the lists were stored.
        assertEquals("Cool", AppHost.text(row(rows, 1), R.id.name_textview));

        toggle(rows, 0);
        byte[] page = controller.waitFor(0x0E, 3000);
        // A page is 98 bytes: command, page index, then 96 payload bytes.
        assertEquals(98, page.length);
        // On mode 4 each colour goes as three bytes with white dropped, and brightness 255 leaves
        // the values unscaled.
        assertFrame(page, 0x0E, 0, 255, 0, 0, 0, 0, 255, 0);

        toggle(rows, 1);
        // Switching on row 1 sends its page and turns row 0 off.
        assertFrame(controller.waitFor(0x0E, 2, 3000), 0x0E, 0, 0, 255, 0, 0, 0, 0);
        assertFalse(switchOf(rows, 0).isChecked());
        assertTrue(switchOf(rows, 1).isChecked());

        toggle(rows, 1);
        byte[] off = controller.waitFor(0x0F, 3000);
        assertNotNull(off);
        // Switching the on row off sends 0x0F with 99 zero bytes after the command.
        assertArrayEquals(new byte[99], Arrays.copyOfRange(off, 1, 100));
        rows.getAdapter().notifyDataSetChanged(); // a rebind, as on resume: the row switched off stays off
        assertFalse(switchOf(rows, 1).isChecked());
    }

    @Test
    public void plusOpensAnEditorWhosePickedCopiedAndPastedPixelsAreSavedAsANewList() throws Exception {
        connect(5, 4);
        WifiColorListActivity tab = openTab();
        tab.findViewById(R.id.add_imageview).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(0, edit.requestCode);
        WifiColorEditActivity editor = Robolectric.buildActivity(WifiColorEditActivity.class, edit.intent).setup().get();
        RecyclerView pixels = editor.findViewById(R.id.recyclerView);
        ShadowLooper.idleMainLooper();
        assertEquals(5, pixels.getAdapter().getItemCount());

        // Pixel 3 checked, pixel 0 long-pressed: the picker opens on pixel 0 (black) and both take its colour.
        check(pixels, 3);
        // Long-pressing pixel 0 opens the picker on pixel 0's colour; the red slider then sets
        // 200.
        Intent picked = pick(editor, pixels, 0, R.id.red_slider, 200);
        // The picker's starting intent carries type 4 and the colour it opened with, in the order
        // red, green, blue, white, brightness.
        assertEquals(4, picked.getIntExtra("type", -1));
        assertEquals(Arrays.asList(0, 0, 0, 0, 255), extras(picked));

        // Copy, check pixels 0 and 1, paste: that pair tiles the strip.
        menu(editor, 0);
        check(pixels, 0);
        check(pixels, 1);
        // Paste repeats the copied pair over the whole strip, which overwrites the colour pixel 3
        // got from the pick.
        menu(editor, 1);

        Intent result = save(editor, "Tiles");
        // The tab receives the editor's result under request code 0, which creates a new row.
        shadowOf(tab).receiveResult(edit.intent, Activity.RESULT_OK, result);
        List<ColorListMode> lists = new ColorListModeDB(app).getAll();
        assertEquals(1, lists.size());
        assertEquals("Tiles", lists.get(0).getName());
        String c = "200,0,0,0,255&", black = "0,0,0,0,255&";
        // Five pixels from a two-pixel pattern give c, black, c, black, c.
        assertEquals(c + black + c + black + c, lists.get(0).getColors());
        // Saving also writes the list to PixelsMode under its name.
        assertTrue(pixFile("Tiles").isFile());
        assertEquals(1, ((RecyclerView) tab.findViewById(R.id.color_recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void longPressedRowIsEditedAndSavedBackToItsRowAndFile() throws Exception {
        connect(3, 4);
        AppHost.storeList("Stripe", "10,20,30,0,255&40,50,60,0,128&");
        WifiColorListActivity tab = openTab();
        RecyclerView rows = tab.findViewById(R.id.color_recyclerView);
        row(rows, 0).findViewById(R.id.color_container_rel).performLongClick();
        ShadowActivity.IntentForResult edit = shadowOf(tab).getNextStartedActivityForResult();
        // Long-pressing a row opens the editor under request code 1, the code for editing an
        // existing row.
        assertEquals(1, edit.requestCode);
        ActivityController<WifiColorEditActivity> editController = Robolectric.buildActivity(WifiColorEditActivity.class, edit.intent).setup();
        WifiColorEditActivity editor = editController.get();
        RecyclerView pixels = editor.findViewById(R.id.recyclerView);
        ShadowLooper.idleMainLooper();
        // The editor shows one pixel for each stored colour, here 2, not the connected pixel count
        // of 3.
        assertEquals(2, pixels.getAdapter().getItemCount());

        // The picker opened on pixel 1's stored colour, brightness 128 included, and green becomes
        // 255.
        assertEquals(Arrays.asList(40, 50, 60, 0, 128), extras(pick(editor, pixels, 1, R.id.green_slider, 255)));
        // The screen turns while the picker is open on pixel 0: both screens are recreated, and the
        // picked colour, the earlier edit and the edited row all survive it.
        Activity picker = picker(editor, pixels, 0, R.id.blue_slider, 99);
        // Both activities are rebuilt before the picker's result arrives, so the edit must survive
        // the recreation.
        tab = tabController.recreate().get();
        editor = editController.recreate().get();
        AppHost.returnResult(editor, picker);
        // A null name keeps the offered name, so the row "Stripe" is updated and not duplicated.
        shadowOf(tab).receiveResult(edit.intent, Activity.RESULT_OK, save(editor, null));

        List<ColorListMode> lists = new ColorListModeDB(app).getAll();
        assertEquals(1, lists.size());
        assertEquals("Stripe", lists.get(0).getName());
        assertEquals("10,20,99,0,255&40,255,60,0,128&", lists.get(0).getColors());
        // pixFile("") is the PixelsMode directory itself, which must hold only the one rewritten
        // file.
        assertEquals(Arrays.asList("Stripe"), Arrays.asList(pixFile("").list()));
        String text = new String(Files.readAllBytes(pixFile("Stripe").toPath()), StandardCharsets.US_ASCII);
        // The file ends with count 00 02, then each colour's five fields in hex: 0A 14 63 00 FF is
        // 10,20,99,0,255.
        assertTrue(text, text.endsWith("00 02 0A 14 63 00 FF 28 FF 3C 00 80"));
    }

    @Test
    public void swipedRowIsDeletedAndDeleteAllClearsOnlyAfterItsConfirm() throws Exception {
        connect(2, 4);
        AppHost.storeList("A", "1,1,1,0,255&");
        AppHost.storeList("B", "2,2,2,0,255&");
        AppHost.storeList("C", "3,3,3,0,255&");
        WifiColorListActivity tab = openTab();
        RecyclerView rows = tab.findViewById(R.id.color_recyclerView);

        // A row is deleted by swiping it open and pressing its delete button.
        AppHost.swipeOpen(rows, 1);
        row(rows, 1).findViewById(R.id.btnDelete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("A", "C"), names());
        assertEquals(2, rows.getAdapter().getItemCount());
        // The rows stay as they were: switches, no checkboxes, and they still swipe, also after a
        // turn in select mode.
        WifiColorListAdapter adapter = (WifiColorListAdapter) rows.getAdapter();
        // Select mode is switched on and then off again; row(rows, 0) in between makes the adapter
        // bind in select mode.
        adapter.setColorListModeList(new ColorListModeDB(app).getAll(), true);
        row(rows, 0);
        adapter.setColorListModeList(new ColorListModeDB(app).getAll(), false);
        for (int i = 0; i < 2; i++) {
            assertEquals(View.VISIBLE, switchOf(rows, i).getVisibility());
            assertEquals(View.GONE, row(rows, i).findViewById(R.id.select_checkbox).getVisibility());
        }
        // Swiping must still work after the trip through select mode.
        AppHost.swipeOpen(rows, 1);

        tab.findViewById(R.id.delete_all_textview).performClick();
        // The negative button must leave all rows in place.
        AppHost.press(AppHost.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("A", "C"), names());
        tab.findViewById(R.id.delete_all_textview).performClick();
        AppHost.yes();
        assertEquals(0, names().size());
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    /** Each pixel is scaled by its brightness, which carries over to later 4-field pixels; RGB drops W. */
    @Test
    public void pixelsAreScaledAndSentAs0x0EOnRgbAnd0x31WithWhiteOnRgbw() throws Exception {
        connect(3, 4);
        // The second colour has only four fields, so it reuses the previous brightness of 128.
        AppHost.storeList("Mix", "200,100,0,50,128&10,20,30,40&255,128,0,255,255&");
        RecyclerView rows = openTab().findViewById(R.id.color_recyclerView);
        toggle(rows, 0);
        // Scaling by brightness / 255: 200 * 128 / 255 gives 100, 100 gives 50, and 10, 20, 30
        // give 5, 10, 15; 255 leaves the third colour unchanged.
        assertFrame(controller.waitFor(0x0E, 3000), 0x0E, 0, 100, 50, 0, 5, 10, 15, 255, 128, 0, 0, 0, 0);

        device.setDevice_mode(6); // P9412, an RGBW chip, as the controller settings leave it
        // Switching off and on again resends the list under the new mode.
        toggle(rows, 0);
        toggle(rows, 0);
        // On RGBW each colour keeps its scaled white: 50 becomes 25 and 40 becomes 20.
        assertFrame(controller.waitFor(0x31, 3000), 0x31, 0, 100, 50, 0, 25, 5, 10, 15, 20, 255, 128, 0, 255, 0);
    }

    /** RGB lists go as three bytes a colour, so 32 colours fill one page; an empty list goes as the default colour. */
    @Test
    public void anRgbListOf32ColoursIsOnePageAndAnEmptyListSendsTheDefault() throws Exception {
        connect(2, 4);
        StringBuilder full = new StringBuilder();
        // 32 colours of three bytes fill the 96-byte page exactly.
        for (int i = 0; i < 32; i++) full.append("1,2,3,4&");
        AppHost.storeList("Full", full.toString());
        AppHost.storeList("Empty", "");
        WifiColorListActivity tab = openTab();
        RecyclerView rows = tab.findViewById(R.id.color_recyclerView);
        toggle(rows, 0);
        assertFrame(controller.waitFor(0x0E, 3000), 0x0E, 0, 1, 2, 3, 1, 2, 3);
        // After 400 ms there is still only one 0x0E frame, so no empty second page was sent.
        Thread.sleep(400);
        assertEquals(1, controller.commands(0x0E).size());

        toggle(rows, 1);
        // An empty list is sent as one zero colour on page 0.
        assertFrame(controller.waitFor(0x0E, 2, 3000), 0x0E, 0, 0, 0, 0, 0);
        row(rows, 1).findViewById(R.id.color_container_rel).performLongClick();
        WifiColorEditActivity editor = Robolectric.buildActivity(WifiColorEditActivity.class,
                shadowOf(tab).getNextStartedActivityForResult().intent).setup().get();
        // The empty list opens in the editor as a single pixel.
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /** 96 payload bytes a page; from three pages on a progress dialog shows until the last page is sent. */
    @Test
    public void aListOfThreePagesShowsTheProgressDialogAndOneOfTwoDoesNot() throws Exception {
        // With four bytes a colour, 96 / 4 gives 24 colours a page; the list length does not
        // depend on the pixel count of 1.
        connect(1, 5); // UCS2904: R,G,B,W, so 24 pixels a page
        StringBuilder two = new StringBuilder();
        // 48 colours fill exactly two pages.
        for (int i = 0; i < 48; i++) two.append("1,2,3,4&");
        AppHost.storeList("Two", two.toString());
        // One colour more than "Two" makes three pages, and the extra colour opens page 2.
        AppHost.storeList("Three", two + "5,6,7,8&");
        RecyclerView rows = openTab().findViewById(R.id.color_recyclerView);

        toggle(rows, 0);
        assertNotNull(controller.waitFor(0x31, 2, 3000));
        ShadowLooper.idleMainLooper();
        // For two pages no progress dialog is shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // The earlier frames are cleared, so waitFor counts only the three-page list.
        controller.clearCommands();
        toggle(rows, 1);
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        byte[] last = controller.waitFor(0x31, 3, 3000);
        // Page index 2 holds only the 49th colour, and zeros follow it.
        assertFrame(last, 0x31, 2, 5, 6, 7, 8, 0);
        AppHost.waitUntil("the dialog closing", 5000, () -> !progress.isShowing());
    }

    @Test
    public void listSavedBySavePixIsImportedBackByTheControllerSettings() throws Exception {
        connect(2, 4);
        ColorListMode mode = new ColorListMode();
        mode.setName("彩虹 Sky");
        mode.setColors("255,0,128,0,255&0,200,0,10,64&");
        // FileService writes the list into PixelsMode, where the settings import reads it.
        new FileService().savePix(mode);

        WifiSetControllerActivity settings = Robolectric.buildActivity(WifiSetControllerActivity.class).setup().get();
        settings.findViewById(R.id.import_file_button).performClick();
        // Item 0 of the import chooser is the pixel files, and the second chooser lists the files
        // found.
        AppHost.chooseItem(0); // custom (pixel) files
        AppHost.chooseItem(0); // the one file
        AppHost.yes();

        List<ColorListMode> lists = new ColorListModeDB(app).getAll();
        assertEquals(1, lists.size());
        assertEquals("彩虹 Sky", lists.get(0).getName().trim()); // the 13 name bytes keep their space padding
        // The colours, brightness fields included, come back exactly as saved.
        assertEquals(mode.getColors(), lists.get(0).getColors());
    }

    // ---------------------------------------------------------------- helpers

    /** The stand-in with this pixel count and IC mode, found by the device list and tapped there. */
    private void connect(final int pixels, int mode) throws Exception {
        // Both values go into the controller's device info; mode 4 is the three-byte RGB case the
        // tests rely on.
        controller = AppHost.startController().setPixels(pixels).setMode(mode);
        WifiDeviceActivity list = AppHost.deviceList().get();
        // Waiting for the pixel count, not just a connection, makes sure the controller's info has
        // been read before any list is sent.
        AppHost.waitUntil("the pixel count", 15000, () -> AppHost.oneConnected()
                && app.getDeviceSocketList().get(0).getDevice_pixels() == pixels);
        // Opening the controller from the list also sets the application's current device, read
        // next.
        tabHostIntent = AppHost.openController(list);
        device = app.getCurrentDevice();
    }

    /** The colour list tab as WifiMainTabActivity declares it. */
    private WifiColorListActivity openTab() {
        WifiMainTabActivity host = Robolectric.buildActivity(WifiMainTabActivity.class, tabHostIntent).setup().get();
        // The tab's intent is taken from the host's own tab declaration, so the tab starts with
        // the extras the host gives it.
        Intent intent = AppHost.tabIntent(host, "dynamic_color_radiobutton");
        tabController = Robolectric.buildActivity(WifiColorListActivity.class, intent).setup();
        // Lets the rows bind before the test reads them.
        ShadowLooper.idleMainLooper();
        return tabController.get();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (ColorListMode m : new ColorListModeDB(app).getAll()) names.add(m.getName());
        return names;
    }

    private static File pixFile(String name) {
        // An empty name gives the PixelsMode directory.
        return AppHost.dataFile("PixelsMode/" + name);
    }

    private static CompoundButton switchOf(RecyclerView rows, int position) {
        return row(rows, position).findViewById(R.id.switchCompat);
    }

    private static void toggle(RecyclerView rows, int position) {
        switchOf(rows, position).performClick();
        // Idling the looper lets the send that the switch posts run before frames are awaited.
        ShadowLooper.idleMainLooper();
    }

    private static void check(RecyclerView pixels, int position) {
        // Clicking toggles the checkbox, so checking a pixel twice unchecks it.
        row(pixels, position).findViewById(R.id.color_checkBox).performClick();
    }

    /** Long-presses a pixel, moves one slider of the picker it opens, and brings the picker's OK back. */
    private static Intent pick(WifiColorEditActivity editor, RecyclerView pixels, int position, int slider, int value) {
        Activity picker = picker(editor, pixels, position, slider, value);
        // The picker's result is delivered to the editor as its activity result.
        AppHost.returnResult(editor, picker);
        // The returned intent is the one the picker was started with, so its extras show the
        // colour it opened on.
        return picker.getIntent();
    }

    /** Long-presses a pixel, moves one slider of the picker it opens and presses its OK. */
    private static Activity picker(WifiColorEditActivity editor, RecyclerView pixels, int position, int slider, int value) {
        row(pixels, position).findViewById(R.id.circle_view).performLongClick();
        // Fails unless the long press started WifiChooseColorActivity for a result.
        Intent pick = AppHost.startedForResult(editor, WifiChooseColorActivity.class);
        WifiChooseColorActivity picker = Robolectric.buildActivity(WifiChooseColorActivity.class, pick).setup().get();
        ((Slider) picker.findViewById(slider)).setValue(value, false);
        picker.findViewById(R.id.ok_imageview).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return picker;
    }

    private static List<Integer> extras(Intent i) {
        // A missing extra reads as -1, so an absent field cannot pass for zero.
        return Arrays.asList(i.getIntExtra("red", -1), i.getIntExtra("green", -1), i.getIntExtra("blue", -1),
                i.getIntExtra("white", -1), i.getIntExtra("brightness", -1));
    }

    /** The editor's menu: 0 copy, 1 paste, 2 cancel. */
    private static void menu(WifiColorEditActivity editor, int item) {
        editor.findViewById(R.id.save_imageView).performClick();
        // The save icon opens this menu, and item picks copy, paste or cancel.
        AppHost.chooseItem(item);
    }

    /** Saves under this name (null keeps the offered one) and returns the editor's result. */
    private static Intent save(WifiColorEditActivity editor, String name) {
        // This button saves the list, as distinct from the save icon that opens the menu.
        editor.findViewById(R.id.save_Custem).performClick();
        if (name != null) AppHost.field(AppHost.dialog()).setText(name);
        AppHost.yes();
        // The editor must finish with RESULT_OK; its result intent is what the tab receives.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent();
    }
}
