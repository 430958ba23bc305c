/*
 * Robolectric tests for WifiSetControllerActivity, run against a WifiController that AppHost
 * starts and the device list connects to. Each test calls open() first: open() starts a controller
 * named "Porch", connects it through the device list and opens the settings screen on it. The test
 * then drives the screen's views and dialogs through AppHost. Each test checks the frames the
 * controller recorded, its stored state, and what the screen and the list show afterwards. The
 * controller is shared test state and tearDown stops it. close() hands control back to the paused
 * list so its rows can be checked.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.lorsator.gemstoneLishts_WiFi.AppHost;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.db.ColorListModeDB;
import com.lorsator.gemstoneLishts_WiFi.db.CustomizeModeDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.WifiController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Controller settings (WifiSetControllerActivity) against the Wi-Fi controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetControllerTest {

    /**
     * Set by open(); tearDown relies on it being null when a test failed before starting one.
     */
    private WifiController controller;
    /**
     * Kept so close() can resume the list and the rename test can read its rows.
     */
    private ActivityController<WifiDeviceActivity> list;
    /**
     * The connected device the settings screen works on; its mode and socket are checked directly.
     */
    private DeviceSocket device;

    @After
    public void tearDown() {
        // Stops the controller so the next test can start its own.
        if (controller != null) controller.stop();
    }

    @Test
    public void renameSendsTheNameAndEveryViewShowsIt() throws Exception {
        WifiSetControllerActivity screen = open();
        assertEquals("Porch", AppHost.text(screen, R.id.name_textview).trim());
        // Tapping the name row opens a dialog with one text field; yes() confirms it.
        screen.findViewById(R.id.name_container_lin).performClick();
        AppHost.field(AppHost.dialog()).setText("Attic");
        AppHost.yes();

        // The rename is asserted on the second 0x03 frame the controller records, within 3 s.
        byte[] frame = controller.waitFor(0x03, 2, 3000);
        assertNotNull(frame);
        // The name's five bytes sit right after the command byte, and a zero byte follows them at
        // index 6.
        assertEquals("Attic", new String(frame, 1, 5, StandardCharsets.UTF_8));
        assertEquals(0, frame[6]);
        assertEquals("Attic", AppHost.text(screen, R.id.name_textview));
        assertEquals("Attic", controller.name());
        // The controller's info frame carries the name padded in bytes 15 to 29, so it is trimmed
        // before comparing.
        assertEquals("Attic", new String(controller.infoFrame(), 15, 15, StandardCharsets.UTF_8).trim());

        // Back on the list, the row must show the new name rather than "Porch".
        close(screen);
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recyclerView);
        // A RecyclerView creates no child views until it is measured and laid out, so
        // getChildAt(0) needs this pass.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals("Attic", AppHost.text(rows.getChildAt(0), R.id.device_TextView));
    }

    @Test
    public void saveSendsIcPixelsOrderAndTheNewIcData() throws Exception {
        WifiSetControllerActivity screen = open();
        assertEquals("WS2811", AppHost.text(screen, R.id.mode_textview));
        assertEquals("300", AppHost.text(screen, R.id.pixels_textview));
        // The colour order row starts at the first order string; the chooser index picked later
        // maps to the order byte in the frame.
        assertEquals(screen.getString(R.string.红绿蓝), AppHost.text(screen, R.id.color_textview));

        // Item 5 of the IC chooser is UCS2904, and the same number comes back as the controller's
        // mode.
        AppHost.choose(screen, R.id.mode_container_lin, 5);
        assertEquals("UCS2904", AppHost.text(screen, R.id.mode_textview));

        screen.findViewById(R.id.pixels_container_lin).performClick();
        EditText edit = AppHost.field(AppHost.dialog());
        edit.setText("1500");
        // The field itself caps input: typing 1500 leaves 1000 before OK is pressed.
        assertEquals("1000", edit.getText().toString());
        AppHost.yes();
        assertEquals("1000", AppHost.text(screen, R.id.pixels_textview));

        AppHost.choose(screen, R.id.color_container_lin, 2);
        assertEquals(screen.getString(R.string.绿红蓝), AppHost.text(screen, R.id.color_textview));

        screen.findViewById(R.id.save_imageView).performClick();
        // Save asks for confirmation before anything is sent.
        AppHost.yes();

        byte[] frame = controller.waitFor(0x04, 2, 3000);
        assertNotNull(frame);
        // 1000 pixels go big-endian as 0x03 0xE8 (3 * 256 + 232), then order 2 and mode 5.
        AppHost.assertFrame(frame, 0x04, 0x03, 0xE8, 2, 5, 0);
        // Because the IC changed, the save is followed by an IC data frame.
        byte[] ic = controller.waitFor(0xFE, 3000);
        assertNotNull(ic);
        assertEquals(0x0F, ic[1]);
        assertEquals(1, ic[6]);
        // The 1024 bytes from index 7 must equal the hex asset for the chosen IC, parsed the same
        // way.
        assertArrayEquals(AppHost.hexBytes(screen.getFromAssets("UCS2904_WIFI.dat")), Arrays.copyOfRange(ic, 7, 7 + 1024));
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        // A progress dialog covers the IC upload; the asserts below run only after it closes.
        AppHost.waitUntil("the IC dialog to close", 3000, () -> !loading.isShowing());
        // A second IC frame within 200 ms would mean the data was sent twice.
        assertNull(controller.waitFor(0xFE, 2, 200));
        assertEquals(1000, controller.pixels());
        assertEquals(2, controller.sequence());
        assertEquals(5, controller.mode());
        // The app's own copy of the device mode follows the save as well.
        assertEquals(5, device.getDevice_mode());
    }

    @Test
    public void updateFirmwareOffersBothSourcesAndUploadsTheChosenFile() throws Exception {
        WifiSetControllerActivity screen = open();
        byte[] firmware = new byte[1500];
        // A repeating byte pattern, so a shifted or truncated upload fails the comparison below.
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);
        // Firmware files are read as hex text from the Firmwares data directory.
        AppHost.writeData("Firmwares", "Application2019-01-01.dat", hex(firmware));

        screen.findViewById(R.id.update_firmware_button).performClick();
        ListView items = AppHost.dialog().getListView();
        assertEquals(2, items.getAdapter().getCount());
        // Item 0 is always the built-in firmware and files found on disk follow it, so item 1 is
        // the file written above.
        assertEquals(WifiGlobalVariable.firmwareName, items.getAdapter().getItem(0));
        assertEquals("Application2019-01-01.dat", items.getAdapter().getItem(1));
        AppHost.chooseItem(1);
        AppHost.yes();

        assertEquals(Boolean.TRUE, controller.waitForUpload(10000));
        assertEquals(0xEF, controller.lastUploadKind());
        // Only the first 1500 bytes are compared, so the result does not depend on how long the
        // upload buffer is.
        assertArrayEquals(firmware, Arrays.copyOf(controller.lastUploadData(), firmware.length));
    }

    @Test
    public void cancellingAFirmwareUpdateStopsItsFrames() throws Exception {
        WifiSetControllerActivity screen = open();
        // 3000 zero bytes are enough that the upload needs more than one 0xFE frame.
        AppHost.writeData("Firmwares", "Application2019-01-01.dat", hex(new byte[3000]));
        screen.findViewById(R.id.update_firmware_button).performClick();
        AppHost.chooseItem(1);
        AppHost.yes();
        assertNotNull(controller.waitFor(0xFE, 3000));
        // This second yes answers the dialog shown while the upload runs and cancels it.
        AppHost.yes();
        Thread.sleep(2500);
        // After 2.5 s of waiting, the first 0xFE frame is still the only one recorded.
        assertEquals(1, controller.commands(0xFE).size());
    }

    @Test
    public void importTurnsPixelsModeFilesIntoColourListsAndReplacesCustomSlots() throws Exception {
        WifiSetControllerActivity screen = open();
        screen.findViewById(R.id.import_file_button).performClick();
        // Item 1 picks the CustomizeMode files; with none written yet, the chooser title is the
        // not-found string.
        AppHost.chooseItem(1);
        assertEquals(screen.getString(R.string.未找到文件), AppHost.text(AppHost.dialog(), android.support.v7.appcompat.R.id.alertTitle));
        // PixelsMode (FileService.savePix): name padded to 13 bytes, count (2 bytes), then r,g,b,w,brightness each
        AppHost.writeData("PixelsMode", "Dusk", "44 75 73 6B 20 20 20 20 20 20 20 20 20 00 02 FF 00 00 00 80 00 FF 00 10 FF");
        AppHost.writeData("PixelsMode", "Dawn", "44 61 77 6E 20 20 20 20 20 20 20 20 20 00 01 01 02 03 04 05");
        // CustomizeMode: 65-byte records of name[15], r, g, b, w, mode, direction, 3 unused, count, colours r,g,b,w
        byte[] file = new byte[130];
        // The record has 15 name bytes, then 10, 20, 30, 40, mode 3, direction 1, three zeros and
        // count 2, followed by two four-byte colours.
        byte[] glowRecord = {'G', 'l', 'o', 'w', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 20, 30, 40, 3, 1, 0, 0, 0, 2,
                1, 2, 3, 4, 5, 6, 7, 8};
        System.arraycopy(glowRecord, 0, file, 0, glowRecord.length);
        // Only the name byte is set, so record two has a count of zero.
        file[65] = 'Z'; // second record: no colours
        AppHost.writeData("CustomizeMode", "slots", hex(file));
        CustomizeModeDB slots = new CustomizeModeDB(screen);
        CustomizeMode edited = slots.getAll().get(50);
        edited.setName("Mine");
        // Slot 50 is renamed before importing, to show that the import overwrites slots the file
        // does not cover.
        slots.update(edited);

        screen.findViewById(R.id.import_file_button).performClick();
        AppHost.chooseItem(0);
        // The file list order is not fixed, so the position of "Dusk" is looked up before it is
        // chosen.
        int dusk = "Dusk".equals(AppHost.dialog().getListView().getAdapter().getItem(0)) ? 0 : 1;
        AppHost.chooseItem(dusk);
        AppHost.yes();
        List<ColorListMode> lists = new ColorListModeDB(screen).getAll();
        assertEquals(1, lists.size());
        assertEquals("Dusk", lists.get(0).getName().trim());
        // Each five-byte colour turns into one "r,g,b,w,brightness&" entry. "Dawn" was not chosen,
        // so only one list exists.
        assertEquals("255,0,0,0,128&0,255,0,16,255&", lists.get(0).getColors());

        screen.findViewById(R.id.import_file_button).performClick();
        AppHost.chooseItem(1);
        // A CustomizeMode import applies on selection, with no confirmation step.
        AppHost.chooseItem(0);
        List<CustomizeMode> modes = slots.getAll();
        // All 100 slots remain after the import; records 0 and 1 come from the file and the rest
        // are reset.
        assertEquals(100, modes.size());
        CustomizeMode glow = modes.get(0);
        assertTrue(glow.getName().startsWith("Glow"));
        assertEquals(Arrays.asList(10, 20, 30, 40, 3, 1), Arrays.asList(glow.getRed(), glow.getGreen(),
                glow.getBlue(), glow.getWhite(), glow.getMode(), glow.getDirection()));
        assertEquals("1,2,3,4&5,6,7,8&", glow.getEffect());
        // A record with no colours gets the "Undefined" effect.
        assertEquals("Undefined", modes.get(1).getEffect());
        assertEquals("Undefined", modes.get(50).getName());
        assertEquals("Set successed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiResetAsksThenSendsResetAndShowsResetForTwoSeconds() throws Exception {
        WifiSetControllerActivity screen = open();
        screen.findViewById(R.id.wifi_Reset_button).performClick();
        AppHost.yes();

        // The reset is sent once the confirmation is accepted, and the dialog shown afterwards
        // carries the tip text.
        assertNotNull(controller.waitFor(0x99, 2, 3000));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Reset", AppHost.text(progress, R.id.tip_textView));
        // Advancing the main looper 1.9 s and then 0.2 s more brackets the two-second close from
        // both sides.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertTrue(progress.isShowing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(progress.isShowing());
    }

    @Test
    public void unchangedIcSendsNoIcDataEmptyPixelsAreIgnoredAndRowsNeedAConnection() throws Exception {
        WifiSetControllerActivity screen = open();
        screen.findViewById(R.id.pixels_container_lin).performClick();
        // Confirming an empty field must keep the current pixel count of 300.
        AppHost.field(AppHost.dialog()).setText("");
        AppHost.yes();
        assertEquals("300", AppHost.text(screen, R.id.pixels_textview));

        screen.findViewById(R.id.save_imageView).performClick();
        AlertDialog confirm = AppHost.dialog();
        AppHost.yes(confirm);
        byte[] frame = controller.waitFor(0x04, 2, 3000);
        // 300 is 0x01 0x2C; order 0 and mode 4 are the unchanged values the screen opened with.
        assertArrayEquals(new byte[]{0x04, 0x01, 0x2C, 0, 4}, Arrays.copyOf(frame, 5));
        // With the IC unchanged, no progress dialog opens after the confirmation, and no IC frame
        // follows within 300 ms.
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertNull(controller.waitFor(0xFE, 300));

        // Dropping the socket makes every setting row refuse with the not-connected toast.
        device.getSocketClient().disconnect();
        ShadowLooper.idleMainLooper();
        for (int id : new int[]{R.id.name_container_lin, R.id.mode_container_lin, R.id.pixels_container_lin,
                R.id.color_container_lin, R.id.save_imageView, R.id.update_firmware_button}) {
            // The toast record is reset before each click, so every control has to raise its own
            // toast.
            ShadowToast.reset();
            screen.findViewById(id).performClick();
            assertEquals(screen.getString(R.string.未连接), ShadowToast.getTextOfLatestToast());
        }
        // None of the six clicks opened a dialog.
        assertSame(confirm, AppHost.dialog());
    }

    // ------------------------------------------------------------------ helpers

    /** Device list finds and connects the controller; the settings screen opens on it as the current device. */
    private WifiSetControllerActivity open() throws Exception {
        // The name "Porch" is what the first test expects the screen to show at the start.
        controller = AppHost.startController().setName("Porch");
        list = AppHost.deviceList();
        device = AppHost.currentDevice(controller);
        // Pausing the list mirrors its state while the settings screen is in front; close()
        // resumes it.
        list.pause();
        return Robolectric.buildActivity(WifiSetControllerActivity.class,
                new Intent(list.get(), WifiSetControllerActivity.class)).setup().get();
    }

    private void close(WifiSetControllerActivity screen) {
        // The back arrow must finish the screen without any further prompt.
        screen.findViewById(R.id.back_imageView).performClick();
        assertTrue(screen.isFinishing());
        // Resuming the list and idling its looper lets it redraw rows with any changed name.
        list.resume();
        ShadowLooper.idleMainLooper();
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        // Bytes are masked to 0 to 255 and written as two uppercase hex digits separated by
        // spaces, e.g. {0x0A, (byte) 0xFF} gives "0A FF".
        for (byte x : bytes) b.append(b.length() == 0 ? "" : " ").append(String.format("%02X", x & 0xFF));
        return b.toString();
    }
}
