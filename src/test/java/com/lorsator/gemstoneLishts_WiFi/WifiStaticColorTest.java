/*
 * Drives the static colour tab of the Wi-Fi app, going from splash to tab host, against a
 * controller that records every frame. It checks the 0x05 (RGB) and 0x30 (RGBW) frames for colour,
 * brightness and switch changes, the preset grid with its colour picker, and the firmware update
 * dialog. openStaticColour walks splash, device list and tab host, and keeps rows, host and
 * tabController in fields so that reconnectAs, the recreate steps and the customize tab can reuse
 * them. expect clears the log, runs an action and waits for a matching frame prefix, so each check
 * sees only frames that action caused.
 */
package com.lorsator.gemstoneLishts_WiFi;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiChooseColorActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiCustomizeModeActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiDeviceActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiMainTabActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiSetControllerActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiSplashActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiStaticColorActivity;
import com.lorsator.gemstoneLishts_WiFi.bean.StaticColor;
import com.lorsator.gemstoneLishts_WiFi.db.StaticColorDB;
import com.rey.material.widget.Slider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import standin.WifiController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Static colour tab, presets, colour picker and firmware update against the Wi-Fi controller stand-in.
 * Native graphics, so that the preview circle can be read back as drawn.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class WifiStaticColorTest {

    private WifiController controller;
    private final MainApplication app = AppHost.app();
    /**
     * The device list's rows, kept so that reconnectAs can tap the controller's row again after a
     * drop.
     */
    private RecyclerView rows;
    /**
     * Kept so the failed-upload test can open the customize tab in the same host.
     */
    private TabActivity host;
    /**
     * Kept so the tab can be recreated, as on a screen turn, while the picker is open.
     */
    private ActivityController<WifiStaticColorActivity> tabController;

    @After
    public void tearDown() {
        if (controller != null) controller.stop();
    }

    @Test
    public void wheelBrightnessAndSwitchDriveAnRgbControllerAndThePreview() throws Exception {
        WifiStaticColorActivity tab = openStaticColour(AppHost.startController());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);          // 2018-10-19 is current: no offer
        View preview = tab.findViewById(R.id.circle_view);
        final ImageView wheel = tab.findViewById(R.id.color_imageView);
        final SeekBar brightness = tab.findViewById(R.id.brightness_seekbar);
        final SwitchCompat on = tab.findViewById(R.id.static_switchCompat);

        expect(() -> AppHost.touch(wheel, 120, 120, 0, 0, 0), 0x05, 0xC0, 0x80, 0x40, 0);   // the (placeholder) wheel's colour
        assertEquals(Color.rgb(0xC0, 0x80, 0x40), shown(preview));
        // The scaled values are truncated: 192*128/255 = 96.4 gives 96, 128*128/255 = 64.3 gives
        // 64, and 64*128/255 = 32.1 gives 32.
        expect(() -> brightness.setProgress(128), 0x05, 96, 64, 32, 0);        // each channel * 128/255
        assertEquals(Color.rgb(96, 64, 32), shown(preview));
        // Off sends all zeros. Switching on again restores the scaled 96,64,32 rather than the
        // full-brightness colour.
        expect(on::performClick, 0x05, 0, 0, 0, 0);
        assertFalse(app.getCurrentDevice().isLighted());
        expect(on::performClick, 0x05, 96, 64, 32, 0);
        assertTrue(app.getCurrentDevice().isLighted());
    }

    @Test
    public void rgbControllersGet05AndRgbwControllersGet30WithWhite() throws Exception {
        WifiStaticColorActivity tab = openStaticColour(AppHost.startController());
        final RecyclerView presets = tab.findViewById(R.id.recyclerView);
        final SeekBar brightness = tab.findViewById(R.id.brightness_seekbar);
        final SwitchCompat on = tab.findViewById(R.id.static_switchCompat);
        // Mode 4 is the RGB case. Modes 5 and 6 are reached by reconnecting with the controller
        // reporting that mode.
        for (int mode : new int[]{4, 5, 6}) {
            if (mode != 4) reconnectAs(mode);
            // w multiplies the white byte so one set of expected values serves both cases; with
            // mode 4 white is always 0.
            int head = mode == 4 ? 0x05 : 0x30, w = mode == 4 ? 0 : 1;
            // preset 6 is white on every channel (255,255,255,255)
            expect(() -> AppHost.touch(presets, 6, 0), head, 0xFF, 0xFF, 0xFF, 0xFF * w);
            // 255*128/255 = 128 on every channel, white included for RGBW.
            expect(() -> brightness.setProgress(128), head, 128, 128, 128, 128 * w);
            expect(on::performClick, head, 0, 0, 0, 0);
        }
    }

    @Test
    public void presetsAreSentEditedInThePickerStoredAndEmptied() throws Exception {
        final WifiStaticColorActivity tab = openStaticColour(AppHost.startController());
        final RecyclerView presets = tab.findViewById(R.id.recyclerView);
        expect(() -> AppHost.touch(presets, 0, 0), 0x05, 0xFF, 0, 0, 0);               // preset 0 is red

        // long-press the empty slot 8: the picker opens on it and previews live on the controller
        WifiChooseColorActivity picker = pick(tab, presets, 8, 0x05, 0xFF, 0xFF, 0xFF, 0);
        // The delete icon is hidden for an empty slot; it shows again for the stored preset
        // further on.
        assertEquals(View.GONE, picker.findViewById(R.id.delete_imageView).getVisibility());
        final Slider red = picker.findViewById(R.id.red_slider), bright = picker.findViewById(R.id.brightness_slider);
        // Red 100 replaces 255, while green and blue stay at 255.
        expect(() -> red.setValue(100, false), 0x05, 100, 0xFF, 0xFF, 0);
        // Brightness 128 scales the raw 100,255,255: 100*128/255 = 50 and 255*128/255 = 128.
        expect(() -> bright.setValue(128, false), 0x05, 50, 128, 128, 0);
        assertEquals(Color.rgb(50, 128, 128), shown(picker.findViewById(R.id.circle_view)));
        final ImageView wheel = picker.findViewById(R.id.choose_color_imageView);
        // The wheel picks 0xC0,0x80,0x40, which is sent already scaled by the brightness 128 to
        // 96,64,32.
        expect(() -> AppHost.touch(wheel, 120, 120, 0, 0, 0), 0x05, 96, 64, 32, 0);
        picker.findViewById(R.id.ok_imageview).performClick();
        // the screen turned while the picker was open: the recreated tab takes the result for slot 8
        WifiStaticColorActivity turned = tabController.recreate().get();
        RecyclerView grid = turned.findViewById(R.id.recyclerView);
        answer(turned, picker);
        // The preset is stored unscaled, with the brightness 128 kept in its own field and white
        // 0.
        assertPreset(8, 0xC0, 0x80, 0x40, 0, 128);
        // The grid cell shows the scaled colour, not the stored raw one.
        assertEquals(Color.rgb(96, 64, 32), ((ColorDrawable) AppHost.presetCell(grid, 8).getBackground()).getColor());

        // the delete icon of a stored preset empties the slot again: the grid shows the "+" cell
        picker = pick(turned, grid, 8, 0x05, 96, 64, 32, 0);
        picker.findViewById(R.id.delete_imageView).performClick();
        answer(turned, picker);
        // An emptied slot stores -1 in each channel and brightness 255.
        assertPreset(8, -1, -1, -1, -1, 255);
        assertEquals(R.mipmap.add, shadowOf(AppHost.presetCell(grid, 8).getDrawable()).getCreatedFromResId());
        assertEquals(Color.WHITE, ((ColorDrawable) AppHost.presetCell(grid, 8).getBackground()).getColor());
    }

    @Test
    public void settingsIconOpensTheControllerSettings() throws Exception {
        WifiStaticColorActivity tab = openStaticColour(AppHost.startController());
        tab.findViewById(R.id.setting_imageView).performClick();
        Intent settings = AppHost.started(tab, WifiSetControllerActivity.class);
        Activity screen = Robolectric.buildActivity(WifiSetControllerActivity.class, settings).setup().get();
        // The settings screen names the IC of the controller that is connected.
        assertEquals("WS2811", AppHost.text(screen, R.id.mode_textview));
    }

    @Test
    public void oldFirmwareIsOfferedAndUploadedInFramesWithSums() throws Exception {
        // The controller reports an older firmware, so the update offer appears on opening.
        openStaticColour(AppHost.startController().setFirmware("2018-01-01"));
        Dialog progress = acceptUpdate();
        // Waits up to 15 s for the upload to finish; TRUE means the controller accepted it.
        assertEquals(Boolean.TRUE, controller.waitForUpload(15000));
        byte[] fw = firmwareAsset();                 // 1500 bytes: a full chunk and a part chunk
        List<byte[]> frames = controller.commands(0xFE);
        // Three 0xFE frames: two 1024-byte chunks of the firmware and a last frame carrying its
        // sum.
        assertEquals(3, frames.size());
        byte all = 0;
        // An 8-bit running sum of every firmware byte; byte addition wraps modulo 256.
        for (byte b : fw) all += b;
        for (int k = 0; k < 3; k++) {
            byte[] f = frames.get(k);
            byte sum = 0;
            // The frame checksum is the byte sum of the 7-byte header and 1024 data bytes, stored
            // in the frame's last byte.
            for (int i = 0; i < 1031; i++) sum += f[i];
            // The header ends with the frame number k+1, counting from 1.
            AppHost.assertFrame(f, 0xFE, 0xEF, 0, 0, 2, 0, k + 1);
            assertEquals(sum, f[1031]);
            // Chunk 0 is bytes 0 to 1023, chunk 1 is bytes 1024 to 1499 (476 bytes), and chunk 2
            // is the single sum byte. Arrays.copyOf pads each one to 1024 with zeros.
            byte[] data = k < 2 ? Arrays.copyOfRange(fw, k * 1024, Math.min(fw.length, k * 1024 + 1024)) : new byte[]{all};
            assertArrayEquals(Arrays.copyOf(data, 1024), Arrays.copyOfRange(f, 7, 1031));
        }
        assertResult(progress, R.string.升级固件成功);
    }

    @Test
    public void failedFirmwareIsReportedAndLaterSendsStillReachTheController() throws Exception {
        // The controller rejects any upload, so the failure path runs.
        openStaticColour(AppHost.startController().setFirmware("2018-01-01").setRejectUploads(true));
        Dialog progress = acceptUpdate();
        assertEquals(Boolean.FALSE, controller.waitForUpload(15000));
        assertResult(progress, R.string.升级固件失败);
        // the result shut the shared sender down; the customize tab's switch sends through it
        final WifiCustomizeModeActivity custom = AppHost.tab(host, "custom_modebutton", WifiCustomizeModeActivity.class).get();
        // Clears any frames left from the update, so only the switch's frame can satisfy the wait.
        controller.clearCommands();
        custom.findViewById(R.id.customize_switchCompat).performClick();
        assertTrue(controller.waitFor(0x08, 3000) != null);
    }

    // ------------------------------------------------------------------ the app as the user drives it

    /** Splash -> device list (finds and connects the controller) -> row tap -> device screen -> static colour tab. */
    private WifiStaticColorActivity openStaticColour(WifiController started) throws Exception {
        controller = started;
        AppHost.grantWifiPermissions();
        Activity splash = Robolectric.buildActivity(WifiSplashActivity.class).setup().get();
        AppHost.joinWifi("HomeRouter", WifiController.host());
        // Runs three seconds of main-looper time so the splash gets to start the device list,
        // whose intent is read next.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        WifiDeviceActivity list = Robolectric.buildActivity(WifiDeviceActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        rows = list.findViewById(R.id.recyclerView);
        // openController taps the list and returns the intent that opens the tab host.
        host = Robolectric.buildActivity(WifiMainTabActivity.class, AppHost.openController(list)).setup().get();
        tabController = AppHost.tab(host, "static_color_radiobutton", WifiStaticColorActivity.class);
        return tabController.get();
    }

    /** The link drops, the controller comes back as another IC mode, and the user taps its row again. */
    private void reconnectAs(final int mode) throws Exception {
        // Set before the drop so that the reconnected controller reports the new mode.
        controller.setMode(mode);
        final DeviceSocket device = app.getCurrentDevice();
        device.getSocketClient().disconnect();
        // Tapping the row before the drop is seen would act on a live link, so the test waits for
        // it first.
        AppHost.waitUntil("the drop", 5000, () -> !device.connected());
        AppHost.touch(rows, 0, 0);
        // Waits for both the link and the new mode, since the mode is read after connecting.
        AppHost.waitUntil("mode " + mode, 10000, () -> device.connected() && device.getDevice_mode() == mode);
    }

    /** Long-presses a preset and opens the picker it starts; the picker sends its starting colour. */
    private WifiChooseColorActivity pick(Activity tab, final RecyclerView presets, final int slot, int... firstFrame)
            throws Exception {
        AppHost.touch(presets, slot, 1000);
        final Intent intent = AppHost.startedForResult(tab, WifiChooseColorActivity.class);
        // The picker opened from a preset carries type 0.
        assertEquals(0, intent.getIntExtra("type", -1));
        final WifiChooseColorActivity[] picker = new WifiChooseColorActivity[1];
        // A one-element array holds the picker, because a lambda cannot assign a local variable.
        expect(() -> picker[0] = Robolectric.buildActivity(WifiChooseColorActivity.class, intent).setup().get(), firstFrame);
        return picker[0];
    }

    /** Hands the picker's result back to the tab that asked for it. */
    private void answer(Activity tab, Activity picker) {
        assertTrue(picker.isFinishing());
        AppHost.returnResult(tab, picker);
        // Lets the main-looper work posted by the result run before the database and grid are
        // read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The update dialog is up: its 确定 starts the upload under a progress dialog. */
    private Dialog acceptUpdate() {
        AlertDialog offer = AppHost.dialog();
        // The dialog's title and message identify it as the firmware update offer.
        assertEquals(app.getString(R.string.更新固件), AppHost.text(offer, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(app.getString(R.string.发现最新固件版本), AppHost.text(offer, android.R.id.message));
        AppHost.yes(offer);
        return ShadowDialog.getLatestDialog();
    }

    private void assertResult(final Dialog progress, int text) throws Exception {
        final String want = app.getString(text);
        // Polls the progress dialog's visible text, since the result arrives from the upload
        // asynchronously.
        AppHost.waitUntil(want, 5000, () -> shadowOf(progress.getWindow().getDecorView()).innerText().contains(want));
        // After the result, the progress dialog shows a positive button labelled with the confirm
        // string.
        assertEquals(app.getString(R.string.确定), ((android.app.AlertDialog) progress).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    // ------------------------------------------------------------------ observing

    private interface Action {
        /**
         * Unlike Runnable, run may throw checked exceptions, so the actions can call helpers that
         * declare them.
         */
        void run() throws Exception;
    }

    /** Does the action and waits until the controller's last frame with this head starts with these bytes. */
    private void expect(Action action, final int... frame) throws Exception {
        final byte[] want = AppHost.bytes(frame);
        // Cleared first so that a frame from an earlier action can never satisfy the wait.
        controller.clearCommands();
        action.run();
        AppHost.waitUntil("frame " + Arrays.toString(frame), 3000, () -> {
            List<byte[]> got = controller.commands(frame[0]);
            // Only the latest frame with this head counts, and only its first want.length bytes
            // are compared; earlier frames and trailing bytes are ignored.
            return !got.isEmpty() && Arrays.equals(want, Arrays.copyOf(got.get(got.size() - 1), want.length));
        });
    }

    private void assertPreset(int slot, int r, int g, int b, int w, int brightness) {
        StaticColorDB db = new StaticColorDB(app);
        StaticColor c = db.getAll().get(slot);
        // Closed right after the read, so the test leaves no database handle open.
        db.close();
        assertArrayEquals(new int[]{r, g, b, w, brightness},
                new int[]{c.getRed(), c.getGreen(), c.getBlue(), c.getWhite(), c.getBrightness()});
    }

    /** The colour at the centre of a view as drawn (the preview circle). */
    private static int shown(View view) {
        // Drawing into a bitmap needs the native graphics mode set on the class, so the pixel
        // matches what is shown on screen.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private byte[] firmwareAsset() throws Exception {
        try (InputStream in = app.getAssets().open("Application2018-10-19.dat")) {
            // The \A delimiter makes the whole asset one token. It is trimmed and parsed from hex
            // text into the raw firmware bytes.
            return AppHost.hexBytes(new Scanner(in).useDelimiter("\\A").next().trim());
        }
    }
}
