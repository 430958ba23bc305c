/*
 * Configures a device to join the router chosen on the previous screen, then finds it again on
 * that router. The device is first reached through `mApplication` while the phone's IP contains
 * "10.10.2", and the SSID and password are resent over that socket every 5 s. A change away from
 * Wi-Fi sets `sendSuccess` and ends those loops. Once the phone is back on the chosen SSID, a UDP
 * broadcast scan runs every 500 ms and reports replies from new IPs to `mApplication`. `Update`
 * then posts code 4 when the device MAC matches, or a watchdog posts code 6 if that never happens.
 * UI text changes only go through `mHandler` codes 0–6.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.widget.Watcher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WifiNetWorkConfigActivity extends BaseActivity implements Watcher {
    private String ssid;
    private String password;
    private boolean check =false;
    private String gemStoneSSID;
    private TextView hintTextView;
    private Context mContext;
    private String mac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_net_work_config);
        mContext = this;
        mApplication.add(this);
        ssid = getIntent().getStringExtra("ssid");
        password = getIntent().getStringExtra("password");
        gemStoneSSID = mApplication.getSSID(this);
        // Everything after the first three characters of the `mApplication` MAC string is kept.
        // `Update` matches it with `contains` against the MAC of a connected device, and it is
        // handed on to the naming screen.
        mac = mApplication.getMAC(this).substring(3);
        hintTextView = findViewById(R.id.hint_TextView);
        check = false;
        ImageView imageView = findViewById(R.id.net_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 2 means "close the whole configuration chain". `onActivityResult`
                // here and in `WifiRouterConfigActivity` pass it on upward.
                setResult(2);
                finish();
            }
        });
            // `config` runs once per creation, so the first connection or send attempt starts as
            // soon as the screen opens.
            config();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When `mApplication.isActive` is set, clearing `searching` lets a later `search()` call
        // schedule a new scan instead of returning early.
        if (mApplication.isActive) {
            searching = false;
        }


    }

    // Set on the main thread and read by the background loops.
    private volatile boolean searching = false;
    /**
     * Set by `netWorkChanged` when the network is no longer Wi-Fi. Every send loop started by
     * `config` or `Update` checks it before each 5 s pause, so one flip stops them all.
     */
    private volatile boolean sendSuccess = false;
    /**
     * Ends the watchdog loop in `netWorkChanged`. It is set either by success (code 4) or by the
     * watchdog itself when it gives up (code 6).
     */
    private volatile boolean configSuccess = false;
    /**
     * Background threads only post codes here, and all view updates happen on the thread that
     * built the handler. Codes 0–3 and 5–6 only change the hint text. Code 4 also ends the scan
     * and opens the naming screen.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    hintTextView.setText(mContext.getString(R.string.开始连接设备));
                    break;
                case 1:
                    hintTextView.setText(mContext.getString(R.string.发送设备入网信息));
                    break;
                case 2:
                    hintTextView.setText(mContext.getString(R.string.设备正在入网中));
                    break;
                //扫描中
                case 3:
                    hintTextView.setText(mContext.getString(R.string.扫描设备));
                    break;
                //连接成功
                case 4:
                    // Clearing `searching` and shutting the pool down stops further broadcasts.
                    // Setting `configSuccess` lets the `netWorkChanged` watchdog exit on its next
                    // check.
                    searching = false;
                    configSuccess = true;
                    pool.shutdown();
                    hintTextView.setText(mContext.getString(R.string.设备入网成功));
                    Intent i = new Intent(WifiNetWorkConfigActivity.this,WifiEditNameActivity.class);
                    i.putExtra("mac", mac);
                    startActivityForResult(i, 0);
                    break;
                case 5:
                    hintTextView.setText(mContext.getString(R.string.当前连接不是入网的路由器_请手动连接至设备入网的路由器));
                    break;
                case 6:
                    hintTextView.setText(mContext.getString(R.string.入网失败));
                    break;
            }
            // Returning false leaves the message unhandled by this callback, so
            // `Handler.handleMessage` also sees it.
            return false;
        }
    });

    /**
     * 连接config设备
     */
    private void config() {
        // Three cases are handled. With no known device and an IP containing "10.10.2", a socket
        // to `WifiGlobalVariable.apHost()` port 6000 is registered and connected. With exactly one
        // device, the send loop starts on it directly. In every other case, list position 0 is
        // connected.
        if (mApplication.getDeviceSocketList().size() == 0 && mApplication.getIPAddress(mContext).contains("10.10.2") ) {
            mApplication.addDevice(new DeviceSocket(WifiGlobalVariable.apHost(), 6000));
            mApplication.connectDevicePos(0);
            mHandler.sendEmptyMessage(0);
        } else if (mApplication.getDeviceSocketList().size() == 1 && mApplication.getIPAddress(mContext).contains("10.10.2")) {
            // The send loop is not started for a new socket here. Per the `Watcher` contract it is
            // presumably started later from `Update` once the connection reports in.
            final DeviceSocket deviceSocket = mApplication.getDeviceSocketList().get(0);
            ExecutorService threadPool = Executors.newSingleThreadExecutor();
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        // The first send happens right away and then repeats every 5 s until
                        // `sendSuccess` is set. Sends are skipped while the socket is not
                        // connected, but the loop keeps waiting.
                        while (!sendSuccess) {
                            if (deviceSocket.connected()) {
                                Logger.w("发送Wi-Fi: "+ deviceSocket);
                                sendSSIDPassword(deviceSocket);
                            }
                            Thread.sleep(5000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // This also covers a list with two or more entries, or an IP without "10.10.2". Either
            // way, position 0 is connected and code 0 is shown.
            mApplication.connectDevicePos(0);
            mHandler.sendEmptyMessage(0);
        }
    }


    /**
     * 发送SSID和密码
     */
    private void sendSSIDPassword(DeviceSocket deviceSocket) {
        // Frame layout: byte 0 is 0x6a, the SSID starts at byte 1, and the password starts at byte
        // 19. The remaining bytes are left as `ledcom_tempbyte(100)` returned them. For example,
        // SSID "Home" fills bytes 1–4 and password "abc12345" fills bytes 19–26.
        byte[] src = mApplication.ledcom_tempbyte(100);
        src[0] = (byte) 0x6a;
        // `getBytes()` uses the platform default charset. An SSID of up to 18 bytes stays in bytes
        // 1–18, before the password field starts.
        byte[] ssidByte = ssid.getBytes();
        byte[] passwordByte = password.getBytes();
        int i = 0;
        //SSID
        while (i < ssidByte.length) {
            src[i + 1] = (byte) (ssidByte[i] & 0xff);
            i++;
        }
        //Password
        i = 0;
        while (i < passwordByte.length) {
            src[i + 19] = (byte) (passwordByte[i] & 0xff);
            i++;
        }
        mApplication.sendDefaultData(src, deviceSocket);
        // Code 1 is posted after every send attempt, so the hint is refreshed every 5 s while the
        // loop runs.
        mHandler.sendEmptyMessage(1);
    }

    @Override
    public void Update(boolean connected, final DeviceSocket deviceSocket) {
        //第一次连上设备
        if (mApplication.getSSID(mContext).contains(ssid)){
            // The phone is already on the chosen router, so this callback means a device found by
            // the scan. Success is declared only if it connected and its MAC contains `mac`. Other
            // devices are ignored.
            if (connected && deviceSocket.getDevice_mac().contains(mac)) {
                mHandler.sendEmptyMessage(4);
            }
            return;
        }
        //Config设备
        if ( mApplication.getIPAddress(mContext).contains("10.10.2")) {
            // The phone is still on the device's network, so every connection report starts a
            // fresh loop that sends to that socket every 5 s until `sendSuccess` is set.
            ExecutorService threadPool = Executors.newSingleThreadExecutor();
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!sendSuccess) {
                            Logger.w("发送Wi-Fi: "+ deviceSocket);
                            if (deviceSocket.connected())
                                sendSSIDPassword(deviceSocket);
                            Thread.sleep(5000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void netWorkChanged(int type) {
        // TYPE_WIFI is taken as joining a Wi-Fi network; any other type is treated as leaving the
        // device network, which ends the send loops.
        if (type == ConnectivityManager.TYPE_WIFI) {
            // `contains` is used rather than equality, so a current SSID that contains the chosen
            // name also counts. Clearing the list lets `canAddDevice` accept the device again at
            // its new router IP.
            if (mApplication.getSSID(mContext).contains(ssid)) {
                mApplication.getDeviceSocketList().clear();
                mHandler.sendEmptyMessage(3);
                check = true;
                ExecutorService threadPool = Executors.newSingleThreadExecutor();
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The 3 s pause comes before the first broadcast.
                            Thread.sleep(3000);
                            search();
                            int mark = 0;
                            while (!configSuccess) {
                                // `mark` is checked before it is incremented. It reaches 5 after
                                // five 5 s sleeps, so failure is declared about 3 + 25 = 28 s
                                // after the switch if code 4 has not arrived. Setting
                                // `configSuccess` then ends the loop.
                                if (mark == 5 && !configSuccess) {
                                    pool.shutdown();
                                    searching = false;
                                    configSuccess = true;
                                    mHandler.sendEmptyMessage(6);
                                }
                                Thread.sleep(5000);
                                mark ++;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                mHandler.sendEmptyMessage(5);
            }
        } else {
            mHandler.sendEmptyMessage(2);
            // Leaving Wi-Fi, for example when the device drops its network after taking the
            // credentials, is taken as proof the send worked.
            sendSuccess =true;
        }
    }

    private ScheduledExecutorService pool;
    private void search() {
        if (!searching) {
            // A one-element array lets the anonymous `Runnable` count ticks across runs.
            final int[] mark = {0};
            searching = true;
            // `scheduleAtFixedRate` is rejected on a shut-down executor, so a new one is made
            // after success, failure, the 1000-tick limit or `onDestroy`.
            if (pool == null || pool.isShutdown())
                pool = Executors.newSingleThreadScheduledExecutor();
            pool.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Stops after 1000 ticks at 500 ms each, about 500 seconds. A shut-down pool
                    // cannot take another schedule, so the next scan makes a new one.
                    if (mark[0] == 1000) {
                        searching = false;
                        pool.shutdown();
                    }
                    // All ticks run on the one scheduler thread, so a receive that blocks past 500
                    // ms delays the following ticks rather than overlapping them.
                    connectSocket();
                    mark[0]++;
                }
            }, 1, 500, TimeUnit.MILLISECONDS);
        }
    }


    //通过UDP广播获取局域网内设备
    private DatagramSocket mDatagramSocket;
    private DatagramPacket mDatagramPacket;
    private void connectSocket() {
        try {
            try {
                // The socket and the broadcast packet are created once and reused on every tick.
                // The receive timeout is `WifiGlobalVariable.TIME_OUT`.
                if (mDatagramSocket == null) {
                    mDatagramSocket = new DatagramSocket();
                    mDatagramSocket.setSoTimeout(WifiGlobalVariable.TIME_OUT);
                }
                if (mDatagramPacket == null) {
                    // The payload is `WifiGlobalVariable.Gemstone_WIFI`, sent to `broadcastHost()`
                    // on `PORT`.
                    mDatagramPacket = new DatagramPacket(WifiGlobalVariable.Gemstone_WIFI, WifiGlobalVariable.Gemstone_WIFI.length, InetAddress.getByName(WifiGlobalVariable.broadcastHost()), WifiGlobalVariable.PORT);
                }
                Logger.w("扫描设备----------------》 ");
                // A timeout in the following receive throws `SocketTimeoutException`, an
                // `IOException`, which is caught below so the tick ends quietly.
                mDatagramSocket.send(mDatagramPacket);
                //接收信息
                displayReceiveInfo();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
        }
    }

    //接收信息
    private void displayReceiveInfo() throws IOException {
        // At most 47 bytes per reply are kept, and longer datagrams are truncated. `getData`
        // returns the whole 47-byte array even for shorter replies.
        byte[] data = new byte[47];// 创建一个空的DatagramPacket对象
        DatagramPacket packet = new DatagramPacket(data, data.length);

        // Only one reply is read per tick. Other devices answering the same broadcast are picked
        // up on later ticks.
        mDatagramSocket.receive(packet); // 通过套接字接收数据

        byte[] getData = packet.getData();
        InetAddress address = packet.getAddress();
        // The sender's IP is the identity, so repeated replies from one host are added and
        // connected only once.
        if (canAddDevice(address.getHostAddress())) {
            Logger.w("接收的主机名2: " + address.getHostAddress());
            DeviceSocket deviceSocket = new DeviceSocket(address.getHostAddress(), getData);
            mApplication.addDevice(deviceSocket);
            mApplication.connectDevice(deviceSocket);
        }
    }

    private boolean canAddDevice(String host) {
        List<DeviceSocket> list = mApplication.getDeviceSocketList();
        for (DeviceSocket deviceSocket : list) {
            // `contentEquals` compares characters exactly, so any registered device with this IP
            // blocks a second entry.
            if (deviceSocket.getDevice_ip().contentEquals(host))
                return false;
        }
        return true;
    }

    private void showConfigFail() {


    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan and its socket end with the screen.
        if (pool != null)
            pool.shutdown();
        if (mDatagramSocket != null)
            mDatagramSocket.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 from the naming screen, or from any screen it starts, closes this one and passes
        // code 2 upward.
        if (resultCode == 2) {
            setResult(2);
            finish();
        }
    }


}
