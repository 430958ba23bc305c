/*
 * Lists the Wi-Fi devices held in mApplication's device list, finds new ones and opens the control
 * screen for a connected one. Discovery depends on the phone's IP address and SSID. On a matching
 * network a single DeviceSocket at a fixed host and port 6000 is created or replaced and then
 * connected. Otherwise a single-thread scheduler repeatedly broadcasts a UDP probe and reads one
 * reply per tick, adding each new sender. Connection results return through the Watcher method
 * Update, which posts to mHandler, and mHandler ends the pull-to-refresh, hides the progress HUD
 * and redraws the list on the main thread. The first search waits for a location-permission check
 * posted one second after onCreate; later searches come from pulling to refresh.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.google.example.easypermissions.EasyPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity.MainTabActivity;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.WIFI.adapter.WifiDeviceAdapter;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.util.ToastUtil;
import com.lorsator.gemstoneLishts_WiFi.widget.RecyclerViewItemClickListener;
import com.lorsator.gemstoneLishts_WiFi.widget.Watcher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Registered as a Watcher with mApplication between onResume and onPause, so connection results
 * and network changes reach it through Update and netWorkChanged.
 */
public class WifiDeviceActivity extends BaseActivity implements Watcher, ActivityCompat.OnRequestPermissionsResultCallback {

    private Context mContext;

    private RefreshLayout refreshLayout;
    /**
     * Probe packet and socket are built lazily on the first scan tick and reused by every later
     * tick and scan; the socket is closed in onDestroy.
     */
    private DatagramPacket mDatagramPacket = null;
    private DatagramSocket mDatagramSocket = null;
    private ScheduledExecutorService scheduledThreadPool;
    /**
     * Stops a second scan scheduler from starting while one runs; it is set on the main thread and
     * cleared on the scheduler thread at the last tick.
     */
    private boolean scanning = false;
    /**
     * Built over mApplication's device list, which is changed elsewhere; this activity calls
     * notifyDataSetChanged to show those changes.
     */
    private WifiDeviceAdapter deviceAdapter;

    private SVProgressHUD svProgressHUD;

