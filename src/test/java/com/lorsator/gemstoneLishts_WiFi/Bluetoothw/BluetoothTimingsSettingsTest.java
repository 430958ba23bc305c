/*
 * Robolectric tests for the timing list, the timing editor and its mode pickers, and the
 * controller settings screen, checking both the UI and the writes the installed BleController
 * records. Tests start Bluetooth mode through readTimings(), which waits until the app has loaded
 * as many timings as the controller holds. They then reach TimingActivity or SetControllerActivity
 * through the tab host. Activities started for result are built from their recorded intents with
 * open(), and their results are handed back through AppHost.returnResult, with pause() between
 * steps so consecutive writes are not dropped. Expected controller data is written with block(), a
 * 32-byte timing block, and OTA packets are checked with a local CRC-16/MODBUS.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorsator.gemstoneLishts_WiFi.AppHost;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.*;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.bean.Timing;
import com.lorsator.gemstoneLishts_WiFi.db.ColorListModeDB;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;
import com.lorsator.gemstoneLishts_WiFi.db.CustomizeModeDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.BleController;

import static java.util.Arrays.asList;
import static java.util.Arrays.copyOfRange;
import static com.lorsator.gemstoneLishts_WiFi.AppHost.assertFrame;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Timings (tab "more") and controller settings against the BLE stand-in. The app drops BLE writes closer than 80 ms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class BluetoothTimingsSettingsTest extends BluetoothBase {

    @Test
    public void timingsAreReadAtConnectAddedEditedAndDeleted() throws Exception {
        // Two stored timings: index 1, type 0, on 3-5 07:30 to 3-5 22:00 with week byte 0x80; and
        // index 2, type 2, on 1-1 07:05 to 08:00 with week 0x05. The rows show 0x80 read as every
        // year and 0x05 as Mon and Wed, bits 0 and 2.
        lamp = new BleController(MAC, "Gemstone-1").install()
                .addTiming(block(0, 1, 0x10, 3, 5, 7, 30, 0x63, 3, 5, 22, 0, 0x80))
                .addTiming(block(2, 2, 0x10, 1, 1, 7, 5, 0x63, 1, 1, 8, 0, 0x05, 4, 6, 2, 200, 255, 3));
        // Names live in the TimingName preferences under the index followed by TimingName; index 2
        // has no key and shows Unname.
        app.getSharedPreferences("TimingName", 0).edit().putString("1TimingName", "Porch").commit();
        ActivityController<TimingActivity> tab = AppHost.tab(readTimings(), "more_radiobutton", TimingActivity.class);
        TimingActivity list = tab.get();
        assertRow(list, 0, "Porch", app.getString(R.string.every_year), "ON 3-5 07:30", "OFF 3-5 22:00");
        assertRow(list, 1, "Unname", "Mon Wed ", "ON 07:05", "OFF 08:00");

        // Timings 1 and 2 exist, so the new one takes index 3, as the frame and the 3TimingName
        // key show.
        list.findViewById(R.id.add_imageview).performClick();
        EditTimingActivity edit = open(list, EditTimingActivity.class);
        edit.findViewById(R.id.timing_name_layout).performClick();
        AppHost.field(AppHost.dialog()).setText("Wake");
        AppHost.yes();
        edit.findViewById(R.id.timing_Ontime_layout).performClick();
        AppHost.pickTime(6, 45);
        edit.findViewById(R.id.timing_Offtime_layout).performClick();
        AppHost.pickTime(7, 15);
        // Unchecking Saturday leaves six days listed. Also unchecking Sunday leaves Mon to Fri,
        // which is shown as working day and sent as week byte 0x1F, bits 0 to 4.
        edit.findViewById(R.id.saturday_checkbox).performClick();
        assertEquals("Repeat:Sun  Mon  Tue  Wed  Thu  Fri  ", AppHost.text(edit, R.id.timing_week_TextView));
        edit.findViewById(R.id.sunday_checkbox).performClick();
        assertEquals(app.getString(R.string.repeat_working_day), AppHost.text(edit, R.id.timing_week_TextView));
        save(tab, edit);
        // The frame carries the block two bytes in: head 0x0A, 0, then type 0, index 3 and 0x10,
        // so block byte n is frame byte n+2. On hh:mm and 0x63 sit at 7..9, and off hh:mm and the
        // week byte at 12..14.
        byte[] frame = lamp.waitFor(0x0A, 3000); // type 0: one frame, header from byte 2
        assertFrame(frame, 0x0A, 0, 0, 3, 0x10);
        assertArrayEquals(new byte[]{6, 45, 0x63}, copyOfRange(frame, 7, 10));
        assertArrayEquals(new byte[]{7, 15, 0x1F}, copyOfRange(frame, 12, 15));
        // With the count 2, this is the second 0x00 write, and it must be the single byte 0.
        assertArrayEquals(new byte[]{0}, lamp.waitFor(0x00, 2, 3000)); // then a 1-byte "sync the mode"
        assertRow(list, 2, "Wake", app.getString(R.string.working_day), "ON 06:45", "OFF 07:15");
        assertEquals("Wake", app.getSharedPreferences("TimingName", 0).getString("3TimingName", null));

        pause(); // edit the second: every year from 12-24 18:00, a pre-set mode
        row(list, 1).findViewById(R.id.timing_container_rel).performClick();
        edit = open(list, EditTimingActivity.class);
        assertEquals("Mon Wed ", AppHost.text(edit, R.id.timing_week_TextView));
        // The every-year switch replaces the weekday set, so the week byte becomes 0x80, while the
        // off date 1-1 08:00 is kept from the stored block.
        edit.findViewById(R.id.every_year_switch).performClick();
        edit.findViewById(R.id.timing_Ontime_layout).performClick();
        AppHost.pickTime(12, 24, 18, 0);
        assertEquals("12-24 18:00", AppHost.text(edit, R.id.timing_ontime_textView));
        SelectModeActivity preset = chooseMode(edit, 1, SelectModeActivity.class);
        preset.findViewById(R.id.save_imageView).performClick();
        AppHost.yes();
        AppHost.returnResult(edit, preset);
        save(tab, edit);
        // Editing first deletes index 2 with a 0x0B frame and then rewrites it. The 0x0A count is
        // cumulative: one frame from the first save, so this type-2 save adds two.
        assertFrame(lamp.waitFor(0x0B, 3000), 0x0B, 2);
        assertNotNull(lamp.waitFor(0x0A, 3, 3000));
        // The whole stored block is compared, including the pre-set mode bytes after the week
        // byte.
        assertArrayEquals(block(2, 2, 0x10, 12, 24, 18, 0, 0x63, 1, 1, 8, 0, 0x80, 0, 0, 0, 235, 255, 3),
                lamp.timings().get(2));
        assertRow(list, 1, "Unname", app.getString(R.string.every_year), "ON 12-24 18:00", "OFF 1-1 08:00");

        pause();
        // Deleting index 1 is the test's second 0x0B write; it removes the block on the controller
        // and the name key in preferences.
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        assertFrame(lamp.waitFor(0x0B, 2, 3000), 0x0B, 1);
        assertFalse(lamp.timings().containsKey(1));
        assertFalse(app.getSharedPreferences("TimingName", 0).contains("1TimingName"));
        pause();
        // Delete all goes out as 0x0C and must empty both the controller and the list.
        list.findViewById(R.id.delete_all_textview).performClick();
        AppHost.yes();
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
        // Builder slot 0 gets blue 30, mode 3 and a two-entry effect, so that these values can be
        // found in the stored block and again after re-reading.
        CustomizeModeDB slots = new CustomizeModeDB(app);
        CustomizeMode glow = slots.getAll().get(0);
        glow.setBlue(30);
        glow.setMode(3);
        glow.setEffect("255,0,0,0&0,0,255,0&");
        slots.update(glow);
        ActivityController<TimingActivity> tab = AppHost.tab(readTimings(), "more_radiobutton", TimingActivity.class);
        // The type-1 block at index 1 holds count 1 and the triple 255,255,255, and it is read
        // back as the effect 255,255,255,0& with a 0 fourth field.
        assertEquals("255,255,255,0&", ((CustomizeMode) app.timings.get(0).getTimingModel()).getEffect());

        tab.get().findViewById(R.id.add_imageview).performClick();
        EditTimingActivity edit = open(tab.get(), EditTimingActivity.class);
        assertEquals(3, ((Timing) edit.getIntent().getSerializableExtra("timing")).getIndex()); // the lowest free
        // 0x08 with 3 frames are the live frames the builder must send before its slot is
        // returned.
        fromBuilder(edit, 0x08, 3);
        save(tab, edit);
        assertNotNull(lamp.waitFor(0x0A, 4, 3000));
        byte[] stored = lamp.timings().get(3);
        assertFrame(stored, 1, 3);
        // Expected: week 0x7F; background 0,0,30 from setBlue; mode 3; direction 0; speed 230 and
        // brightness 255, which the test does not set, so they come from the stored slot; state 3;
        // count 2; then FF 00 00 and 00 00 FF from the effect. The fourth field of each entry is
        // not sent.
        assertArrayEquals(new byte[]{0x7F, 0, 0, 30, 3, 0, (byte) 230, (byte) 255, 3, 2, -1, 0, 0, 0, 0, -1, 0},
                copyOfRange(stored, 12, 29)); // week, background, mode, dir, speed, bright, state, count, RGB per colour

        pause();
        tab.get().findViewById(R.id.add_imageview).performClick();
        edit = open(tab.get(), EditTimingActivity.class);
        // Mode 0 opens SelectSectionActivity, whose first row is the list inserted above.
        SelectSectionActivity section = chooseMode(edit, 0, SelectSectionActivity.class);
        AppHost.row(section.findViewById(R.id.color_recyclerView), 0).findViewById(R.id.color_container_rel).performClick();
        section.findViewById(R.id.save_imageView).performClick();
        AppHost.yes();
        AppHost.returnResult(edit, section);
        save(tab, edit);
        // The send dialog is captured at once, because it must stay showing until the frames are
        // out.
        Dialog sending = ShadowDialog.getLatestDialog();
        assertEquals("send data...", AppHost.text(sending, R.id.tip_textView));
        assertNotNull(lamp.waitFor(0x0A, 6, 3000));
        AppHost.waitUntil("the send dialog to close", 2000, () -> !sending.isShowing());
        // With indexes 1 to 9 taken, the colour-list timing takes index 10, type 3.
        assertFrame(lamp.timings().get(10), 3, 10);
        assertArrayEquals(new byte[]{0x7F, -1, 0, 0, 0, (byte) 128, 0, 0, 0}, copyOfRange(lamp.timings().get(10), 12, 21));

        tab.get().findViewById(R.id.add_imageview).performClick();
        // Ten timings fill the controller, so a further add is refused with a toast.
        assertEquals("Up to 10 timings", ShadowToast.getTextOfLatestToast());
        // Once the link drops, the loaded timings are cleared, and adding is refused without
        // starting the editor.
        lamp.drop();
        ShadowLooper.idleMainLooper();
        assertTrue(app.timings.isEmpty());
        tab.get().findViewById(R.id.add_imageview).performClick();
        assertEquals("No Connected", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tab.get()).getNextStartedActivityForResult());

        // Reconnecting reads all ten back, and the test expects get(2) to be index 3, the builder
        // timing, and get(9) to be index 10.
        readTimings();
        CustomizeMode read = (CustomizeMode) app.timings.get(2).getTimingModel();
        // The builder block's bytes come back as blue, mode, speed, brightness and state, and its
        // colours as the effect string with a 0 fourth field.
        assertEquals(asList(30, 3, 230, 255, 3), asList(read.getBlue(), read.getMode(), read.getSpeed(),
                read.getBrightness(), read.getState()));
        assertEquals("255,0,0,0&0,0,255,0&", read.getEffect());
        assertEquals(3, app.timings.get(9).getType());
    }

    @Test
    public void settingsSendTheChangedOrderAndPixelsThenRenameWithAPassword() throws Exception {
        // Starting from IC model 4 and 120 pixels shows which settings frames are sent only for
        // values that changed.
        lamp = new BleController(MAC, "Gemstone-1").setIcModel(4).setPixels(120).install();
        SetControllerActivity screen = settings();
        // Colour order item 2 is chosen here and is later sent as 0x03 with 2.
        AppHost.choose(screen, R.id.color_container_lin, 2);
        screen.findViewById(R.id.pixels_container_lin).performClick();
        AppHost.field(AppHost.dialog()).setText(""); // an empty count keeps the old one
        AppHost.yes();
        assertEquals("120", AppHost.text(screen, R.id.pixels_textview));
        screen.findViewById(R.id.pixels_container_lin).performClick();
        EditText pixels = AppHost.field(AppHost.dialog());
        // The field rewrites anything over 1000 while the text is being set, before OK is pressed.
        pixels.setText("1500");
        assertEquals("1000", pixels.getText().toString()); // capped
        AppHost.yes();
        screen.findViewById(R.id.save_imageView).performClick();
        AppHost.yes();
        // 1000 is 0x03E8, sent high byte first as 3, 0xE8 after the 0x04 head.
        assertFrame(lamp.waitFor(0x04, 3000), 0x04, 3, 0xE8);
        assertFrame(lamp.writes(0x03).get(0), 0x03, 2);
        assertEquals(asList(2, 1000), asList(lamp.rgbOrder(), lamp.pixels()));
        assertTrue(lamp.writes(0x35).isEmpty()); // the IC type is unchanged
        // The pixel count reaches the database after the write, so the test polls for it.
        AppHost.waitUntil("the pixels stored", 1000, () -> new ConfigModelDB(app).getConfigModel().getPixel() == 1000);

        byText(screen, "Set name and password").performClick();
        AlertDialog rename = AppHost.dialog();
        EditText name = (EditText) rename.findViewById(R.id.name_edittext);
        assertEquals("-1", name.getText().toString());
        name.setText("Attic");
        ((EditText) rename.findViewById(R.id.pwd_edittext)).setText("12345");
        AppHost.yes(rename);
        // A five-digit password is refused with a toast, and the same dialog stays usable for a
        // second try.
        assertEquals("Please enter a 6-digit password", ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.pwd_edittext)).setText("123456");
        AppHost.yes(rename);
        // Two 0x10 writes go out: the first carries the prefixed name at bytes 2..17, zero-padded
        // to 16 characters, and the second the password followed by a zero byte.
        byte[] second = lamp.waitFor(0x10, 2, 3000);
        assertEquals("GemstoneAttic\0\0\0", new String(lamp.writes(0x10).get(0), 2, 16, StandardCharsets.US_ASCII));
        assertEquals("123456\0", new String(second, 2, 7, StandardCharsets.US_ASCII));
        // The rename dialog is replaced by a reset notice, which closes within three seconds of
        // looper time and finishes the settings screen with RESULT_OK.
        AppHost.waitUntil("the reset notice", 1000, () -> ShadowDialog.getLatestDialog() != rename);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("reset bluetooth", AppHost.text(notice, R.id.tip_textView));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(notice.isShowing());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void wifiCapableControllerIsResetAndPixelModeFilesAreImported() throws Exception {
        lamp = new BleController(MAC, "Gemstone-1").setWifi(true).install();
        SetControllerActivity screen = settings();
        // With Wi-Fi the firmware update button is hidden; the next test checks the opposite case.
        assertEquals(View.GONE, screen.findViewById(R.id.update_firmware_button).getVisibility());
        screen.findViewById(R.id.wifi_Reset_button).performClick();
        AppHost.yes();
        // Reset goes out as a 0x99 write, and its Reset dialog closes on its own within two
        // seconds.
        assertNotNull(lamp.waitFor(0x99, 3000));
        Dialog reset = ShadowDialog.getLatestDialog();
        assertEquals("Reset", AppHost.text(reset, R.id.tip_textView));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(reset.isShowing());

        assertTrue(AppHost.dataFile("PixelsMode").mkdirs()); // 13 name bytes, count, r,g,b,w,bri...
        AppHost.writeData("PixelsMode", "Dusk", "44 75 73 6B 20 20 20 20 20 20 20 20 20 00 02 FF 00 00 00 80 00 FF 00 10 FF");
        // Import asks for a file type, then a file, then confirmation; the record becomes the
        // first colour list, with its five-value entries joined by & in the stored string.
        screen.findViewById(R.id.import_file_button).performClick();
        AppHost.chooseItem(0); // the first type's name is hidden (blank)
        AppHost.chooseItem(0);
        AppHost.yes();
        ColorListMode dusk = new ColorListModeDB(app).getAll().get(0);
        // trim() allows for padding in the fixed 13-byte name field.
        assertEquals("Dusk", dusk.getName().trim());
        assertEquals("255,0,0,0,128&0,255,0,16,255&", dusk.getColors());
        assertEquals("Set successed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareGoesOutInChunksAndEveryActionNeedsALink() throws Exception {
        lamp = new BleController(MAC, "Gemstone-1").install();
        SetControllerActivity screen = settings();
        // Without Wi-Fi the reset button is hidden instead.
        assertEquals(View.GONE, screen.findViewById(R.id.wifi_Reset_button).getVisibility());
        assertTrue(AppHost.dataFile("Firmwares/Old").mkdirs()); // listed, but it cannot be read
        screen.findViewById(R.id.update_firmware_button).performClick();
        // Item 1 is the unreadable directory entry and item 0 the bundled asset.
        AppHost.chooseItem(1);
        AppHost.yes();
        assertEquals("Read file failed", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.update_firmware_button).performClick();
        AppHost.chooseItem(0); // the asset
        AppHost.yes();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading firmware data", AppHost.text(loading, R.id.tip_textView));
        // The same asset is decoded with AppHost.hexBytes so the expected chunks match what the
        // app sends; each 0x0D frame holds 16 bytes, so fw.length / 16 frames are awaited.
        byte[] fw = AppHost.hexBytes(screen.getFromAssets("Application2018-06-28.dat"));
        assertNotNull(lamp.waitFor(0x0D, fw.length / 16, 25000));
        List<byte[]> frames = lamp.writes(0x0D);
        for (int k = 0; k < frames.size(); k++) {
            // Byte 1 is the chunk number cast to a byte, so it wraps after 255; bytes 2..17 hold
            // chunk k of the file.
            assertEquals((byte) k, frames.get(k)[1]);
            for (int i = 0; i < 16; i++) assertEquals(fw[16 * k + i], frames.get(k)[2 + i]);
        }
        AppHost.waitUntil("the firmware dialog to close", 1000, () -> !loading.isShowing());

        // After the link drops, each of these actions must answer with the not-connected toast and
        // open no dialog, so the latest dialog stays the one shown for the loss.
        lamp.drop();
        ShadowLooper.idleMainLooper();
        Dialog lost = ShadowDialog.getLatestDialog();
        for (View v : new View[]{screen.findViewById(R.id.pixels_container_lin), screen.findViewById(R.id.update_firmware_button),
                byText(screen, "Set name and password"), byText(screen, "Update Bluetooth module")}) {
            // Resetting the toast shadow makes each assertion depend on that click's own toast.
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
        // Confirming starts an OTA stream of 18 writes: an empty write, sixteen 20-byte packets,
        // then another empty write.
        byText(screen, "Update Bluetooth module").performClick();
        AppHost.yes();
        // Only 256 bytes are read, because 16 packets of 16 bytes cover exactly that much of the
        // module file.
        byte[] firmware = new byte[256];
        assertEquals(256, app.getAssets().open("8266_module(18).bin").read(firmware));
        AppHost.waitUntil("the OTA stream", 3000, () -> lamp.otaWrites().size() == 18);
        List<byte[]> ota = lamp.otaWrites();
        assertEquals(0, ota.get(0).length);
        assertEquals(0, ota.get(17).length);
        for (int i = 0; i < 16; i++) {
            byte[] p = ota.get(i + 1);
            assertEquals(20, p.length);
            // Packet i starts with i and 0, carries firmware bytes 16i..16i+15 at 2..17, and ends
            // with the CRC of its first 18 bytes, low byte first.
            assertFrame(p, i, 0);
            assertArrayEquals(copyOfRange(firmware, 16 * i, 16 * i + 16), copyOfRange(p, 2, 18));
            int crc = modbus(p, 18);
            assertArrayEquals(new byte[]{(byte) crc, (byte) (crc >> 8)}, copyOfRange(p, 18, 20));
        }
        // The expected result equals the CRC-16/MODBUS check value of the nine ASCII digits alone,
        // without the two trailing zero bytes.
        assertEquals(0x4B37, screen.crc16("123456789\0\0".getBytes(StandardCharsets.US_ASCII))); // the check value
        AppHost.waitUntil("the OTA dialog to close", 1000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyColourListTimingSendsOneBlackColour() throws Exception {
        lamp = new BleController(MAC, "Gemstone-1").install();
        // An empty colour string is stored as a list named None; a timing using it must still send
        // one colour, all zero.
        AppHost.storeList("None", "");
        ActivityController<TimingActivity> tab = AppHost.tab(readTimings(), "more_radiobutton", TimingActivity.class);
        tab.get().findViewById(R.id.add_imageview).performClick();
        EditTimingActivity edit = open(tab.get(), EditTimingActivity.class);
        SelectSectionActivity section = chooseMode(edit, 0, SelectSectionActivity.class);
        RecyclerView rows = section.findViewById(R.id.color_recyclerView);
        AppHost.row(rows, 0).findViewById(R.id.color_container_rel).performClick();
        assertTrue(((CheckBox) AppHost.row(rows, 0).findViewById(R.id.select_checkbox)).isChecked());
        rows.getAdapter().notifyDataSetChanged(); // rebound, the chosen row stays checked
        assertTrue(((CheckBox) AppHost.row(rows, 0).findViewById(R.id.select_checkbox)).isChecked());
        section.findViewById(R.id.save_imageView).performClick();
        AppHost.yes();
        AppHost.returnResult(edit, section);
        save(tab, edit);
        // No timings were stored, so this one takes index 1, and bytes 13..16 of its block hold
        // the single colour.
        assertNotNull(lamp.waitFor(0x0A, 2, 3000));
        assertArrayEquals(new byte[]{0, 0, 0, 0}, copyOfRange(lamp.timings().get(1), 13, 17));
    }

    @Test
    public void controllerWithoutOtaServiceConnectsAndRefusesTheModuleUpdate() throws Exception {
        // A controller built without the OTA service still connects, but the module update is
        // refused at once with a toast.
        lamp = new BleController(MAC, "Gemstone-1").setOta(false).install();
        SetControllerActivity screen = settings();
        byText(screen, "Update Bluetooth module").performClick();
        assertEquals("This controller has no OTA service", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    /** Bluetooth mode with the remembered lamp, once its timings are read. */
    private MainTabActivity readTimings() throws Exception {
        MainTabActivity tab = connect();
        // The count is captured before waiting so the lambda can read it, and the wait ends once
        // app.timings has that many entries.
        int stored = lamp.timings().size();
        AppHost.waitUntil("the timings read", 2000, () -> app.timings.size() == stored);
        return tab;
    }

    /** The settings screen as the static colour tab starts it. */
    private SetControllerActivity settings() throws Exception {
        MainTabActivity tab = readTimings();
        awaitConfig();
        StaticColorActivity sc = AppHost.tab(tab, "static_color_radiobutton", StaticColorActivity.class).get();
        sc.findViewById(R.id.setting_imageView).performClick();
        IntentForResult request = shadowOf(sc).getNextStartedActivityForResult();
        // The static tab starts settings with request code 15, and the pause keeps the settings
        // screen's first writes apart from earlier ones.
        assertEquals(15, request.requestCode);
        pause();
        return Robolectric.buildActivity(SetControllerActivity.class, request.intent).setup().get();
    }

    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // Builds the activity from the intent that from most recently started for result, so it
        // receives the same extras.
        return Robolectric.buildActivity(cls, AppHost.startedForResult(from, cls)).setup().get();
    }

    /** Saves the editor; the list is paused meanwhile, as under the tab host. */
    private static void save(ActivityController<TimingActivity> list, EditTimingActivity editor) throws Exception {
        // The list is paused around the save and resumed only after the editor's result is
        // delivered; the editor must finish on save.
        pause();
        list.pause();
        editor.findViewById(R.id.save_imageView).performClick();
        assertTrue(editor.isFinishing());
        AppHost.returnResult(list.get(), editor);
        list.resume();
    }

    /** The editor's mode row: 0 Custom (a colour list), 1 Pre-set, 2 Builder. */
    private static <T extends Activity> T chooseMode(EditTimingActivity edit, int item, Class<T> cls) {
        edit.findViewById(R.id.mode_container_lin).performClick();
        AppHost.chooseItem(item);
        T picker = open(edit, cls);
        // Each mode picker must be told type 1, and getIntExtra's default of 0 makes a missing
        // extra fail as well.
        assertEquals(1, picker.getIntent().getIntExtra("type", 0));
        return picker;
    }

    /** Builder: its slot goes back once the live frames (head, count) it sends are out. */
    private void fromBuilder(EditTimingActivity edit, int head, int frames) throws Exception {
        CustomizeModeActivity builder = chooseMode(edit, 2, CustomizeModeActivity.class);
        // The slot is returned only after the expected number of live frames with that head have
        // been written.
        assertNotNull(lamp.waitFor(head, frames, 3000));
        builder.findViewById(R.id.back_imageview).performClick();
        AppHost.yes();
        AppHost.returnResult(edit, builder);
    }

    private static void assertRow(TimingActivity list, int position, String... texts) {
        View row = row(list, position);
        int[] ids = {R.id.name_textview, R.id.week_textview, R.id.on_time_textview, R.id.off_time_textview};
        // texts must hold at least four strings, matched in order to name, week, on time and off
        // time.
        for (int i = 0; i < ids.length; i++) assertEquals(texts[i], AppHost.text(row, ids[i]));
    }

    private static View row(TimingActivity list, int position) {
        return AppHost.row(list.findViewById(R.id.recyclerView), position);
    }

    /** A timing block (the 0x0A payloads joined): type, index, 0x10, on M D h m, 0x63, off M D h m, week, mode... */
    private static byte[] block(int... values) {
        // Padded with zeros to 32 bytes, the size the tests compare stored timings against.
        return Arrays.copyOf(AppHost.bytes(values), 32);
    }

    /** CRC-16/MODBUS: reflected polynomial 0xA001, initial 0xFFFF, no final xor. */
    private static int modbus(byte[] data, int length) {
        // Each byte is xored into the low end, then eight right shifts follow, xoring 0xA001 after
        // each shift whose dropped bit was 1. The value stays within 16 bits because neither step
        // can raise it above 0xFFFF.
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    private static View byText(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        // get(0) takes the first match in the view tree and throws when there is none, so a
        // missing label fails the test.
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
