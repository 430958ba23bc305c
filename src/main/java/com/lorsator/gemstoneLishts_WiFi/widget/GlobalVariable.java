package com.lorsator.gemstoneLishts_WiFi.widget;

/**
 * Shared values of the Bluetooth screens, the counterpart of WIFI/WifiGlobalVariable.
 */
public class GlobalVariable {

    /**
     * Day labels, Sunday first, in the same order as WEEK_NUM.
     */
    public final static String[] WEEKS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * The week-mask bit of each day in WEEKS: Sunday is bit 6 (0x40), Monday to Saturday are
     * bits 0 to 5, so Monday to Friday make 0x1f and the whole week 0x7f.
     */
    public final static int[] WEEK_NUM = {0x40, 0x01, 0x02, 0x04, 0x08, 0x10, 0x20};

    /**
     * These are static, so they hold one value for the whole process and read 0 until set.
     */
    public static float density;
    public static int width;
    public static int height;

    /**
     * Firmware version reported by the connected device.
     */
    public static String version = "Application2017-09-13";
}