    /**
     * Created on the main thread, so messages sent from the scan thread or from Update are handled
     * on it. Code 1 ends the refresh, hides the HUD and redraws; code 2 ends the refresh and the
     * HUD only; code 3 starts firstSearch.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                refreshLayout.finishRefresh();
                svProgressHUD.dismissImmediately();
                deviceAdapter.notifyDataSetChanged();
            } else if (msg.what == 2) {
                refreshLayout.finishRefresh();
                svProgressHUD.dismissImmediately();
            } else if (msg.what == 3) {
                firstSearch();
            }
            // Returning false lets Handler's own handleMessage run as well, and that method does
            // nothing for a plain Handler.
            return false;
        }
    });

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with remove in onPause; the redraw picks up device changes made while another
        // screen was on top.
        mApplication.add(this);
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mApplication.remove(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan's socket ends with the screen.
        if (mDatagramSocket != null)
            mDatagramSocket.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        svProgressHUD = new SVProgressHUD(this);
        setContentView(R.layout.activity_wifi_device);
        mContext = this;

        deviceAdapter = new WifiDeviceAdapter(this, mApplication.getDeviceSocketList());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setAdapter(deviceAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.addOnItemTouchListener(new RecyclerViewItemClickListener(this, new RecyclerViewItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes mApplication's device list, the same list the adapter
                // shows.
                DeviceSocket deviceSocket = mApplication.getDeviceSocketList().get(position);
                if (deviceSocket.connected()) {
                    Intent intent = new Intent(WifiDeviceActivity.this, WifiMainTabActivity.class);    //设备操作界面
                    // The device is set as current before the tab screen starts.
                    mApplication.setCurrentDevice(deviceSocket);
                    startActivity(intent);
                } else  {
                    // Only a Wi-Fi network state allows a connect attempt.
                    if (mApplication.getNetWorkState() != ConnectivityManager.TYPE_WIFI) {
                        ToastUtil.showShortToast(WifiDeviceActivity.this, getString(R.string.请连接WiFi));
                    } else {
                        // The HUD stays up until Update reports the result and message 1 dismisses
                        // it.
                        svProgressHUD.showWithStatus(getString(R.string.开始连接设备));
                        mApplication.connectDevicePos(position);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        refreshLayout = findViewById(R.id.refreshLayout);
        // Content stays disabled during a refresh until finishRefresh is called, either in the
        // search paths or through mHandler.
        refreshLayout.setDisableContentWhenRefresh(true);
        refreshLayout.setEnableLoadMore(false);    //是否启用上拉加载功能
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                Logger.w("setOnRefreshListener----------------》 ");
                search();
            }
        });

        ImageView config = findViewById(R.id.config_imageview);
        config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The IP-address substring picks the configuration screen: a match opens router
                // configuration, and anything else opens AP configuration. Both use request code
                // 0, and onActivityResult only passes results on to super.
                if (mApplication.getIPAddress(mContext).contains("10.10.2")) {
                    Intent intent = new Intent(WifiDeviceActivity.this, WifiRouterConfigActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    Intent intent = new Intent(WifiDeviceActivity.this, WifiApConfigActivity.class);
                    startActivityForResult(intent, 0);
                }
            }
        });

        ImageView startBluetooth = findViewById(R.id.bluetooth_start);
        startBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With Wi-Fi devices connected, the user must confirm disconnecting all of them
                // before the Bluetooth screen opens; otherwise it opens directly.
                if (mApplication.wifiConnected()) {
                    AlertDialog alertDialog2 = new AlertDialog.Builder(mContext).
                        setMessage("Disconnect Wi-Fi using Bluetooth connection.").
                        setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mApplication.disconnectAllDevices();
                                Intent intent = new Intent(mContext, MainTabActivity.class);
                                startActivity(intent);
                            }
                        }).
                        setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).
                        create();
                    alertDialog2.show();
                } else {
                    Intent intent = new Intent(mContext, MainTabActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The permission check, and with it the first scan, runs one second after onCreate, posted
        // on mHandler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initPermission();
            }
        }, 1000);
    }

    /**
     * Pull-to-refresh search. Without a Wi-Fi network state it shows a toast and ends the refresh.
     * On an IP matching the substring it keeps one device at apHost port 6000: a disconnected
     * first entry is removed and replaced by a new DeviceSocket, a connected one just ends the
     * refresh, and an empty list gets a new entry. Otherwise it starts a broadcast scan unless one
     * is running, in which case the refresh stays open until message 1 ends it.
     */
    private void search() {
        if (mApplication.getNetWorkState() != ConnectivityManager.TYPE_WIFI) {
            ToastUtil.showShortToast(this, getString(R.string.请连接WiFi));
            refreshLayout.finishRefresh();
        } else {
            if (mApplication.getIPAddress(mContext).contains("10.10.2")) {
                if (mApplication.getDeviceSocketList().size() != 0) {
                    DeviceSocket deviceSocket = mApplication.getDeviceSocketList().get(0);
                    if (!deviceSocket.connected()) {
                        mApplication.getDeviceSocketList().remove(0);
                        DeviceSocket dev = new DeviceSocket(WifiGlobalVariable.apHost(), 6000);
                        mApplication.addDevice(dev);
                        // No finishRefresh here; message 1 ends the refresh once Update reports
                        // this connection.
                        mApplication.connectDevice(dev);
                    } else {
                        refreshLayout.finishRefresh();
                    }
                } else {
                    DeviceSocket deviceSocket = new DeviceSocket(WifiGlobalVariable.apHost(), 6000);
                    mApplication.addDevice(deviceSocket);
                    mApplication.connectDevice(deviceSocket);
                }
            } else {
                if (!scanning) {
                    scanning = true;
                    // A one-element array lets the anonymous Runnable change the tick count. Ticks
                    // run with mark 0 to 10, and the eleventh tick also clears scanning, shuts the
                    // pool down and sends message 1 before broadcasting once more. A scan
                    // therefore sends eleven probes at least 500 ms apart, since a tick can also
                    // block up to TIME_OUT ms in receive.
                    final int[] mark = {0};
                    // Each scan gets a new single-thread scheduler, so its ticks never overlap.
                    final ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();
                    pool.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            if (mark[0] == 10) {
                                scanning = false;
                                pool.shutdown();
                                mHandler.sendEmptyMessage(1);
                            }
                            connectSocket();
                            mark[0]++;
                        }
                    }, 1, 500, TimeUnit.MILLISECONDS);  //1毫秒后启动，每500毫秒执行一次
                }
            }
        }

    }

    /**
     * First search after the permission check, shown with the HUD. It uses the same IP-substring
     * branch as search, plus an SSID-substring branch that keeps one device at thinkerHost port
     * 6000. When neither matches and a scan is already running, message 2 only ends the refresh
     * and HUD; otherwise it scans like search.
     */
    private void firstSearch() {
        if (mApplication.getNetWorkState() != ConnectivityManager.TYPE_WIFI) {
            ToastUtil.showShortToast(this, getString(R.string.请连接WiFi));
            refreshLayout.finishRefresh();
        } else {
            // Shown before branching; paths that neither connect nor scan hide it themselves, and
            // the others wait for message 1 or 2.
            svProgressHUD.showWithStatus(mContext.getString(R.string.扫描设备));
            if (mApplication.getIPAddress(mContext).contains("10.10.2")) {
                if (mApplication.getDeviceSocketList().size() != 0) {
                    DeviceSocket deviceSocket = mApplication.getDeviceSocketList().get(0);
                    if (!deviceSocket.connected()) {
                        mApplication.getDeviceSocketList().remove(0);
                        DeviceSocket dev = new DeviceSocket(WifiGlobalVariable.apHost(), 6000);
                        mApplication.addDevice(dev);
                        mApplication.connectDevice(dev);
                    } else {
                        refreshLayout.finishRefresh();
                        svProgressHUD.dismiss();
                    }
                } else {
                    DeviceSocket deviceSocket = new DeviceSocket(WifiGlobalVariable.apHost(), 6000);
                    mApplication.addDevice(deviceSocket);
                    mApplication.connectDevice(deviceSocket);
                }
            } else if(mApplication.getSSID(mContext).contains("AI-THINKER")) {
                if (mApplication.getDeviceSocketList().size() != 0) {
                    DeviceSocket deviceSocket = mApplication.getDeviceSocketList().get(0);
                    if (!deviceSocket.connected()) {
                        mApplication.getDeviceSocketList().remove(0);
                        DeviceSocket dev = new DeviceSocket(WifiGlobalVariable.thinkerHost(), 6000);
                        mApplication.addDevice(dev);
                        mApplication.connectDevice(dev);
                    } else {
                        refreshLayout.finishRefresh();
                        svProgressHUD.dismiss();
                    }
                } else {
                    DeviceSocket deviceSocket = new DeviceSocket(WifiGlobalVariable.thinkerHost(), 6000);
                    mApplication.addDevice(deviceSocket);
                    mApplication.connectDevice(deviceSocket);
                }
            } else {    //当前连接其他wifi
                if (scanning) {
                    // A scan is already running, so only the HUD and refresh end here, while that
                    // scan goes on.
                    mHandler.sendEmptyMessage(2);
                } else {
                    scanning = true;
                    final int[] mark = {0};
                    final ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();
                    // Same eleven-tick scan as search, at a 200 ms period, though each tick may
                    // still block up to TIME_OUT ms in receive.
                    pool.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            if (mark[0] == 10) {
                                scanning = false;
                                pool.shutdown();
                                mHandler.sendEmptyMessage(1);
                            }
                            connectSocket();
                            mark[0]++;
                        }
                    }, 1, 200, TimeUnit.MILLISECONDS);  //1毫秒后启动，每200毫秒执行一次
                }
            }
        }

    }

    /*
     *             广播UDP扫描设备并接收应答
     *
     */
    private void connectSocket() {
        try {
            try {
                // Created once and reused; the receive timeout of TIME_OUT ms bounds how long each
                // tick waits for a reply.
                if (mDatagramSocket == null) {
                    mDatagramSocket = new DatagramSocket();
                    mDatagramSocket.setSoTimeout(WifiGlobalVariable.TIME_OUT);
                }
                if (mDatagramPacket == null) {
                    // The destination is resolved from broadcastHost only when the packet is first
                    // built, so later changes to that property don't reach this cached packet.
                    mDatagramPacket = new DatagramPacket(WifiGlobalVariable.Gemstone_WIFI, WifiGlobalVariable.Gemstone_WIFI.length, InetAddress.getByName(WifiGlobalVariable.broadcastHost()), WifiGlobalVariable.PORT);
                }
                Logger.w("扫描设备----------------》 ");
                mDatagramSocket.send(mDatagramPacket);
                // Reads one reply per probe; with no reply, receive throws SocketTimeoutException,
                // an IOException caught below, and the tick ends.
                displayReceiveInfo();
            } catch (UnknownHostException e) {
                // Catching here keeps the scan going: an exception escaping run would cancel all
                // later scheduleAtFixedRate ticks, including the one that clears scanning.
                e.printStackTrace();
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
        }
    }

    /**
     * Blocks for one datagram; a reply longer than 47 bytes is truncated to the buffer. getData
     * returns the whole 47-byte buffer, not only the received length. A sender whose IP is already
     * listed is skipped, so replies from one device across ticks add it once.
     */
    private void displayReceiveInfo() throws IOException {
        byte[] buffer = new byte[47];
        DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
        mDatagramSocket.receive(datagramPacket);
        byte[] bytes = datagramPacket.getData();
        InetAddress inetAddress = datagramPacket.getAddress();
        if (canAddDevice(inetAddress.getHostAddress())) {
            Logger.w("接收的主机名2: " + inetAddress.getHostAddress());
            DeviceSocket deviceSocket = new DeviceSocket(inetAddress.getHostAddress(), bytes);
            mApplication.addDevice(deviceSocket);
            mApplication.connectDevice(deviceSocket);
        }
    }

    /**
     * Linear scan with an exact IP string match; returns true for an empty list.
     */
    private boolean canAddDevice(String ip) {
        for (DeviceSocket d : mApplication.getDeviceSocketList()) {
            if (d.getDevice_ip().contentEquals(ip)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void Update(boolean state, DeviceSocket deviceSocket) {
        if (state) {
            Logger.w("连接成功");
        } else {
            Logger.w("连接失败");
        }
        mHandler.sendEmptyMessage(1);
    }

    @Override
    public void netWorkChanged(int state) {
        // Ignores the state value and only redraws the list.
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 is the request code used by initPermission.
        if (requestCode == 100) {
            // A denied first permission, or an empty result from a cancelled request, shows the
            // settings prompt.
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED){
                showDialog(mContext);
            } else {
                // Granted: the first scan starts one second later through message 3.
                mHandler.sendEmptyMessageDelayed(3, 1000);
            }
        }
    }

    private void initPermission() {     //扫描WiFi设备需要定位权限
        // Checks the coarse location permission and, when it is absent, requests the fine one
        // under code 100, with the answer arriving in onRequestPermissionsResult. With the
        // permission held, the first search runs at once.
        if (!EasyPermissions.hasPermissions(this, "android.permission.ACCESS_COARSE_LOCATION")) {
            String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
            ActivityCompat.requestPermissions(this, permissions, 100);
        } else {
            firstSearch();
        }
    }

    /**
     * Static, so any context can show it; a touch outside does not cancel it, and Cancel only
     * closes it.
     */
    public static void showDialog(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Tips");
        builder.setMessage("Currently not authorized to locate, can not get Wi-Fi list, please authorize");
        builder.setPositiveButton("To authorize", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                simpleSetting(context);
            }
        }).
                setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Opens this app's details screen in system settings through the application-details action
     * with a package URI. FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an
     * activity. The else-branch covers SDK levels up to FROYO, and if starting throws, the general
     * settings screen opens instead.
     */
    public static void simpleSetting(Context context){
        Intent intent = new Intent();
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Intent intents = new Intent("android.settings.SETTINGS");
            context.startActivity(intents);
        }
    }

}
