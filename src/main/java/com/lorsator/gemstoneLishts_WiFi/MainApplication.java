/*
 * Holds the shared connection state for lights reached over Wi-Fi sockets and over Bluetooth LE.
 * Devices are registered with addDevice, which attaches one shared socket delegate; on connection
 * the delegate starts a reader thread, sends the initial request and a clock sync, then tells the
 * single Watcher. The reader turns incoming 98-byte frames into timing entries, status data or
 * firmware results, and the Handler turns those results and send progress into ProgressDialog
 * updates. A repeating main-thread runnable sends heartbeats and drops sockets that have been
 * silent for over 15 seconds. Connectivity broadcasts are received only while in the foreground,
 * and losing Wi-Fi disconnects and forgets all sockets. Outgoing payloads are split into numbered
 * packets and written on one shared single-thread executor.
 */
package com.lorsator.gemstoneLishts_WiFi;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattService;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;
import com.lorsator.gemstoneLishts_WiFi.WIFI.WifiGlobalVariable;
import com.lorsator.gemstoneLishts_WiFi.bean.Timing;
import com.lorsator.gemstoneLishts_WiFi.util.Arrays;
import com.lorsator.gemstoneLishts_WiFi.util.DigitalTrans;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.util.ToastUtil;
import com.lorsator.gemstoneLishts_WiFi.widget.Watched;
import com.lorsator.gemstoneLishts_WiFi.widget.TimingComparator;
import com.lorsator.gemstoneLishts_WiFi.widget.TimingsListener;
import com.lorsator.gemstoneLishts_WiFi.widget.Watcher;
import com.vilyever.socketclient.SocketClient;
import com.vilyever.socketclient.helper.SocketClientDelegate;
import com.vilyever.socketclient.helper.SocketResponsePacket;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainApplication extends Application implements Watched {
    //仅以此保存或者设备是否链接的信息
    public boolean bleConnected;
    /**
     * Created in onCreate and used with mac both to disconnect and for every Bluetooth write.
     */
    public BluetoothClient mClient;
    public static boolean isActive = true;
    private String name;
    /**
     * Set true in onCreate; otherwise changed only through setLight.
     */
    private boolean light;
    /**
     * Bluetooth address used by disConnect, sendData(byte[]) and sendOTA.
     */
    private String mac;
    /**
     * Holds ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 when no network is connected;
     * written by NetworkChangeReceiver through setNetWorkState.
     */
    private int netWorkState;
    private NetworkChangeReceiver network;
    private BleGattService sendService;//发送数据的通道
    private BleGattService otaService;//OTA升级的通道
    /**
     * sendData(byte[]) reads this characteristic's UUID whenever bleConnected is true, so it must
     * be set before that flag is raised.
     */
    private BleGattCharacter sendCharacteristic;
    /**
     * sendOTA reads this characteristic's UUID whenever bleConnected is true, so it must be set
     * before that flag is raised.
     */
    private BleGattCharacter otaCharacteristic;
    private boolean send = false;
    public int deviceType = 0;//设备类型
    //定时列表监听器
    public TimingsListener tListener = null;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isLight() {
        return light;
    }

    public void setLight(boolean light) {
        this.light = light;
    }

    public void setOtaCharacteristic(BleGattCharacter otaCharacteristic) {
        this.otaCharacteristic = otaCharacteristic;
    }

    public void setSendCharacteristic(BleGattCharacter sendCharacteristic) {
        this.sendCharacteristic = sendCharacteristic;
    }

    public void setSendService(BleGattService sendService) {
        this.sendService = sendService;
    }

    public void setOtaService(BleGattService otaService) {
        this.otaService = otaService;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
    public BleGattService getSendService(){
        return this.sendService;
    }
    public BleGattService getOtaService(){
        return this.otaService;
    }
    public String getMac() {
        return mac;
    }

    /**
     * Disconnects the Bluetooth link for the stored mac and clears bleConnected, after which
     * sendData(byte[]) and sendOTA write nothing.
     */
    public void disConnect() {
        mClient.disconnect(mac);
        bleConnected = false;
    }

    public int getNetWorkState() {
        return netWorkState;
    }

    /**
     * Stores the state and tells the watcher. For any state other than Wi-Fi (mobile or -1) it
     * then disconnects every connected socket and empties the device list, so devices must be
     * added again with addDevice once Wi-Fi returns.
     */
    public void setNetWorkState(int netWorkState) {
        this.netWorkState = netWorkState;
        Logger.w("网络改变" + netWorkState);
        if (watcher != null) {
            watcher.netWorkChanged(netWorkState);
        }
        if (netWorkState != ConnectivityManager.TYPE_WIFI) {
            //非WIFI,则断开连接
            for (DeviceSocket deviceSocket : deviceSocketList) {
                if (deviceSocket.getSocketClient().isConnected())
                    deviceSocket.getSocketClient().disconnect();
            }
            // The list is a CopyOnWriteArrayList, so threads iterating it at this moment keep
            // their own snapshot and do not fail.
            deviceSocketList.clear();
        }
    }

    /**
     * Holder for the device selected elsewhere; in this class only its getter and setter touch it.
     */
    private DeviceSocket currentDevice;

    //得到是否连接
    public boolean wifiConnected() {
        // Returns true as soon as any listed socket reports connected; an empty list gives false.
        for (DeviceSocket s : deviceSocketList
                ) {
            if (s.connected()) return true;
        }
        return false;
    }


    public void setCurrentDevice(DeviceSocket currentDevice) {
        this.currentDevice = currentDevice;
    }

    public DeviceSocket getCurrentDevice() {
        return currentDevice;
    }

    /**
     * App-wide timing list created in onCreate and searched by the no-argument getNewTimingIndex;
     * each DeviceSocket also keeps its own list, which the reader fills.
     */
    public ArrayList<Timing> timings;

    static {
        // Runs once when the class loads, so every SmartRefreshLayout built afterwards uses a
        // ClassicsHeader as its default header.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            @NonNull
            public RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull RefreshLayout layout) {
                return new ClassicsHeader(context);
            }
        });
    }
    /**
     * This is also the period at which heartBeatRunnable reposts itself on mHandler.
     */
    private static final long HEART_BEAT_RATE = 5 * 1000;//每隔5秒进行一次对长连接的心跳检测
    /**
     * One worker shared by connection setup, packet sends and firmware uploads, so these jobs run
     * strictly one after another. It is recreated whenever it is null or shut down, and it is shut
     * down by handler messages 4 and 5 and by the upload cancel button.
     */
    private ExecutorService singleThreadExecutor;
    /**
     * Fixed payload that HeartThread writes raw to the socket output stream, bypassing
     * SocketClient.sendData.
     */
    private static final byte[] HEART_BEAT = {72, 101, 97, 114, 116, 66, 101, 97, 116};

    /**
     * Blocks on the raw socket input stream in a background thread, reading up to 98 bytes at a
     * time and dispatching on the first byte. It loops while the client stays connected and ends
     * quietly on end of stream or on an IOException. Each call creates a new cached pool, so each
     * connection gets its own reader.
     */
    private void read(final DeviceSocket deviceSocket) {
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The buffer is reused between reads and never cleared, so the bytes after a short
                // read still hold the previous frame's data.
                final byte[] buffer = new byte[98];
                try {
                    InputStream inputStream = deviceSocket.getSocketClient().getRunningSocket()
                            .getInputStream();
                    do {
                        if (inputStream.read(buffer) == -1) break;
                        // Every read refreshes the read timer that ReadThread checks against its
                        // 15-second limit.
                        deviceSocket.setPerReadTimer(System.currentTimeMillis());
                        // 0x93 frames are timing entries. The entry's name comes from the
                        // preferences, keyed by the byte at offset 3.
                        if ((buffer[0] & 0XFF) == 0X93) {

                            Logger.w("获取到定时---->" + Arrays.bytesToHexString(buffer,
                                    ","));
                            Timing newT = new Timing(buffer,
                                    getTimingName(buffer[3]));
                            // An entry whose index is already present is ignored, so repeated
                            // replies do not create duplicates. A new entry is added, the list is
                            // re-sorted with TimingComparator, and only then is the listener asked
                            // to reload.
                            boolean canAdd = true;
                            for (Timing t : deviceSocket.getTimings()) {
                                if (t.getIndex() == newT.getIndex()) {
                                    canAdd = false;
                                    break;
                                }
                            }
                            if (canAdd) {
                                deviceSocket.getTimings().add(newT);
                                Comparator<Timing> com1 = new TimingComparator();
                                Collections.sort(deviceSocket.getTimings(), com1);
                                if (tListener != null)
                                    tListener.reloadTimings(deviceSocket);
                            }
                        } else if ((buffer[0] & 0XFF) == 0X80) {
                            // 0x80 frames are passed whole to setData as the device's status data.
                            deviceSocket.setData(buffer);
                        } else if ((buffer[0] & 0xFF) == 0x88 && (buffer[1] & 0xFF) == 0x88
                                && (buffer[2] & 0xFF) == 0x88 && (buffer[3] & 0xFF) == 0x88
                                && (buffer[4] & 0xFF) == 0x88 && (buffer[5] & 0xFF) == 0x88
                                && (buffer[6] & 0xFF) == 0x88 && (buffer[7] & 0xFF) == 0x88
                                && (buffer[8] & 0xFF) == 0x88 && (buffer[9] & 0xFF) == 0x88
                                && (buffer[10] & 0xFF) == 0x88) {
                            // Eleven 0x88 bytes report a firmware success and post message 5.
                            // Eleven 0x55 bytes report a failure and post message 4. The handler
                            // applies both on the main thread.
                            Logger.w("升级固件成功");
                            mHandler.sendEmptyMessage(5);
                        } else if ((buffer[0] & 0xFF) == 0x55 && (buffer[1] & 0xFF) == 0x55
                                && (buffer[2] & 0xFF) == 0x55 && (buffer[3] & 0xFF) == 0x55
                                && (buffer[4] & 0xFF) == 0x55 && (buffer[5] & 0xFF) == 0x55
                                && (buffer[6] & 0xFF) == 0x55 && (buffer[7] & 0xFF) == 0x55
                                && (buffer[8] & 0xFF) == 0x55 && (buffer[9] & 0xFF) == 0x55
                                && (buffer[10] & 0xFF) == 0x55) {
                            Logger.w("升级固件失败");
                            mHandler.sendEmptyMessage(4);
                        }
                    } while (deviceSocket.getSocketClient().isConnected());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copy-on-write, so the heartbeat runnable, the delegate callbacks and the reader can iterate
     * the list without a ConcurrentModificationException while other code adds or clears devices.
     */
    private List<DeviceSocket> deviceSocketList = new CopyOnWriteArrayList<>();

    /**
     * The shared delegate is registered before the socket is listed, so callbacks can find the
     * device through getDeviceSocket.
     */
    public void addDevice(DeviceSocket deviceSocket) {
        deviceSocket.getSocketClient().registerSocketClientDelegate(delegate);
        deviceSocketList.add(deviceSocket);
    }

    //连接指定的wifi
    public void connectDevicePos(int pos) {
        // pos indexes the list's current order; an out-of-range pos throws
        // IndexOutOfBoundsException. A successful connection is reported through the delegate's
        // onConnected.
        DeviceSocket deviceSocket = deviceSocketList.get(pos);
        deviceSocket.getSocketClient().connect();
    }

    public void connectDevice(DeviceSocket deviceSocket) {
        deviceSocket.getSocketClient().connect();
    }

    public List<DeviceSocket> getDeviceSocketList() {
        return deviceSocketList;
    }

    /**
     * Replaces the list wholesale. Unlike addDevice, this does not register the shared delegate on
     * the sockets it is given.
     */
    public void setDeviceSocketList(List<DeviceSocket> deviceSocketList) {
        this.deviceSocketList = deviceSocketList;
    }

    /**
     * Unlike setNetWorkState, the sockets stay in the list, so they can be reconnected later by
     * position or by object.
     */
    public void disconnectAllDevices() {
        for (DeviceSocket deviceSocket : deviceSocketList) {
            if (deviceSocket.connected())
                deviceSocket.getSocketClient().disconnect();
        }
    }

    /**
     * Maps the active network to TYPE_WIFI, TYPE_MOBILE, or -1 when there is no network or it is
     * not connected. Any other connected type, such as Ethernet, leaves the state unchanged.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {

                    setNetWorkState(ConnectivityManager.TYPE_WIFI);

                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {

                    setNetWorkState(ConnectivityManager.TYPE_MOBILE);

                }
            } else {
                setNetWorkState(-1);

            }
        }
    }

    /**
     * Built in onCreate with the connectivity action and reused for every foreground registration.
     */
    private IntentFilter intentFilter;

    /**
     * Starts true, so the first resumed activity registers the network receiver. It keeps
     * registration and unregistration strictly alternating.
     */
    private boolean isBackground = true;

    /**
     * 监听进入前台
     */
    private void listenForForeground() {
        // Only onActivityResumed acts. The first resume after going to the background clears the
        // flag and registers the connectivity receiver again.
        MainApplication.this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (isBackground) {
                    Logger.w("onActivityResumed ");
                    isBackground = false;
                    notifyForeground();
                }

            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * 监听熄屏
     */
    private void listenForScreenTurningOff() {
        // This receiver stays registered for the app's lifetime, and a screen-off event counts as
        // going to the background.
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        MainApplication.this.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.w("listenForScreenTurningOff ");
                notifyBackground();
            }
        }, screenStateFilter);
    }

    /**
     * TRIM_MEMORY_UI_HIDDEN is delivered when all of the app's UI is hidden, and it is treated
     * here as entering the background.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Logger.w("onTrimMemory ");
            notifyBackground();
        }
    }

    private void notifyForeground() {
        // Called only while isBackground was true, so the receiver is never registered twice.
        registerReceiver(network, intentFilter);
    }

    private void notifyBackground() {
        // The early return stops unregisterReceiver from running on a receiver that is not
        // registered, which would throw IllegalArgumentException.
        if (isBackground) return;
        isBackground = true;
        unregisterReceiver(network);
    }

    public boolean isBackground() {
        return isBackground;
    }

    /**
     * Initial request sent right after connecting, using the command bytes held in
     * WifiGlobalVariable.
     */
    private void getData(DeviceSocket deviceSocket) {
        sendDefaultData(WifiGlobalVariable.Gemstone_WIFI, deviceSocket);
    }

    /**
     * Returns a len-byte array of zeros. Parsing "00" in base 16 gives 0 for every byte, the same
     * as a fresh Java array.
     */
    public byte[] ledcom_tempbyte(int len) {
        byte temp[] = new byte[len];
        for (int i = 0; i < len; i++) {
            temp[i] = (byte) Integer.parseInt("0x00".substring(2), 16);
        }
        return temp;
    }
    /**
     * Finds the smallest free index counting up from 1. Each pass scans the device's timings, and
     * on a hit it bumps the index and rescans from the start. Example: indexes {1,2,4} move the
     * index from 1 to 2 to 3, then a full scan finds no 3, so 3 is returned. A null or empty list
     * returns 1.
     */
    public int getNewTimingIndex(DeviceSocket deviceSocket) {
        int index = 1;
        if (!(deviceSocket.getTimings() == null || deviceSocket.getTimings().size() == 0)) {
            boolean find = true;
            while (find) {
                for (int i = 0; i < deviceSocket.getTimings().size(); i++) {
                    Timing timing = deviceSocket.getTimings().get(i);
                    if (index == timing.getIndex()) {
                        index++;
                        find = false;
                        break;
                    }
                }
                if (!find) {
                    find = true;
                    continue;
                }
                find = false;
            }
        }
        return index;
    }
    /**
     * Marks the device as sending and stamps the send time, so heartBeatRunnable skips it for the
     * next four seconds. It then writes the same bytes twice back to back.
     */
    public void sendDefaultData(byte[] bytes, DeviceSocket deviceSocket) {
        deviceSocket.setPerTimer(System.currentTimeMillis());
        deviceSocket.setSending(true);
        deviceSocket.getSocketClient().sendData(bytes);
        deviceSocket.getSocketClient().sendData(bytes);
    }

    /**
     * Splits bytes into packets of pagLength bytes each. Byte 0 is head, byte 1 is the packet
     * number i cast to a byte, and the rest is payload padded with zeros. Fewer than three packets
     * go out without UI; otherwise a ProgressDialog tracks progress. Packets are written 100 ms
     * apart on the shared single-thread executor, and pagLength must exceed 2.
     */
    public void sendData(final byte[] bytes, final DeviceSocket device, byte head, final Context context, final int pagLength) {
        if (!device.connected()) {
            ToastUtil.showShortToast(context, getString(R.string.未连接));
            return;
        }


        //分包数量
        final int length1 = bytes.length / (pagLength - 2) + (bytes.length - (pagLength - 2) *
                (bytes.length / (pagLength - 2)) > 0 ? 1 : 0);
        // The packet count is the ceiling of bytes.length / (pagLength - 2). For example, 25 bytes
        // with pagLength 12 give 10 payload bytes per packet, and 25/10 is 2 with a remainder of
        // 5, so 3 packets. An empty array gives 0 packets, and nothing is sent.
        final Object[] cmdAry = new Object[length1];
        for (int i = 0; i < length1; i++) {
            final byte[] cmd = new byte[pagLength];

            for (int j = 0; j < cmd.length; j++) {
                if (j == 0) {
                    cmd[j] = head;
                } else if (j == 1) {
                    cmd[j] = (byte) i;
                } else {
                    // The payload offset is (pagLength - 2) * i + (j - 2), and slots past the end
                    // of bytes are 0. In the example above, packet 2 carries bytes 20 to 24
                    // followed by five zeros.
                    cmd[j] = bytes.length > (pagLength - 2) * i + (j - 2) ? bytes[(pagLength - 2) * i + (j - 2) ] : 0;
                }
            }
            cmdAry[i] = cmd;
        }
        if (length1 < 3) {//不显示弹窗
            if (singleThreadExecutor == null || singleThreadExecutor.isShutdown())
                singleThreadExecutor = Executors.newSingleThreadExecutor();
            singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        //发送
                        for (int i = 0; i < length1; i++) {
                            device.setSending(true);
                            device.setPerTimer(System.currentTimeMillis());
                            Logger.w("sendData[" + i + "]-->" + Arrays.bytesToHexString((byte[]) cmdAry[i], ":"));
                            device.getSocketClient().sendData((byte[]) cmdAry[i]);
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            //显示弹窗
            final float progress = 100.0F / length1;

            // Reuses a dialog that is still referenced from an earlier transfer. Message 3
            // dismisses it and clears the field, so the next large send builds a new one from its
            // own context.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(context, R.style.CustomDialog);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }
            mProgressDialog.setMessage("Loading..." + 0 + "%");
            mProgressDialog.show();
            if (singleThreadExecutor == null || singleThreadExecutor.isShutdown())
                singleThreadExecutor = Executors.newSingleThreadExecutor();
            singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < length1; i++) {
                            device.setSending(true);
                            device.setPerTimer(System.currentTimeMillis());
                            Logger.w("sendData[" + i + "]-->" + Arrays.bytesToHexString((byte[]) cmdAry[i], ":"));
                            device.getSocketClient().sendData((byte[]) cmdAry[i]);
                            Thread.sleep(100);
                            // After the last packet the dialog shows 100%, stays for a second,
                            // then is dismissed. Earlier packets post i * progress: with 4 packets
                            // progress is 25, so packets 0 to 2 show 0, 25 and 50%.
                            if (i == length1 - 1) {
                                mHandler.sendEmptyMessage(1);
                                Thread.sleep(1000);
                                mHandler.sendEmptyMessage(3);
                            }
                            else {
                                Message message = new Message();
                                message.what = 2;
                                message.obj = i * progress;
                                mHandler.sendMessageDelayed(message, 0);
                            }

                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });


        }
    }


    /**
     * Created while the application object is built, so it runs on the main thread, and all dialog
     * updates from worker threads land there. Message 1 shows 100%, 2 shows the float percent in
     * obj truncated to an int, 3 dismisses and forgets the dialog, and 4 and 5 show the firmware
     * result and relabel the positive button. It also carries heartBeatRunnable.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mProgressDialog.setMessage("Loading..." + 100 + "%");
                    break;
                case 2:
                    float a = (float) msg.obj;
                    mProgressDialog.setMessage("Loading..." + (int) a + "%");
                    break;

                case 3:
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    break;
                case 4:
                    // Messages 4 and 5 arrive from the reader when the device reports the firmware
                    // result. They shut the shared single-thread executor down.
                    singleThreadExecutor.shutdown();
                    mProgressDialog.setMessage(mContext.getText(R.string.升级固件失败));
                    mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(mContext.getString(R.string.确定));
                    break;
                case 5:
                    singleThreadExecutor.shutdown();
                    mProgressDialog.setMessage(mContext.getText(R.string.升级固件成功));
                    mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(mContext.getString(R.string.确定));
                default:
                    break;
            }
            return false;
        }
    });

    /*
     *升级固进程弹框
     */
    public void updateFirmwareAndIC(final byte[] bytes, final DeviceSocket device, final Context context, final byte param2) {
        if (!device.connected()) {
            ToastUtil.showShortToast(context, getString(R.string.未连接));
            return;
        }
        // DigitalTrans.splitAry sets the chunk count for a chunk size of 1024, and length adds one
        // closing packet. If it yields 3 chunks, length is 4 and progress is 25 per packet.
        Object[] subAry = DigitalTrans.splitAry(bytes, 1024);

        final int length = subAry.length + 1;
        final Object[] cmdAry = new Object[length];
        final float progress = 100.0F / (length);
        byte crc = 0;
        for (int i = 0; i < length; i++) {

            // Every packet is 1032 bytes: a 7-byte header, then up to 1024 data bytes from offset
            // 7, then a checksum in the last byte. The header holds 0xFE, param2, two zeros, the
            // data-packet count, a zero and the 1-based sequence number.
            final byte cmd[] = ledcom_tempbyte(1032);
            cmd[0] = (byte) 0xFE;
            cmd[1] = param2;
            cmd[2] = 0;
            cmd[3] = 0;
            cmd[4] = (byte) (length - 1);
            cmd[5] = 0;
            cmd[6] = (byte) (i + 1);

            // The checksum is the byte-wrapped sum of the header and the chunk's bytes. crc
            // separately accumulates every chunk byte across all packets.
            byte jiaoyan = (byte) (cmd[0] + cmd[1] + cmd[2] + cmd[3] + cmd[4] + cmd[5] + cmd[6]);
            if (i != length - 1) {
                for (int j = 0; j < ((byte[]) subAry[i]).length; j++) {
                    cmd[j + 7] = bytes[i * 1024 + j];
                    jiaoyan += bytes[i * 1024 + j];
                    crc += bytes[i * 1024 + j];
                }

                cmd[1031] = jiaoyan;
                cmdAry[i] = cmd;

            } else {
                // The closing packet carries only crc at offset 7, and its checksum is the header
                // sum plus crc.
                cmd[7] = crc;
                jiaoyan += crc;
                cmd[1031] = jiaoyan;
                cmdAry[i] = cmd;
                break;
            }
        }
        // Stamping the send time stops heartBeatRunnable from treating the device as idle for
        // about four seconds.
        device.setPerTimer(System.currentTimeMillis());
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        // Only for param2 values other than 15 does the dialog get a cancel button, which stops
        // the single worker and its transfer. The same positive button is relabelled in messages 4 and 5.
        if (param2 != 15)
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.取消), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    singleThreadExecutor.shutdownNow();
                    mProgressDialog.cancel();
                }
            });
        mProgressDialog.setMessage("Loading..." + 0 + "%");
        mProgressDialog.show();
        if (singleThreadExecutor == null || singleThreadExecutor.isShutdown())
            singleThreadExecutor = Executors.newSingleThreadExecutor();
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each iteration checks the socket first. If it has disconnected, message 3
                    // dismisses the dialog and the upload stops. Progress is posted before each
                    // write, and writes are one second apart.
                    for (int i = 0; i < length; i++) {
                        if (!device.getSocketClient().isConnected()) {
                            mHandler.sendEmptyMessage(3);
                            return;
                        }
                        device.setSending(true);
                        device.setPerTimer(System.currentTimeMillis());
                        // With param2 equal to 15, only the first packet is sent; the dialog then
                        // shows 100% and closes after a second.
                        if (param2 == 15) {
                            device.getSocketClient().sendData((byte[]) cmdAry[i]);
                            mHandler.sendEmptyMessage(1);
                            Thread.sleep(1000);
                            mHandler.sendEmptyMessage(3);
                            return;
                        } else if (i == length - 1)
                            mHandler.sendEmptyMessage(1);
                        else {
                            Message message = new Message();
                            message.what = 2;
                            message.obj = i * progress;
                            mHandler.sendMessageDelayed(message, 0);
                        }
                        device.getSocketClient().sendData((byte[]) cmdAry[i]);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Single dialog shared by both send paths. Callers open it, and only the main-thread handler
     * updates or dismisses it.
     */
    private ProgressDialog mProgressDialog;

    private DialogInterface.OnCancelListener cancelListener = new
            DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.cancel();

                }
            };

    /**
     * Sums the first len bytes with byte wrap-around: 0x7F + 0x02 gives 0x81, which is -127. A len
     * above buf.length throws ArrayIndexOutOfBoundsException.
     */
    public byte ledcom_checksum(byte[] buf, int len) {
        byte sum = 0;
        for (int i = 0; i < len; i++) {
            sum += buf[i];
        }
        return sum;
    }

    //数据后移两位并加上包头
    public byte[] ledcom_baghead(byte[] buf, int len) {
        // Copies bytes 0 through len two places to the right, working from the top down so that no
        // byte is overwritten before it has moved. buf must therefore hold at least len + 3 bytes.
        for (int i = len; i >= 0; i--) {
            buf[i + 2] = buf[i];
        }
        buf[0] = 0x77;
        buf[1] = 0x68;
        return buf;
    }

    /**
     * Truncates each int to its low byte and places it in a zeroed 18-byte array. More than 18
     * values throws ArrayIndexOutOfBoundsException; fewer leave trailing zeros.
     */
    public byte[] ledcom_realdata(int[] realdata) {
        byte[] senddata = ledcom_tempbyte(18);
        int len = realdata.length;
        for (int i = 0; i < len; i++) {
            senddata[i] = Integer.valueOf(realdata[i]).byteValue();
        }
        return senddata;
    }


    /**
     * Clears the device's cached timings first, so the reader rebuilds them from the 0x93 replies.
     * The request is 100 bytes: 0x13 followed by zeros.
     */
    public void requestTimings(DeviceSocket socket) {
        socket.getTimings().clear();
        byte[] cmd = ledcom_tempbyte(100);
        cmd[0] = 0x13;
        socket.getSocketClient().sendData(cmd);
        Logger.w("获取定时 -》" + Thread.currentThread());
    }

    /**
     * Sends the local time as 100 bytes: 0x09, year minus 2000, month, day, weekday, hour, minute
     * and second. Month adds 1 to Calendar's 0-based value. Calendar's SUNDAY maps to 7, so
     * weekdays run from Monday as 1 to Sunday as 7.
     */
    private void syncClock(SocketClient socketClient) {
        long d = System.currentTimeMillis();
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(d);
        int year = current.get(Calendar.YEAR);
        int month = current.get(Calendar.MONTH) + 1;
        int day = current.get(Calendar.DAY_OF_MONTH);
        int hour = current.get(Calendar.HOUR_OF_DAY);
        int mins = current.get(Calendar.MINUTE);
        int second = current.get(Calendar.SECOND);
        int week = current.get(Calendar.DAY_OF_WEEK);
        int ww = 0;
        if (Calendar.SUNDAY == week) {
            ww = 7;
        } else if (Calendar.MONDAY == week) {
            ww = 1;
        } else if (Calendar.TUESDAY == week) {
            ww = 2;
        } else if (Calendar.WEDNESDAY == week) {
            ww = 3;
        } else if (Calendar.THURSDAY == week) {
            ww = 4;
        } else if (Calendar.FRIDAY == week) {
            ww = 5;
        } else if (Calendar.SATURDAY == week) {
            ww = 6;
        }
        year = year - 2000;
        byte time[] = ledcom_tempbyte(100);
        time[0] = 0x09;
        time[1] = (byte) year;
        time[2] = (byte) (month);
        time[3] = (byte) (day);
        time[4] = (byte) (ww);
        time[5] = (byte) (hour);
        time[6] = (byte) (mins);
        time[7] = (byte) (second);
        socketClient.sendData(time);
    }

    /**
     * Writes HEART_BEAT straight to the running socket's output stream. It skips the write while a
     * send is marked in progress or before a socket exists, and any failure disconnects the
     * client.
     */
    public class HeartThread extends Thread {
        private DeviceSocket deviceSocket;

        public HeartThread(DeviceSocket device) {
            this.deviceSocket = device;
        }

        @Override
        public void run() {
            try {
                if (deviceSocket.getSocketClient().getRunningSocket() != null && !deviceSocket.isSending()) {
                    Logger.w("发送心跳--->" + Thread.currentThread());
                    deviceSocket.getSocketClient().getRunningSocket().getOutputStream()
                            .write(HEART_BEAT);
                }

            } catch (IOException e) {
                e.printStackTrace();
                this.deviceSocket.getSocketClient().disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                this.deviceSocket.getSocketClient().disconnect();
            }
        }
    }

    /**
     * Disconnects the client when nothing has been read for over 15 seconds. The timer it reads is
     * refreshed by the reader, by onConnected, and by heartBeatRunnable.
     */
    public class ReadThread extends Thread {
        private DeviceSocket deviceSocket;

        public ReadThread(DeviceSocket device) {
            this.deviceSocket = device;
        }

        @Override
        public void run() {
            Logger.w("已经" + (System.currentTimeMillis() - deviceSocket.getPerReadTimer()) + "没有读取到数据");
            if (System.currentTimeMillis() - deviceSocket.getPerReadTimer() > 15000) {
                this.deviceSocket.getSocketClient().disconnect();
            }
        }
    }

    private ExecutorService heartBeatThreadPool = Executors.newCachedThreadPool();

    /**
     * Sets defaults, builds the Bluetooth client and the connectivity filter, and starts the
     * 5-second heartbeat loop on mHandler. The network receiver is not registered here; the first
     * resumed activity does that.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.w("MainApplication/onCreate-->");
        lastSendMillis = System.currentTimeMillis();
        light = true;
        timings = new ArrayList<>();
        mClient = new BluetoothClient(MainApplication.this);
        mContext = MainApplication.this;

        intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        network = new NetworkChangeReceiver();
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);

        listenForForeground();
        listenForScreenTurningOff();
    }

    /**
     * Reposts itself every HEART_BEAT_RATE. Each connected device that has not sent for at least 4
     * seconds gets a stale sending flag cleared, with its read timer reset so the 15-second check
     * counts from now. It then gets one HeartThread and one ReadThread.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE) {
                for (final DeviceSocket deviceSocket : deviceSocketList) {
                    if ((System.currentTimeMillis() - deviceSocket.getPerTimer() >= HEART_BEAT_RATE - 1000)
                            && deviceSocket.getSocketClient().isConnected()) {
                        if (deviceSocket.isSending()) {
                            deviceSocket.setPerReadTimer(System.currentTimeMillis());
                            deviceSocket.setSending(false);
                        }

                        new HeartThread(deviceSocket).start();
                        new ReadThread(deviceSocket).start();
                    }
                }


            }
            mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
        }
    };

    /**
     * Time of the last BLE write accepted by sendData(byte[]). It is set at startup, so writes
     * within the first 80 ms are dropped.
     */
    private long lastSendMillis;
    /**
     * The application itself, used by the handler and the cancel button to load strings.
     */
    private Context mContext;
    /**
     * One delegate shared by every socket added with addDevice; its callbacks find their
     * DeviceSocket from the client through getDeviceSocket.
     */
    private SocketClientDelegate delegate = new SocketClientDelegate() {

        //得到链接上的返回
        @Override
        public void onConnected(final SocketClient client) {
            {

                // Setup runs on the shared single-thread executor, so it waits behind any packet
                // send or upload already in progress.
                if (singleThreadExecutor == null || singleThreadExecutor.isShutdown())
                    singleThreadExecutor = Executors.newSingleThreadExecutor();
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        {
                            try {
                                // The reader starts and the initial request goes out only for a
                                // known client.
                                DeviceSocket deviceSocket = getDeviceSocket(client);
                                if (deviceSocket != null) {
                                    deviceSocket.setPerReadTimer(System.currentTimeMillis());
                                    read(deviceSocket);
                                    getData(deviceSocket);
                                }
                                // The sleeps space the initial request, the clock sync and the
                                // watcher notice 300 and 600 ms apart. The clock sync and the
                                // notice happen even when the client is not in the list, in which
                                // case the watcher receives null.
                                Thread.sleep(300);
                                Logger.w("初始化 -》" + Thread.currentThread());
                                syncClock(client);
                                Thread.sleep(600);
                                notifyWatcher(true, getDeviceSocket(client));

                            } catch (InterruptedException e) {
                                Logger.w("断开连接---->" + client.getAddress());
                                e.printStackTrace();
                            }
                        }
                    }
                });

            }
        }

        @Override
        public void onDisconnected(SocketClient client) {
            notifyWatcher(false, getDeviceSocket(client));
            Logger.w("断开连接---->" + client.getAddress());
        }

        @Override
        public void onResponse(final SocketClient client,
                               @NonNull final SocketResponsePacket responsePacket) {
            byte[] bytes = responsePacket.getPacketLengthData();
            Logger.w("读取数据---->" + Arrays.bytesToHexString(bytes, ","));

            if (null == bytes || bytes[0] != 0X93) {

            } else {
                final Timing newTiming = new Timing(bytes,
                        getTimingName(bytes[3]));

            }

        }

    };

    /**
     * Holds at most one watcher; add replaces it, and remove leaves it in place.
     */
    private Watcher watcher;

    @Override
    public void add(Watcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void remove(Watcher watcher) {

    }

    @Override
    public void notifyWatcher(boolean connected, DeviceSocket deviceSocket) {
        if (watcher != null)
            watcher.Update(connected, deviceSocket);
    }

    /**
     * Looks up names in the "TimingName" preferences under the key made of the index followed by
     * "TimingName", defaulting to "Unname". Callers pass a signed byte, so values above 127 arrive
     * as negative keys.
     */
    private String getTimingName(int index) {
        SharedPreferences sharedPreferences = getSharedPreferences("TimingName", MODE_PRIVATE);
        return sharedPreferences.getString(index + "TimingName", "Unname");
    }

    /**
     * Matches the SocketClient by equals and returns the first listed match, or null when there is
     * none.
     */
    private DeviceSocket getDeviceSocket(SocketClient socketClient) {
        for (DeviceSocket deviceSocket : deviceSocketList) {
            if (deviceSocket.getSocketClient().equals(socketClient))
                return deviceSocket;
        }
        return null;
    }

    private long sendTime=0;
    /**
     * BLE write without response, throttled: a call within 80 ms of the last accepted one is
     * dropped. Calls at 50 and 100 ms after it keep only the 100 ms one. The timestamp advances
     * even when bleConnected is false.
     */
    public void sendData(byte[] bytes) {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastSendMillis < 80) return;
        this.lastSendMillis = currentTimeMillis;
        if (bleConnected)
            mClient.writeNoRsp(mac,
                    sendService.getUUID(), sendCharacteristic.getUuid(), bytes, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
    }


    /**
     * Same BLE write on the OTA service and characteristic, with no throttle.
     */
    public void sendOTA(byte[] bytes) {
        if (bleConnected)
            mClient.writeNoRsp(mac,
                    otaService.getUUID(), otaCharacteristic.getUuid(), bytes, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });

    }


    /**
     * Same smallest-free-index search over the app-wide timings list; indexes {2,3} give 1
     * straight away, because no entry has 1.
     */
    public int getNewTimingIndex() {
        int index = 1;
        if (!(timings.size() == 0 || timings == null)) {
            boolean find = true;
            while (find) {
                for (int i = 0; i < timings.size(); i++) {
                    Timing timing = timings.get(i);
                    if (index == timing.getIndex()) {
                        index++;
                        find = false;
                        break;
                    }
                }
                if (!find) {
                    find = true;
                    continue;
                }
                find = false;
            }
        }
        return index;
    }

    /**
     * Stores the password in the "routerPassword" preferences, keyed by the SSID string exactly as
     * given. commit writes to disk synchronously.
     */
    public void saveRouterPassword(String SSID, String password) {
        SharedPreferences sharedPreferences = getSharedPreferences("routerPassword", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SSID, password);
        editor.commit();
    }

    /**
     * Returns null when nothing was stored for that SSID.
     */
    public String getRouterPassword(String SSID) {
        SharedPreferences sharedPreferences = getSharedPreferences("routerPassword", MODE_PRIVATE);
        String password = sharedPreferences.getString(SSID, null);
        return password;
    }

    /**
     * WifiInfo gives the IPv4 address as an int with the first octet in the low byte, so the
     * octets are read from the low end up. The last shift is signed, which is why it is masked
     * with 0xFF.
     */
    public String getIPAddress(Context context) {
        String ipaddress = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        int ip = info.getIpAddress();
        ipaddress = (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
        return ipaddress;
    }

    /**
     * Returns the SSID as WifiInfo reports it, which wraps UTF-8 names in double quotes.
     */
    public String getSSID(Context context) {
        String SSID = "";
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiInfo info = wifiManager.getConnectionInfo();
        SSID = info.getSSID();
        return SSID;
    }

    /**
     * Returns the BSSID of the connected access point, not this phone's own MAC.
     */
    public String getMAC(Context context) {
        String mac = "";

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiInfo info = wifiManager.getConnectionInfo();
        mac = info.getBSSID();
        return mac;
    }

    /**
     * Keeps only scan results whose frequency lies strictly between 2400 and 2500 MHz: 2412 is
     * kept and 5180 is dropped. The results are whatever the system's last scan produced.
     */
    public List<ScanResult> getWifiList(Context context) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> list = wifiManager.getScanResults();
        List<ScanResult> newList = new ArrayList<>();
        for (ScanResult scanResult : list) {
            if (is24GHz(scanResult.frequency))
                newList.add(scanResult);
        }
        return newList;
    }

    /**
     * Matches by substring of the device MAC, so a partial string returns the first listed device
     * that contains it, or null if none does.
     */
    public DeviceSocket getDevForMac(String mac) {
        for (DeviceSocket deviceSocket : deviceSocketList) {
            if (deviceSocket.getDevice_mac().contains(mac))
                return deviceSocket;
        }
        return null;
    }

    /**
     * Both band tests use exclusive bounds in MHz, so exactly 2400 or 2500 does not count as 2.4
     * GHz.
     */
    public static boolean is24GHz(int f) {
        return f > 2400 && f < 2500;
    }

    public static boolean is5GHz(int f) {
        return f > 4900 && f < 5900;
    }

}
