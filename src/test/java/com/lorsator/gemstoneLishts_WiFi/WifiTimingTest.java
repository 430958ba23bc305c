/*
 * Drives the Wi-Fi timing tab and the screens it opens under Robolectric, using a WifiController
 * started in each test as the device, and checks both the rows shown and what the controller
 * recorded after each user step. Each test seeds the controller with page() frames and opens the
 * tab through openTimingTab(). It then taps views, answers dialogs through AppHost and saves.
 * Screens started for a result are built by follow() and kept in the controllers map. back() looks
 * the caller up there to pause it, hand it the result and resume it, so every caller must have
 * been opened by openTimingTab() or follow(). Row and payload checks poll through
 * AppHost.waitUntil rather than reading at once.
 */
package com.lorsator.gemstoneLishts_WiFi;

import android.app.Activity;
import android.app.TabActivity;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiCustomizeModeActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiEditTimingActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiMainTabActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiSelectModeActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiSelectSectionActivity;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiTimingActivity;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.bean.SystemModel;
import com.lorsator.gemstoneLishts_WiFi.bean.Timing;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.WifiController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Wi-Fi timing tab, its editor and the response-mode screens, played against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiTimingTest {

    /**
     * Started by each test, stopped in tearDown; null until a test starts it.
     */
    private WifiController controller;
    /**
     * Needed to open CustomizeModeDB on the application context.
     */
    private final MainApplication app = AppHost.app();
    /**
     * Set by openTimingTab() from AppHost.currentDevice(controller); tests read its timings and
     * drop its socket through it.
     */
    private DeviceSocket device;
    private WifiTimingActivity tab;
    /**
     * Maps each live activity to the ActivityController that built it, so back() can pause and
     * resume the caller; a recreated activity must be re-keyed here.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @After
    public void tearDown() {
        // A test that fails before starting the controller leaves it null, hence the check.
        if (controller != null) controller.stop();
    }

    @Test
    public void timingTabListsTheControllersTimingsAndRefreshes() throws Exception {
        // Rows below come in index order (1 before 3) even though index 3 is added first.
        controller = AppHost.startController();
        // Week 0x1F shows the weekday-only text, and on 07:05 and off 22:30 come from onOff bytes
        // 7,5 and 22,30; the month and day bytes are not shown for this row.
        controller.addTiming(page(3, 0x1F, 1, 1, 7, 5, 1, 1, 22, 30));
        // Week 0x80 makes a yearly timing, so the row shows month and day as well, 12-24 18:00 and
        // 12-26 01:30.
        controller.addTiming(page(1, 0x80, 12, 24, 18, 0, 12, 26, 1, 30));
        // Names are kept under index + "TimingName"; index 1 has none and shows "Unname".
        names().edit().putString("3TimingName", "Porch").commit();
        openTimingTab();
        waitRows(2);
        // Exactly one 0x13 request for the first load.
        assertEquals(1, controller.commands(0x13).size());
        assertEquals("Unname|每年|开 12-24 18:00|关 12-26 01:30", row(0));
        assertEquals("Porch|工作日|开 07:05|关 22:30", row(1));

        // Week 0x41 sets two day bits, which the row shows as two day labels.
        controller.addTiming(page(5, 0x41, 1, 1, 6, 0, 1, 1, 6, 45));
        AppHost.pull(tab.findViewById(R.id.refreshLayout));
        waitRows(3);
        // The pull asks again, bringing the count of 0x13 requests to two.
        assertEquals(2, controller.commands(0x13).size());
        assertEquals("Unname|周一 周日|开 06:00|关 06:45", row(2));
    }

    @Test
    public void addingATimingSendsItAndTheControllerListsItAgain() throws Exception {
        controller = AppHost.startController();
        openTimingTab();
        tab.findViewById(R.id.add_imageview).performClick();
        WifiEditTimingActivity edit = follow(tab, WifiEditTimingActivity.class);
        Timing fresh = (Timing) edit.getIntent().getSerializableExtra("timing");
        // With no timings stored, the first free index is 1; editType 1 marks an add, 2 an edit.
        assertEquals(1, fresh.getIndex());
        assertEquals(1, edit.getIntent().getIntExtra("editType", 0));

        edit.findViewById(R.id.timing_name_layout).performClick();
        AppHost.find(dialogView(), EditText.class).setText("Evening");
        AppHost.yes();
        edit.findViewById(R.id.timing_Ontime_layout).performClick();
        // A non-yearly on-time picker has no month field, so pickTime takes only hour and minute.
        assertNull(dialogView().findViewWithTag("month"));
        AppHost.pickTime(19, 5);
        edit.findViewById(R.id.timing_Offtime_layout).performClick();
        AppHost.pickTime(23, 30);
        edit.findViewById(R.id.saturday_checkbox).performClick();
        edit.findViewById(R.id.sunday_checkbox).performClick();
        // Unchecking Saturday and Sunday from the every-day default leaves the weekday-only text.
        assertEquals("周期:工作日", AppHost.text(edit, R.id.timing_week_TextView));
        // Yearly on and off again falls back to every day, and the text and the boxes show it.
        View yearly = edit.findViewById(R.id.every_year_switch);
        yearly.performClick();
        yearly.performClick();
        assertEquals("周期:每天", AppHost.text(edit, R.id.timing_week_TextView));
        edit.findViewById(R.id.saturday_checkbox).performClick();
        edit.findViewById(R.id.sunday_checkbox).performClick();
        assertEquals("周期:工作日", AppHost.text(edit, R.id.timing_week_TextView));
        // The preset makes the timing type 2 and shows the effect image.
        preset(edit);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.effect_imageview).getVisibility());
        save(edit);

        waitRows(1);
        assertEquals("Evening|工作日|开 19:05|关 23:30", row(0));
        AppHost.waitUntil("the stored timing", 3000, () -> controller.timings().containsKey(1));
        // Byte 2 of the stored frame is the type, 2 for a preset as set by preset() above.
        assertEquals(2, controller.timings().get(1)[2]);

        AppHost.pull(tab.findViewById(R.id.refreshLayout));
        waitRows(1);
        // The refresh keeps the name "Evening", which is stored on the phone side under the
        // timing's index.
        assertEquals(2, controller.commands(0x13).size());
        assertEquals("Evening|工作日|开 19:05|关 23:30", row(0));
    }

    @Test
    public void editingARowReplacesItsTimingOnTheController() throws Exception {
        controller = AppHost.startController();
        controller.addTiming(page(2, 0x7F, 1, 1, 8, 0, 1, 1, 9, 0));
        openTimingTab();
        waitRows(1);
        // Opening a row starts the editor with editType 2 and that row's timing.
        rows().getChildAt(0).findViewById(R.id.timing_container_rel).performClick();
        WifiEditTimingActivity edit = follow(tab, WifiEditTimingActivity.class);
        assertEquals(2, edit.getIntent().getIntExtra("editType", 0));
        ActivityController<?> turned = controllers.remove(tab); // the screen turns: the tab is recreated
        // The recreated tab is a new instance, so it is re-keyed in controllers; otherwise
        // back(edit, tab) inside save() would find no controller.
        tab = (WifiTimingActivity) turned.recreate().get();
        controllers.put(tab, turned);
        // The editor still shows the row's on time after its caller was recreated.
        assertEquals("08:00", AppHost.text(edit, R.id.timing_ontime_textView));
        edit.findViewById(R.id.timing_Offtime_layout).performClick();
        AppHost.pickTime(23, 45);
        // Commands recorded before this point are cleared so that only the replace sequence is
        // counted.
        controller.clearCommands();
        save(edit);

        AppHost.waitUntil("the new timing", 3000, () -> controller.commands(0x0A).size() == 1);
        List<byte[]> sent = controller.commands();
        // Frames whose head is 0x48 are left out of the count.
        sent.removeIf(f -> f[0] == 0x48);
        assertEquals(3, sent.size());
        // The replace starts by deleting index 2 (0x0B, 2) and ends with the new 0x0A frame.
        assertEquals(0x0B, sent.get(0)[0]);
        assertEquals(2, sent.get(0)[1]);
        assertEquals(0x0A, sent.get(2)[0]);
        // Bytes 12 and 13 of the stored frame hold the off hour and minute, now 23:45.
        assertEquals(23, controller.timings().get(2)[12]);
        assertEquals(45, controller.timings().get(2)[13]);
        // The device still lists one timing, so the replace does not leave a duplicate.
        assertEquals(1, device.getTimings().size());
        assertEquals("Unname|每天|开 08:00|关 23:45", row(0));
    }

    @Test
    public void deletingARowAndDeletingAllRemoveTimingsAndTheirNames() throws Exception {
        controller = AppHost.startController();
        for (int index : new int[]{1, 2, 10}) {
            // For index 10, the frame is on 10:00 and off 10:30 every day (0x7F), which is what
            // row(1) shows after the delete.
            controller.addTiming(page(index, 0x7F, 1, 1, index, 0, 1, 1, index, 30));
            names().edit().putString(index + "TimingName", "T" + index).commit();
        }
        openTimingTab();
        waitRows(3);
        // Row 1 is index 2, so its delete frame carries 2 in byte 1 and its stored name goes too.
        rows().getChildAt(1).findViewById(R.id.btnDelete).performClick();
        waitRows(2);
        assertEquals(2, controller.waitFor(0x0B, 2, 2000)[1]);
        assertFalse(names().contains("2TimingName"));
        assertEquals("T10|每天|开 10:00|关 10:30", row(1));

        tab.findViewById(R.id.delete_all_textview).performClick();
        // Delete-all asks through a dialog first; nothing is sent until AppHost.yes() confirms.
        assertEquals("删除所有定时", AppHost.text(dialogView(), android.R.id.message));
        AppHost.yes();
        waitRows(0);
        assertTrue(controller.waitFor(0x0C, 2, 2000) != null);
        // Delete-all clears every stored name, not only those of listed timings.
        assertTrue(names().getAll().isEmpty());
        AppHost.waitUntil("the emptied controller", 2000, () -> controller.timings().isEmpty());
    }

    /** The "+" rules: the first free index, a full list of ten, a lost connection. */
    @Test
    public void addTakesTheFirstFreeIndexAndRefusesWhenFullOrDisconnected() throws Exception {
        controller = AppHost.startController();
        for (int index = 1; index <= 10; index++) {
            // Leaves index 3 as the only gap among 1..10, so nine rows are shown.
            if (index != 3) controller.addTiming(page(index, 0x7F, 1, 1, 8, 0, 1, 1, 9, 0));
        }
        openTimingTab();
        waitRows(9);
        tab.findViewById(R.id.add_imageview).performClick();
        WifiEditTimingActivity edit = follow(tab, WifiEditTimingActivity.class);
        // The new timing takes the gap, index 3, not index 11.
        assertEquals(3, ((Timing) edit.getIntent().getSerializableExtra("timing")).getIndex());
        save(edit);
        waitRows(10);

        tab.findViewById(R.id.add_imageview).performClick();
        // With ten timings, "+" starts no screen and only shows a toast.
        assertNull(shadowOf(tab).getNextStartedActivityForResult());
        assertEquals("定时已满", ShadowToast.getTextOfLatestToast());

        // The list is still full here, yet the latest toast must be the not-connected one.
        device.getSocketClient().disconnect();
        tab.findViewById(R.id.add_imageview).performClick();
        assertNull(shadowOf(tab).getNextStartedActivityForResult());
        assertEquals("未连接", ShadowToast.getTextOfLatestToast());
    }

    /** The list screen returns only the row still checked; an empty colour list goes as the default colour. */
    @Test
    public void colourListChoiceFollowsTheCheckedRowAndAnEmptyListSendsTheDefault() throws Exception {
        // Forty pixels, matching the forty colour entries used elsewhere.
        controller = AppHost.startController().setPixels(40);
        openTimingTab();
        // Both lists are stored before the select screen opens so it lists them; row 0 is used as
        // the empty one and row 1 as "Rainbow".
        AppHost.storeList("Empty", "");
        AppHost.storeList("Rainbow", "1,2,3,0,255&");
        WifiEditTimingActivity edit = add();
        chooseMode(edit, 0);
        Activity select = follow(edit, WifiSelectSectionActivity.class);
        RecyclerView lists = (RecyclerView) select.findViewById(R.id.color_recyclerView);
        AppHost.row(lists, 1).findViewById(R.id.color_container_rel).performClick();
        assertTrue(checked(lists, 1));
        // The check mark has to survive a rebind of the rows.
        lists.getAdapter().notifyDataSetChanged();
        assertTrue(checked(lists, 1));
        select.findViewById(R.id.save_imageView).performClick();
        // Cancelling dismisses the save dialog without answering, so the select screen stays open.
        AppHost.dialog().cancel(); // a tap outside it
        AppHost.row(lists, 1).findViewById(R.id.color_container_rel).performClick();
        assertFalse(checked(lists, 1));
        select.findViewById(R.id.save_imageView).performClick();
        // With no row checked, save shows no dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        AppHost.row(lists, 0).findViewById(R.id.color_container_rel).performClick();
        select.findViewById(R.id.save_imageView).performClick();
        AppHost.yes();
        back(select, edit);
        save(edit);
        // The empty list still sends a type 3 timing, with zeros from payload byte 24.
        assertPayload(1, 3, 24, 0, 0, 0, 0);
    }

    /**
     * The 0x0A payload of every timing type, each made through the editor and its response-mode
     * screen, and what Timing(byte[], String) reads back from the controller's 0x93 answers.
     */
    @Test
    public void eachResponseModeSendsItsTimingTypeAndReadsBack() throws Exception {
        controller = AppHost.startController().setPixels(40);
        // Forty entries, one per pixel; entry i (1..39) is i, 100+i, 200, 50+i, 255.
        StringBuilder colors = new StringBuilder("255,0,0,9,128&");
        for (int i = 1; i < 40; i++) colors.append(i).append(',').append(100 + i).append(",200,").append(50 + i).append(",255&");
        CustomizeMode custom = new CustomizeMode();
        custom.setId(1);
        custom.setRed(10);
        custom.setGreen(20);
        custom.setBlue(30);
        custom.setWhite(40);
        custom.setMode(2);
        custom.setDirection(1);
        custom.setName("Sunset");
        custom.setEffect("255,0,0,7&0,255,0,9&");
        openTimingTab();
        AppHost.storeList("Rainbow", colors.toString());
        CustomizeModeDB modes = new CustomizeModeDB(app);
        // The customize screen is expected to list this mode; the DB is closed before the screens
        // open.
        modes.update(custom);
        modes.close();

        WifiEditTimingActivity edit = add();
        ((View) edit.findViewById(R.id.every_year_switch)).performClick();
        edit.findViewById(R.id.timing_Ontime_layout).performClick();
        assertNull(dialogView().findViewWithTag("year"));
        AppHost.pickTime(12, 24, 18, 0);
        save(edit);
        // Type 0 payload: 0x10, on month 12, day 24, 18:00, then 0x63 before the off time.
        assertPayload(1, 0, 2, 0x10, 12, 24, 18, 0, 0x63);
        // Byte 14 of the stored frame is the week byte, 0x80 for yearly.
        assertEquals((byte) 0x80, controller.timings().get(1)[14]);

        customize(edit = add());
        save(edit);
        // From byte 13: red, green, blue, mode, direction, speed 230, brightness 255, state 3,
        // then a count of 2 effect colours at three bytes each; each colour's fourth value is not
        // sent.
        assertPayload(2, 1, 13, 10, 20, 30, 2, 1, 230, 255, 3, 2, 255, 0, 0, 0, 255, 0, 0);
        preset(edit = add());
        save(edit);
        // From byte 13: mode, effect, direction, speed 235, lightness 255, state 3.
        assertPayload(3, 2, 13, 0, 0, 0, 235, 255, 3);
        colourList(edit = add());
        save(edit);
        // Three bytes per entry from byte 24; entry 0 is 128,0,0 and entry 1 is 1,101,200.
        assertPayload(4, 3, 24, 128, 0, 0, 1, 101, 200);
        // The last entry, number 39, starts at 24 + 39 * 3 = 141 and is followed by a 0.
        assertPayload(4, 3, 24 + 39 * 3, 39, 139, 200, 0);

        // Device mode 5 turns customize into type 5 and the colour list into type 4.
        device.setDevice_mode(5);
        customize(edit = add());
        save(edit);
        // Type 5 adds white (40) after blue and sends four bytes per effect colour, so 7 and 9
        // travel.
        assertPayload(5, 5, 13, 10, 20, 30, 40, 2, 1, 230, 255, 3, 2, 255, 0, 0, 7, 0, 255, 0, 9, 0);
        colourList(edit = add());
        save(edit);
        // Four bytes per entry, the fourth being 4 for entry 0 and 50+i for entry i.
        assertPayload(6, 4, 24, 128, 0, 0, 4, 1, 101, 200, 51);
        assertPayload(6, 4, 24 + 39 * 4, 39, 139, 200, 89, 0);

        AppHost.pull(tab.findViewById(R.id.refreshLayout));
        waitRows(6);
        List<Timing> read = device.getTimings();
        assertEquals(12, read.get(0).getOnMonth());
        assertEquals(24, read.get(0).getOnDay());
        assertEquals(0x80, read.get(0).getWeek());
        // Type 1 read back loses the effect colours' fourth values (0 instead of 7 and 9), while
        // type 5 below keeps them.
        assertEquals("10,20,30,2,1,230,255,3|255,0,0,0&0,255,0,0&", custom(read.get(1)));
        SystemModel preset = (SystemModel) read.get(2).getTimingModel();
        assertEquals("0,0,0,235,255,3", preset.getMode() + "," + preset.getEffect() + "," + preset.getDir() + ","
                + preset.getSpeed() + "," + preset.getLightness() + "," + preset.getState());
        assertTrue(((ColorListMode) read.get(3).getTimingModel()).getColors().startsWith("128,0,0,0&1,101,200,0&"));
        assertEquals("10,20,30,2,1,230,255,3|255,0,0,7&0,255,0,9&", custom(read.get(4)));
        assertEquals(40, ((CustomizeMode) read.get(4).getTimingModel()).getWhite());
        assertTrue(((ColorListMode) read.get(5).getTimingModel()).getColors().startsWith("128,0,0,4&1,101,200,51&"));
        // Each of the six timings reads back at the index it was saved under, 1 to 6.
        for (int i = 0; i < 6; i++) assertEquals(i + 1, read.get(i).getIndex());
    }

    // ------------------------------------------------------------------ the screens, as the user goes

    private void openTimingTab() throws Exception {
        // The device list must be shown first so that a current device exists for currentDevice().
        AppHost.deviceList();
        device = AppHost.currentDevice(controller);
        TabActivity host = Robolectric.buildActivity(WifiMainTabActivity.class).setup().get();
        // Switches the host to the timing tab and returns the controller of the tab's activity,
        // which is registered for back().
        ActivityController<WifiTimingActivity> c = AppHost.tab(host, "more_radiobutton", WifiTimingActivity.class);
        tab = c.get();
        controllers.put(tab, c);
        // Opening the tab must ask the controller for its list (0x13).
        assertTrue(controller.waitFor(0x13, 2000) != null);
    }

    private WifiEditTimingActivity add() {
        tab.findViewById(R.id.add_imageview).performClick();
        // Returns the editor, which is registered in controllers.
        return follow(tab, WifiEditTimingActivity.class);
    }

    /** Starts the screen the activity asked for, from the intent it started. */
    private <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Builds the screen from the intent that `from` started for this class, taking it through
        // setup().
        ActivityController<T> c = Robolectric.buildActivity(cls, AppHost.startedForResult(from, cls)).setup();
        controllers.put(c.get(), c);
        return c.get();
    }

    /** The finished screen's result goes back to its caller, which then resumes. */
    private void back(Activity callee, Activity caller) {
        // The callee must have finished itself, or there is no result to deliver.
        assertTrue(callee.isFinishing());
        ActivityController<?> c = controllers.get(caller);
        // The caller is paused before the result arrives and resumed after it, keeping the
        // onActivityResult-then-onResume order.
        c.pause();
        AppHost.returnResult(caller, callee);
        c.resume();
        // Runs work that the result posted, such as the sends that follow a save.
        ShadowLooper.idleMainLooper();
    }

    private void save(WifiEditTimingActivity edit) {
        edit.findViewById(R.id.save_imageView).performClick();
        back(edit, tab);
    }

    private void chooseMode(WifiEditTimingActivity edit, int item) {
        edit.findViewById(R.id.mode_container_lin).performClick();
        // Item 0 opens the colour-list screen, 1 the preset screen, 2 the customize screen, as the
        // helpers below use them.
        AppHost.chooseItem(item);
    }

    private void colourList(WifiEditTimingActivity edit) {
        chooseMode(edit, 0);
        // The first row is checked and saved with a confirming yes.
        Activity select = follow(edit, WifiSelectSectionActivity.class);
        ((RecyclerView) select.findViewById(R.id.color_recyclerView)).getChildAt(0)
                .findViewById(R.id.color_container_rel).performClick();
        select.findViewById(R.id.save_imageView).performClick();
        AppHost.yes();
        back(select, edit);
    }

    private void preset(WifiEditTimingActivity edit) {
        chooseMode(edit, 1);
        Activity modes = follow(edit, WifiSelectModeActivity.class);
        // The preset screen is opened with type 1.
        assertEquals(1, modes.getIntent().getIntExtra("type", 0));
        modes.findViewById(R.id.save_imageView).performClick();
        AppHost.yes();
        back(modes, edit);
    }

    private void customize(WifiEditTimingActivity edit) {
        chooseMode(edit, 2);
        Activity modes = follow(edit, WifiCustomizeModeActivity.class);
        // Leaving the customize screen by its back button asks to keep the mode; yes does, and the
        // screen returns it to the editor.
        modes.findViewById(R.id.back_imageview).performClick();
        AppHost.yes();
        back(modes, edit);
    }

    // ------------------------------------------------------------------ reading the screens and the controller

    private RecyclerView rows() {
        return (RecyclerView) tab.findViewById(R.id.recyclerView);
    }

    private void waitRows(final int n) throws Exception {
        // Requires the adapter count to be n and children to exist exactly when n > 0, so row()
        // never reads a row not yet laid out; for n = 0 both must be empty.
        AppHost.waitUntil(n + " rows", 5000, () -> rows().getAdapter().getItemCount() == n && (n == 0) == (rows().getChildCount() == 0));
    }

    private String row(int i) {
        // Lets pending binds land before reading the row's texts.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        View r = rows().getChildAt(i);
        return AppHost.text(r, R.id.name_textview) + "|" + AppHost.text(r, R.id.week_textview) + "|"
                + AppHost.text(r, R.id.on_time_textview) + "|" + AppHost.text(r, R.id.off_time_textview);
    }

    private static boolean checked(RecyclerView lists, int position) {
        return ((CompoundButton) AppHost.row(lists, position).findViewById(R.id.select_checkbox)).isChecked();
    }

    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private SharedPreferences names() {
        // Mode 0 is Context.MODE_PRIVATE; the file holds the timing names.
        return RuntimeEnvironment.getApplication().getSharedPreferences("TimingName", 0);
    }

    private static String custom(Timing t) {
        CustomizeMode m = (CustomizeMode) t.getTimingModel();
        // Formats as r,g,b,mode,direction,speed,brightness,state|effect for one comparison per
        // timing.
        return m.getRed() + "," + m.getGreen() + "," + m.getBlue() + "," + m.getMode() + "," + m.getDirection() + ","
                + m.getSpeed() + "," + m.getBrightness() + "," + m.getState() + "|" + m.getEffect();
    }

    /**
     * Asserts the type and index bytes of a timing's payload as the controller stored it (every page's
     * bytes after [head, page]; types 3 and 4 take two pages here), then its bytes from position `from` on.
     */
    private void assertPayload(int index, int type, int from, int... bytes) throws Exception {
        // Types 3 and 4 carry colour lists and take two pages; the others take one.
        int pages = type == 3 || type == 4 ? 2 : 1;
        AppHost.waitUntil("timing " + index, 3000, () -> controller.timingPages(index).size() == pages);
        // Each page adds 98 bytes; a shorter page leaves zeros at the end of its slot.
        int[] p = new int[pages * 98];
        int k = 0;
        // Skipping each page's first two bytes makes p[0] the type and p[1] the index; & 0xFF
        // makes bytes unsigned, so 230 compares as 230 and not -26.
        for (byte[] page : controller.timingPages(index)) for (int i = 2; i < page.length; i++) p[k++] = page[i] & 0xFF;
        assertEquals(type, p[0]);
        assertEquals(index, p[1]);
        // Example: assertPayload(4, 3, 141, 39, 139, 200, 0) checks p[141..144].
        for (int i = 0; i < bytes.length; i++) assertEquals("byte " + (from + i), bytes[i], p[from + i]);
    }

    /** A timing page 0 as the app writes it: [0x0A, 0, type 0, index, 0x10, on M D h m, 0x63, off M D h m, week]. */
    private static byte[] page(int index, int week, int... onOff) {
        // Bytes 1 (page) and 2 (type) stay 0, so every seeded timing is page 0 of type 0.
        byte[] f = new byte[100];
        f[0] = 0x0A;
        f[3] = (byte) index;
        f[4] = 0x10;
        f[9] = 0x63;
        // onOff[0..3] are the on month, day, hour and minute, and [4..7] the same for off; page(3,
        // 0x1F, 1,1,7,5, 1,1,22,30) puts 1,1,7,5 at bytes 5..8 and 1,1,22,30 at 10..13.
        for (int i = 0; i < 4; i++) {
            f[5 + i] = (byte) onOff[i];
            f[10 + i] = (byte) onOff[4 + i];
        }
        f[14] = (byte) week;
        return f;
    }
}
