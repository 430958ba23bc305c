package com.lorsator.gemstoneLishts_WiFi.Bluetoothw;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.AppHost;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.*;
import com.lorsator.gemstoneLishts_WiFi.MainApplication;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.bean.Timing;
import com.lorsator.gemstoneLishts_WiFi.db.ColorListModeDB;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;
import com.lorsator.gemstoneLishts_WiFi.db.CustomizeModeDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.BleController;

import static java.util.Arrays.asList;
import static java.util.Arrays.copyOfRange;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Timings (tab "more") and controller settings against the BLE stand-in. The app drops BLE writes closer than 80 ms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class BluetoothTimingsSettingsTest {
    private static final String MAC = "C8:FD:19:00:00:01";
    private BleController lamp;
    private MainApplication app;

    @Before
    public void setUp() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (lamp != null) lamp.remove();
    }

    @Test
    public void timingsAreReadAtConnectAddedEditedAndDeleted() throws Exception {
        lamp = new BleController(MAC, "Gemstone-1").install()
                .addTiming(block(0, 1, 0x10, 3, 5, 7, 30, 0x63, 3, 5, 22, 0, 0x80))
                .addTiming(block(2, 2, 0x10, 1, 1, 7, 5, 0x63, 1, 1, 8, 0, 0x05, 4, 6, 2, 200, 255, 3));
        app.getSharedPreferences("TimingName", 0).edit().putString("1TimingName", "Porch").commit();
        ActivityController<TimingActivity> tab = child(connect(), "more_radiobutton", TimingActivity.class);
        TimingActivity list = tab.get();
        assertRow(list, 0, "Porch", app.getString(R.string.every_year), "ON 3-5 07:30", "OFF 3-5 22:00");
        assertRow(list, 1, "Unname", "Mon Wed ", "ON 07:05", "OFF 08:00");

        list.findViewById(R.id.add_imageview).performClick();
        EditTimingActivity edit = open(list, EditTimingActivity.class);
        edit.findViewById(R.id.timing_name_layout).performClick();
        field(latest()).setText("Wake");
        yes(latest());
        pickTime(edit, R.id.timing_Ontime_layout, 6, 45);
        pickTime(edit, R.id.timing_Offtime_layout, 7, 15);
        edit.findViewById(R.id.saturday_checkbox).performClick();
        edit.findViewById(R.id.sunday_checkbox).performClick();
        assertEquals(app.getString(R.string.repeat_working_day), text(edit, R.id.timing_week_TextView));
        save(tab, edit);
        byte[] frame = lamp.waitFor(0x0A, 3000); // type 0: one frame, header from byte 2
        assertArrayEquals(new byte[]{0x0A, 0, 0, 3, 0x10}, Arrays.copyOf(frame, 5));
        assertArrayEquals(new byte[]{6, 45, 0x63}, copyOfRange(frame, 7, 10));
        assertArrayEquals(new byte[]{7, 15, 0x1F}, copyOfRange(frame, 12, 15));
        assertArrayEquals(new byte[]{0}, lamp.waitFor(0x00, 2, 3000)); // then a 1-byte "sync the mode"
        assertRow(list, 2, "Wake", app.getString(R.string.working_day), "ON 06:45", "OFF 07:15");
        assertEquals("Wake", app.getSharedPreferences("TimingName", 0).getString("3TimingName", null));

        Thread.sleep(100); // edit the second: every year from 12-24 18:00, a pre-set mode
        row(list, 1).findViewById(R.id.timing_container_rel).performClick();
        edit = open(list, EditTimingActivity.class);
        assertEquals("Mon Wed ", text(edit, R.id.timing_week_TextView));
        edit.findViewById(R.id.every_year_switch).performClick();
        pickTime(edit, R.id.timing_Ontime_layout, 12, 24, 18, 0);
        assertEquals("12-24 18:00", text(edit, R.id.timing_ontime_textView));
        SelectModeActivity preset = chooseMode(edit, 1, SelectModeActivity.class);
        preset.findViewById(R.id.save_imageView).performClick();
        yes(latest());
        back(edit, preset);
        save(tab, edit);
        assertArrayEquals(new byte[]{0x0B, 2}, Arrays.copyOf(lamp.waitFor(0x0B, 3000), 2));
        assertNotNull(lamp.waitFor(0x0A, 3, 3000));
        assertArrayEquals(block(2, 2, 0x10, 12, 24, 18, 0, 0x63, 1, 1, 8, 0, 0x80, 0, 0, 0, 235, 255, 3),
                lamp.timings().get(2));
        assertRow(list, 1, "Unname", app.getString(R.string.every_year), "ON 12-24 18:00", "OFF 1-1 08:00");

        Thread.sleep(100);
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        assertArrayEquals(new byte[]{0x0B, 1}, Arrays.copyOf(lamp.waitFor(0x0B, 2, 3000), 2));
        assertFalse(lamp.timings().containsKey(1));
        assertFalse(app.getSharedPreferences("TimingName", 0).contains("1TimingName"));
        Thread.sleep(100);
        list.findViewById(R.id.delete_all_textview).performClick();
        yes(latest());
        assertNotNull(lamp.waitFor(0x0C, 3000));
        assertTrue(lamp.timings().isEmpty());
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void builderAndColourListTimingsFillTheListAndAreReadBack() throws Exception {
        lamp = new BleController(MAC, "Gemstone-1").install() // index 1 holds one colour, 2 and 4..9 none
                .addTiming(block(1, 1, 0x10, 1, 1, 6, 0, 0x63, 1, 1, 7, 0, 0x7F, 0, 0, 0, 0, 0, 230, 255, 3, 1, 255, 255, 255));
        for (int i : new int[]{2, 4, 5, 6, 7, 8, 9}) lamp.addTiming(block(0, i, 0x10, 1, 1, 6, 0, 0x63, 1, 1, 7, 0, 0x7F));
        ColorListMode dusk = new ColorListMode();
        dusk.setColors("255,0,0,0&0,255,0,0,128&"); // a 5th field dims its entry and the later ones
        new ColorListModeDB(app).insert(dusk);
        CustomizeModeDB slots = new CustomizeModeDB(app);
        CustomizeMode glow = slots.getAll().get(0);
        glow.setBlue(30);
        glow.setMode(3);
        glow.setEffect("255,0,0,0&0,0,255,0&");
        slots.update(glow);
        ActivityController<TimingActivity> tab = child(connect(), "more_radiobutton", TimingActivity.class);
        assertEquals("255,255,255,0&", ((CustomizeMode) app.timings.get(0).getTimingModel()).getEffect());

        tab.get().findViewById(R.id.add_imageview).performClick();
        EditTimingActivity edit = open(tab.get(), EditTimingActivity.class);
        assertEquals(3, ((Timing) edit.getIntent().getSerializableExtra("timing")).getIndex()); // the lowest free
        fromBuilder(edit, 0x08, 3);
        save(tab, edit);
        assertNotNull(lamp.waitFor(0x0A, 4, 3000));
        byte[] stored = lamp.timings().get(3);
        assertArrayEquals(new byte[]{1, 3}, Arrays.copyOf(stored, 2));
        assertArrayEquals(new byte[]{0x7F, 0, 0, 30, 3, 0, (byte) 230, (byte) 255, 3, 2, -1, 0, 0, 0, 0, -1, 0},
                copyOfRange(stored, 12, 29)); // week, background, mode, dir, speed, bright, state, count, RGB per colour

        Thread.sleep(100);
        tab.get().findViewById(R.id.add_imageview).performClick();
        edit = open(tab.get(), EditTimingActivity.class);
        SelectSectionActivity section = chooseMode(edit, 0, SelectSectionActivity.class);
        ShadowLooper.idleMainLooper();
        RecyclerView rows = section.findViewById(R.id.color_recyclerView);
        rows.getLayoutManager().findViewByPosition(0).findViewById(R.id.color_container_rel).performClick();
        section.findViewById(R.id.save_imageView).performClick();
        yes(latest());
        back(edit, section);
        save(tab, edit);
        Dialog sending = ShadowDialog.getLatestDialog();
        assertEquals("send data...", tip(sending));
        assertNotNull(lamp.waitFor(0x0A, 6, 3000));
        AppHost.waitUntil("the send dialog to close", 2000, () -> !sending.isShowing());
        assertArrayEquals(new byte[]{3, 10}, Arrays.copyOf(lamp.timings().get(10), 2));
        assertArrayEquals(new byte[]{0x7F, -1, 0, 0, 0, (byte) 128, 0, 0, 0}, copyOfRange(lamp.timings().get(10), 12, 21));

        tab.get().findViewById(R.id.add_imageview).performClick();
        assertEquals("Up to 10 timings", ShadowToast.getTextOfLatestToast());
        lamp.drop();
        ShadowLooper.idleMainLooper();
        assertTrue(app.timings.isEmpty());
        tab.get().findViewById(R.id.add_imageview).performClick();
        assertEquals("No Connected", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tab.get()).getNextStartedActivityForResult());

        connect();
        CustomizeMode read = (CustomizeMode) app.timings.get(2).getTimingModel();
        assertEquals(asList(30, 3, 230, 255, 3), asList(read.getBlue(), read.getMode(), read.getSpeed(),
                read.getBrightness(), read.getState()));
        assertEquals("255,0,0,0&0,0,255,0&", read.getEffect());
        assertEquals(3, app.timings.get(9).getType());
    }

    @Test
    public void settingsSendTheChangedOrderAndPixelsThenRenameWithAPassword() throws Exception {
        lamp = new BleController(MAC, "Gemstone-1").setIcModel(4).setPixels(120).install();
        SetControllerActivity screen = settings();
        screen.findViewById(R.id.color_container_lin).performClick();
        ListView orders = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.mode_listview);
        orders.performItemClick(null, 2, 2);
        screen.findViewById(R.id.pixels_container_lin).performClick();
        EditText pixels = field(latest());
        pixels.setText("1500");
        assertEquals("1000", pixels.getText().toString()); // capped
        yes(latest());
        screen.findViewById(R.id.save_imageView).performClick();
        yes(latest());
        assertArrayEquals(new byte[]{0x04, 3, (byte) 0xE8}, Arrays.copyOf(lamp.waitFor(0x04, 3000), 3));
        assertArrayEquals(new byte[]{0x03, 2}, Arrays.copyOf(lamp.writes(0x03).get(0), 2));
        assertEquals(asList(2, 1000), asList(lamp.rgbOrder(), lamp.pixels()));
        assertTrue(lamp.writes(0x35).isEmpty()); // the IC type is unchanged
        AppHost.waitUntil("the pixels stored", 1000, () -> new ConfigModelDB(app).getConfigModel().getPixel() == 1000);

        byText(screen, "Set name and password").performClick();
        AlertDialog rename = latest();
        EditText name = (EditText) rename.findViewById(R.id.name_edittext);
        assertEquals("-1", name.getText().toString());
        name.setText("Attic");
        ((EditText) rename.findViewById(R.id.pwd_edittext)).setText("12345");
        yes(rename);
        assertEquals("Please enter a 6-digit password", ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.pwd_edittext)).setText("123456");
        yes(rename);
        byte[] second = lamp.waitFor(0x10, 2, 3000);
        assertEquals("GemstoneAttic\0\0\0", new String(lamp.writes(0x10).get(0), 2, 16, StandardCharsets.US_ASCII));
        assertEquals("123456\0", new String(second, 2, 7, StandardCharsets.US_ASCII));
        AppHost.waitUntil("the reset notice", 1000, () -> ShadowDialog.getLatestDialog() != rename);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("reset bluetooth", tip(notice));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(notice.isShowing());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void wifiCapableControllerIsResetAndPixelModeFilesAreImported() throws Exception {
        lamp = new BleController(MAC, "Gemstone-1").setWifi(true).install();
        SetControllerActivity screen = settings();
        assertEquals(View.GONE, screen.findViewById(R.id.update_firmware_button).getVisibility());
        screen.findViewById(R.id.wifi_Reset_button).performClick();
        yes(latest());
        assertNotNull(lamp.waitFor(0x99, 3000));
        Dialog reset = ShadowDialog.getLatestDialog();
        assertEquals("Reset", tip(reset));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(reset.isShowing());

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "GemstoneLights_Data/PixelsMode");
        assertTrue(dir.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "Dusk"))) { // 13 name bytes, count, r,g,b,w,bri...
            out.write("44 75 73 6B 20 20 20 20 20 20 20 20 20 00 02 FF 00 00 00 80 00 FF 00 10 FF".getBytes());
        }
        screen.findViewById(R.id.import_file_button).performClick();
        latest().getListView().performItemClick(null, 0, 0); // the first type's name is hidden (blank)
        AlertDialog files = latest();
        files.getListView().performItemClick(null, 0, 0);
        yes(files);
        ColorListMode dusk = new ColorListModeDB(app).getAll().get(0);
        assertEquals("Dusk", dusk.getName().trim());
        assertEquals("255,0,0,0,128&0,255,0,16,255&", dusk.getColors());
        assertEquals("Set successed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareGoesOutInChunksAndEveryActionNeedsALink() throws Exception {
        lamp = new BleController(MAC, "Gemstone-1").install();
        SetControllerActivity screen = settings();
        assertEquals(View.GONE, screen.findViewById(R.id.wifi_Reset_button).getVisibility());
        screen.findViewById(R.id.update_firmware_button).performClick();
        latest().getListView().performItemClick(null, 0, 0); // the asset
        yes(latest());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading firmware data", tip(loading));
        String[] hex = screen.getFromAssets("Application2018-06-28.dat").split(" ");
        assertNotNull(lamp.waitFor(0x0D, hex.length / 16, 25000));
        List<byte[]> frames = lamp.writes(0x0D);
        for (int k = 0; k < frames.size(); k++) {
            assertEquals((byte) k, frames.get(k)[1]);
            for (int i = 0; i < 16; i++) assertEquals((byte) Integer.parseInt(hex[16 * k + i], 16), frames.get(k)[2 + i]);
        }
        AppHost.waitUntil("the firmware dialog to close", 1000, () -> !loading.isShowing());

        lamp.drop();
        ShadowLooper.idleMainLooper();
        Dialog lost = ShadowDialog.getLatestDialog();
        for (View v : new View[]{screen.findViewById(R.id.pixels_container_lin), screen.findViewById(R.id.update_firmware_button),
                byText(screen, "Set name and password"), byText(screen, "Update Bluetooth module")}) {
            ShadowToast.reset();
            v.performClick();
            assertEquals(app.getString(R.string.bluetooth_not_connected), ShadowToast.getTextOfLatestToast());
        }
        assertSame(lost, ShadowDialog.getLatestDialog());
    }

    @Test
    public void otaPacketsCarryIndexSixteenBytesAndCrc16BetweenEmptyWrites() throws Exception {
        lamp = new BleController(MAC, "Gemstone-1").install();
        SetControllerActivity screen = settings();
        byText(screen, "Update Bluetooth module").performClick();
        yes(latest());
        byte[] firmware = new byte[256];
        assertEquals(256, app.getAssets().open("8266_module(18).bin").read(firmware));
        AppHost.waitUntil("the OTA stream", 3000, () -> lamp.otaWrites().size() == 18);
        List<byte[]> ota = lamp.otaWrites();
        assertEquals(0, ota.get(0).length);
        assertEquals(0, ota.get(17).length);
        for (int i = 0; i < 16; i++) {
            byte[] p = ota.get(i + 1);
            assertEquals(20, p.length);
            assertArrayEquals(new byte[]{(byte) i, 0}, Arrays.copyOf(p, 2));
            assertArrayEquals(copyOfRange(firmware, 16 * i, 16 * i + 16), copyOfRange(p, 2, 18));
            int crc = modbus(p, 18);
            assertArrayEquals(new byte[]{(byte) crc, (byte) (crc >> 8)}, copyOfRange(p, 18, 20));
        }
        assertEquals(0x4B37, screen.crc16("123456789\0\0".getBytes(StandardCharsets.US_ASCII))); // the check value
        AppHost.waitUntil("the OTA dialog to close", 1000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- helpers ----

    /** Bluetooth mode with the remembered lamp, once its timings are read. */
    private MainTabActivity connect() throws Exception {
        app.getSharedPreferences("connectAdress", 0).edit().putString("adress", MAC).commit();
        MainTabActivity tab = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        assertNotNull(lamp.waitFor(0x13, lamp.writes(0x13).size() + 1, 3000));
        int stored = lamp.timings().size();
        AppHost.waitUntil("the timings read", 2000, () -> app.timings.size() == stored);
        return tab;
    }

    private static <T extends Activity> ActivityController<T> child(MainTabActivity tab, String tag, Class<T> cls) {
        Intent intent = shadowOf(shadowOf(tab.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        ActivityController<T> child = Robolectric.buildActivity(cls, intent);
        shadowOf(child.get()).setParent(tab);
        return child.setup();
    }

    /** The settings screen as the static colour tab starts it. */
    private SetControllerActivity settings() throws Exception {
        MainTabActivity tab = connect();
        AppHost.waitUntil("the 0x80 answer", 2000, () -> new ConfigModelDB(app).getConfigModel().getPixel() == lamp.pixels());
        StaticColorActivity sc = child(tab, "static_color_radiobutton", StaticColorActivity.class).get();
        sc.findViewById(R.id.setting_imageView).performClick();
        IntentForResult request = shadowOf(sc).getNextStartedActivityForResult();
        assertEquals(15, request.requestCode);
        Thread.sleep(100);
        return Robolectric.buildActivity(SetControllerActivity.class, request.intent).setup().get();
    }

    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void back(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Saves the editor; the list is paused meanwhile, as under the tab host. */
    private static void save(ActivityController<TimingActivity> list, EditTimingActivity editor) throws Exception {
        Thread.sleep(100);
        list.pause();
        editor.findViewById(R.id.save_imageView).performClick();
        assertTrue(editor.isFinishing());
        back(list.get(), editor);
        list.resume();
    }

    /** The editor's mode row: 0 Custom (a colour list), 1 Pre-set, 2 Builder. */
    private static <T extends Activity> T chooseMode(EditTimingActivity edit, int item, Class<T> cls) {
        edit.findViewById(R.id.mode_container_lin).performClick();
        latest().getListView().performItemClick(null, item, item);
        T picker = open(edit, cls);
        assertEquals(1, picker.getIntent().getIntExtra("type", 0));
        return picker;
    }

    /** Builder: its slot goes back once the live frames (head, count) it sends are out. */
    private void fromBuilder(EditTimingActivity edit, int head, int frames) throws Exception {
        CustomizeModeActivity builder = chooseMode(edit, 2, CustomizeModeActivity.class);
        assertNotNull(lamp.waitFor(head, frames, 3000));
        builder.findViewById(R.id.back_imageview).performClick();
        yes(latest());
        back(edit, builder);
    }

    /** Taps an on/off row and sets the picker's columns (hour, minute; or month, day, hour, minute). */
    private static void pickTime(Activity editor, int rowId, int... values) {
        editor.findViewById(rowId).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        List<String> tags = values.length == 2 ? asList("hour", "minute") : asList("month", "day", "hour", "minute");
        for (int i = 0; i < tags.size(); i++) {
            ((NumberPicker) d.getWindow().getDecorView().findViewWithTag(tags.get(i))).setValue(values[i]);
        }
        ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void assertRow(TimingActivity list, int position, String... texts) {
        View row = row(list, position);
        int[] ids = {R.id.name_textview, R.id.week_textview, R.id.on_time_textview, R.id.off_time_textview};
        for (int i = 0; i < ids.length; i++) assertEquals(texts[i], ((TextView) row.findViewById(ids[i])).getText().toString());
    }

    private static View row(TimingActivity list, int position) {
        ShadowLooper.idleMainLooper();
        return ((RecyclerView) list.findViewById(R.id.recyclerView)).getLayoutManager().findViewByPosition(position);
    }

    /** A timing block (the 0x0A payloads joined): type, index, 0x10, on M D h m, 0x63, off M D h m, week, mode... */
    private static byte[] block(int... values) {
        byte[] b = new byte[32];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** CRC-16/MODBUS: reflected polynomial 0xA001, initial 0xFFFF, no final xor. */
    private static int modbus(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    private static AlertDialog latest() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String tip(Dialog progress) {
        return ((TextView) progress.findViewById(R.id.tip_textView)).getText().toString();
    }

    private static View byText(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** The text field an input dialog shows. */
    private static EditText field(AlertDialog dialog) {
        return (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }
}
