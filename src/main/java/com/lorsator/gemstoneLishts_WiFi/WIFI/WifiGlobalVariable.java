/*
 * Holds constants and a few mutable static values shared by the Wi-Fi code: buffer sizes, the
 * discovery port, the receive timeout, the probe payload, host getters and lookup tables.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

public class WifiGlobalVariable {

    public final static int BYTE_LENGTH = 100;
    public final static int BYTE_FIRMWARE = 1024;
    /**
     * 8 bytes more than BYTE_FIRMWARE.
     */
    public final static int BYTE_FIRMWARE_ALL = 1032;

    public final static String UNNAMED = "unnamed";


    public static final String HOST = "255.255.255.255";            // 广播地址
    /** Fixed addresses, read from system properties at each use, with these defaults. */
    public static String broadcastHost() { return System.getProperty("gemstone.broadcast.host", HOST); }
    public static String apHost() { return System.getProperty("gemstone.ap.host", "10.10.2.3"); }
    public static String thinkerHost() { return System.getProperty("gemstone.thinker.host", "192.168.4.1"); }
    /**
     * Destination port of the discovery broadcast sent by WifiDeviceActivity.
     */
    public static final int PORT = 8899;
    /**
     * In milliseconds, used as the scan socket's SO_TIMEOUT, so each scan tick waits at most this
     * long for a reply.
     */
    public static final int TIME_OUT = 500;            // 超时
    /**
     * Non-final, unlike the chip constants beside it, so it can change at run time.
     */
    public static int RGB = 0;
    public static final int RGBW_CHIP_UCS2904 = 5;
    public static final int RGBW_CHIP_P9412 = 6;
    public static final int SLEEP = 250;
    public static final int BLUETOOTH_SLEEP = 5000;

    public static final String SEPARATE = ",";
    public static final String Undefined = "Undefined";
    /**
     * Mutable, and this class sets no values for them.
     */
    public static int width;
    public static int height;
    public static float density;


    // UDP广播扫描设备的请求数据
    public final static byte[] Gemstone_WIFI = { (byte) 0x76, (byte) 0x69, (byte) 0x99,
            (byte) 0x74, (byte) 0x6F, (byte) 0x72, (byte) 0x32,
            (byte) 0x77, (byte) 0x97, (byte) 0x00, (byte) 0x00 };

    public static String version = "Application2017-09-13";

    public static String firmwareName = "Application2018-10-19.dat"; // 升级名称

    public final static String[] MONTHS = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sept","Oct","Nov","Dec"};
    /**
     * One bit per entry: index 0 holds bit 6 and indices 1 to 6 hold bits 0 to 5, so several
     * entries can be OR'd into one byte mask.
     */
    public final static int[] WEEK_NUM = {0x40,0x01,0x02,0x04,0x08,0x10,0x20};



    public static final String BLUETOOTH_NAME = "Gemstone";


    public static final int COLOR_SHIFT1 = 30;
    public static final int COLOR_SHIFT2 = 225;
}
