package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.AppHost;
import com.lorsator.gemstoneLishts_WiFi.MainApplication;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.WifiController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Controller settings (WifiSetControllerActivity) against the Wi-Fi controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetControllerTest {

    private WifiController controller;
    private ActivityController<WifiDeviceActivity> list;
    private DeviceSocket device;

    @After
    public void tearDown() {
        if (controller != null) controller.stop();
    }

    @Test
    public void renameSendsTheNameAndEveryViewShowsIt() throws Exception {
        WifiSetControllerActivity screen = open();
        assertEquals("Porch", text(screen, R.id.name_textview).trim());
        screen.findViewById(R.id.name_container_lin).performClick();
        AlertDialog dialog = latest();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Attic");
        yes(dialog);

        byte[] frame = controller.waitFor(0x03, 2, 3000);
        assertNotNull(frame);
        assertEquals("Attic", new String(frame, 1, 5, StandardCharsets.UTF_8));
        assertEquals(0, frame[6]);
        assertEquals("Attic", text(screen, R.id.name_textview));
        assertEquals("Attic", controller.name());
        assertEquals("Attic", new String(controller.infoFrame(), 15, 15, StandardCharsets.UTF_8).trim());

        close(screen);
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recyclerView);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals("Attic", ((TextView) rows.getChildAt(0).findViewById(R.id.device_TextView)).getText().toString());
    }

    @Test
    public void saveSendsIcPixelsOrderAndTheNewIcData() throws Exception {
        WifiSetControllerActivity screen = open();
        assertEquals("WS2811", text(screen, R.id.mode_textview));
        assertEquals("300", text(screen, R.id.pixels_textview));
        assertEquals(screen.getString(R.string.红绿蓝), text(screen, R.id.color_textview));

        screen.findViewById(R.id.mode_container_lin).performClick();
        pickFromPopup(5);
        assertEquals("UCS2904", text(screen, R.id.mode_textview));

        screen.findViewById(R.id.pixels_container_lin).performClick();
        AlertDialog pixels = latest();
        EditText edit = find(pixels.getWindow().getDecorView(), EditText.class);
        edit.setText("1500");
        assertEquals("1000", edit.getText().toString());
        yes(pixels);
        assertEquals("1000", text(screen, R.id.pixels_textview));

        screen.findViewById(R.id.color_container_lin).performClick();
        pickFromPopup(2);
        assertEquals(screen.getString(R.string.绿红蓝), text(screen, R.id.color_textview));

        screen.findViewById(R.id.save_imageView).performClick();
        yes(latest());

        byte[] frame = controller.waitFor(0x04, 2, 3000);
        assertNotNull(frame);
        assertArrayEquals(new byte[]{0x04, 0x03, (byte) 0xE8, 2, 5, 0}, Arrays.copyOf(frame, 6));
        byte[] ic = controller.waitFor(0xFE, 3000);
        assertNotNull(ic);
        assertEquals(0x0F, ic[1]);
        assertEquals(1, ic[6]);
        assertArrayEquals(hexAsset(screen, "UCS2904_WIFI.dat"), Arrays.copyOfRange(ic, 7, 7 + 1024));
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        AppHost.waitUntil("the IC dialog to close", 3000, () -> !loading.isShowing());
        assertNull(controller.waitFor(0xFE, 2, 200));
        assertEquals(1000, controller.pixels());
        assertEquals(2, controller.sequence());
        assertEquals(5, controller.mode());
        assertEquals(5, device.getDevice_mode());
    }

    @Test
    public void updateFirmwareOffersBothSourcesAndUploadsTheChosenFile() throws Exception {
        WifiSetControllerActivity screen = open();
        byte[] firmware = new byte[1500];
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);
        write("Firmwares", "Application2019-01-01.dat", hex(firmware));

        screen.findViewById(R.id.update_firmware_button).performClick();
        AlertDialog choose = latest();
        ListView items = choose.getListView();
        assertEquals(2, items.getAdapter().getCount());
        assertEquals(WifiGlobalVariable.firmwareName, items.getAdapter().getItem(0));
        assertEquals("Application2019-01-01.dat", items.getAdapter().getItem(1));
        items.performItemClick(null, 1, 1);
        yes(latest());

        assertEquals(Boolean.TRUE, controller.waitForUpload(10000));
        assertEquals(0xEF, controller.lastUploadKind());
        assertArrayEquals(firmware, Arrays.copyOf(controller.lastUploadData(), firmware.length));
    }

    @Test
    public void importTurnsPixelsModeFilesIntoColourListsAndReplacesCustomSlots() throws Exception {
        WifiSetControllerActivity screen = open();
        screen.findViewById(R.id.import_file_button).performClick();
        latest().getListView().performItemClick(null, 1, 1);
        assertEquals(screen.getString(R.string.未找到文件), title(latest()));
        // PixelsMode (FileService.savePix): name padded to 13 bytes, count (2 bytes), then r,g,b,w,brightness each
        write("PixelsMode", "Dusk", "44 75 73 6B 20 20 20 20 20 20 20 20 20 00 02 FF 00 00 00 80 00 FF 00 10 FF");
        write("PixelsMode", "Dawn", "44 61 77 6E 20 20 20 20 20 20 20 20 20 00 01 01 02 03 04 05");
        // CustomizeMode: 65-byte records of name[15], r, g, b, w, mode, direction, 3 unused, count, colours r,g,b,w
        byte[] file = new byte[130];
        byte[] glowRecord = {'G', 'l', 'o', 'w', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 20, 30, 40, 3, 1, 0, 0, 0, 2,
                1, 2, 3, 4, 5, 6, 7, 8};
        System.arraycopy(glowRecord, 0, file, 0, glowRecord.length);
        file[65] = 'Z'; // second record: no colours
        write("CustomizeMode", "slots", hex(file));
        CustomizeModeDB slots = new CustomizeModeDB(screen);
        CustomizeMode edited = slots.getAll().get(50);
        edited.setName("Mine");
        slots.update(edited);

        screen.findViewById(R.id.import_file_button).performClick();
        latest().getListView().performItemClick(null, 0, 0);
        AlertDialog pick = latest();
        int dusk = "Dusk".equals(pick.getListView().getAdapter().getItem(0)) ? 0 : 1;
        pick.getListView().performItemClick(null, dusk, dusk);
        yes(pick);
        List<ColorListMode> lists = new ColorListModeDB(screen).getAll();
        assertEquals(1, lists.size());
        assertEquals("Dusk", lists.get(0).getName().trim());
        assertEquals("255,0,0,0,128&0,255,0,16,255&", lists.get(0).getColors());

        screen.findViewById(R.id.import_file_button).performClick();
        latest().getListView().performItemClick(null, 1, 1);
        latest().getListView().performItemClick(null, 0, 0);
        List<CustomizeMode> modes = slots.getAll();
        assertEquals(100, modes.size());
        CustomizeMode glow = modes.get(0);
        assertTrue(glow.getName().startsWith("Glow"));
        assertEquals(Arrays.asList(10, 20, 30, 40, 3, 1), Arrays.asList(glow.getRed(), glow.getGreen(),
                glow.getBlue(), glow.getWhite(), glow.getMode(), glow.getDirection()));
        assertEquals("1,2,3,4&5,6,7,8&", glow.getEffect());
        assertEquals("Undefined", modes.get(1).getEffect());
        assertEquals("Undefined", modes.get(50).getName());
        assertEquals("Set successed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiResetAsksThenSendsResetAndShowsResetForTwoSeconds() throws Exception {
        WifiSetControllerActivity screen = open();
        screen.findViewById(R.id.wifi_Reset_button).performClick();
        AlertDialog ask = latest();
        yes(ask);

        assertNotNull(controller.waitFor(0x99, 2, 3000));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Reset", ((TextView) progress.findViewById(R.id.tip_textView)).getText().toString());
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertTrue(progress.isShowing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(progress.isShowing());
    }

    @Test
    public void unchangedIcSendsNoIcDataEmptyPixelsAreIgnoredAndRowsNeedAConnection() throws Exception {
        WifiSetControllerActivity screen = open();
        screen.findViewById(R.id.pixels_container_lin).performClick();
        AlertDialog pixels = latest();
        find(pixels.getWindow().getDecorView(), EditText.class).setText("");
        yes(pixels);
        assertEquals("300", text(screen, R.id.pixels_textview));

        screen.findViewById(R.id.save_imageView).performClick();
        AlertDialog confirm = latest();
        yes(confirm);
        byte[] frame = controller.waitFor(0x04, 2, 3000);
        assertArrayEquals(new byte[]{0x04, 0x01, 0x2C, 0, 4}, Arrays.copyOf(frame, 5));
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertNull(controller.waitFor(0xFE, 300));

        device.getSocketClient().disconnect();
        ShadowLooper.idleMainLooper();
        for (int id : new int[]{R.id.name_container_lin, R.id.mode_container_lin, R.id.pixels_container_lin,
                R.id.color_container_lin, R.id.save_imageView, R.id.update_firmware_button}) {
            ShadowToast.reset();
            screen.findViewById(id).performClick();
            assertEquals(screen.getString(R.string.未连接), ShadowToast.getTextOfLatestToast());
        }
        assertSame(confirm, latest());
    }

    // ------------------------------------------------------------------ helpers

    /** Device list finds and connects the controller; the settings screen opens on it as the current device. */
    private WifiSetControllerActivity open() throws Exception {
        controller = AppHost.startController().setName("Porch");
        final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list = Robolectric.buildActivity(WifiDeviceActivity.class).setup();
        AppHost.joinWifi("HomeRouter", WifiController.host());
        AppHost.waitUntil("a connected controller", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return app.getDeviceSocketList().size() == 1 && app.getDeviceSocketList().get(0).connected();
            }
        });
        assertNotNull(controller.waitFor(0x09, 3000));
        device = app.getDeviceSocketList().get(0);
        app.setCurrent_Device(device);
        list.pause();
        return Robolectric.buildActivity(WifiSetControllerActivity.class,
                new Intent(list.get(), WifiSetControllerActivity.class)).setup().get();
    }

    private void close(WifiSetControllerActivity screen) {
        screen.findViewById(R.id.back_imageView).performClick();
        assertTrue(screen.isFinishing());
        list.resume();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latest() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pickFromPopup(int position) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView listView = (ListView) popup.getContentView().findViewById(R.id.mode_listview);
        listView.performItemClick(null, position, position);
        assertFalse(popup.isShowing());
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String text(WifiSetControllerActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(b.length() == 0 ? "" : " ").append(String.format("%02X", x & 0xFF));
        return b.toString();
    }

    private static byte[] hexAsset(WifiSetControllerActivity screen, String name) {
        String[] tokens = screen.getFromAssets(name).split(" ");
        byte[] bytes = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++) bytes[i] = (byte) Integer.parseInt(tokens[i], 16);
        return bytes;
    }

    private static void write(String folder, String name, String content) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "GemstoneLights_Data/" + folder);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(content.getBytes(StandardCharsets.US_ASCII));
        out.close();
    }
}
