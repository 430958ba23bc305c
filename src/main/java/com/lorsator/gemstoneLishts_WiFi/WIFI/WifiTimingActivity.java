/*
 * Shows the timers stored on the current device, and lets the user add, edit, delete, clear and
 * refresh them by sending byte commands through the application object. The list shown is the same
 * one held by the DeviceSocket, so each change edits that list in place and then hands it back to
 * the adapter. Creating and editing happen in WifiEditTimingActivity; its result comes back to
 * onActivityResult, which calls sendData to pack the timer into bytes. Each timer's name is kept
 * in the "TimingName" preferences under its index followed by "TimingName". While resumed, this
 * screen is the application's timing listener, so device replies arrive through reloadTimings.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.WIFI.adapter.WifiTimingAdapter;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.bean.SystemModel;
import com.lorsator.gemstoneLishts_WiFi.bean.Timing;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.util.ToastUtil;
import com.lorsator.gemstoneLishts_WiFi.widget.TimingsListener;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class WifiTimingActivity extends BaseActivity implements TimingsListener {

    private WifiTimingAdapter mTimingAdapter;
    private TextView progressTextView;
    /**
     * Row opened for editing, or -1 when none. It is saved in onSaveInstanceState so the returned
     * timer can still replace the right entry.
     */
    private int pos;
    private RefreshLayout refreshLayout;
    private DeviceSocket deviceSocket;
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private ExecutorService singleThreadExecutor;
    private SVProgressHUD svProgressHUD;
    /**
     * Message 6 carries a Timing and sends it with command 10. editTiming posts it 250 ms after
     * the delete command. The handler also runs the 3-second timeouts for the refresh and the
     * progress HUD.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    sendData((Timing) msg.obj, 10);
                    break;
                default:
            }
            return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_timing);
        svProgressHUD = new SVProgressHUD(this);
        deviceSocket = mApplication.getCurrentDevice();
        mContext = this;
        pos = -1;
        // Recreated while the editor was open: its result still replaces the clicked row.
        if (savedInstanceState != null)
            pos = savedInstanceState.getInt("pos", -1);
        // The adapter is given the device's own list, so rows match the indexes used by the click
        // callbacks below.
        mTimingAdapter = new WifiTimingAdapter(this, (ArrayList<Timing>) deviceSocket.getTimings());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setAdapter(mTimingAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ImageView imageView = findViewById(R.id.add_imageview);
        final TextView deleteTV = findViewById(R.id.delete_all_textview);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before the editor opens, so a timer is not created while the device
                // cannot be reached.
                if (!deviceSocket.getSocketClient().isConnected()) {
                    ToastUtil.showShortToast(mContext, getString(R.string.未连接));
                    return;
                }
                // The device list holds at most 10 timers. At 10 the add button only shows a
                // toast.
                if (deviceSocket.getTimings().size() >= 10) {
                    ToastUtil.showShortToast(WifiTimingActivity.this, getString(R.string.定时已满));
                    return;
                }

                // The index must fall in 1..10, otherwise nothing is opened.
                int index = mApplication.getNewTimingIndex(deviceSocket);

                if (index < 1 || index > 10) {
                    return;
                }
                // A blank timer carrying only the free index. editType 1 tells onActivityResult to
                // append the result rather than replace a row.
                Timing timing = new Timing(index);
                Intent intent = new Intent(mContext, WifiEditTimingActivity.class);
                intent.putExtra("timing", timing);
                intent.putExtra("editType", 1);
                startActivityForResult(intent, 0);
            }
        });
        mTimingAdapter.setOnItemClickListener(new WifiTimingAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // pos is recorded so onActivityResult can put the edited copy back at this row.
                // editType 2 selects that replace path.
                Timing timing = deviceSocket.getTimings().get(position);
                pos = position;
                Intent intent = new Intent(WifiTimingActivity.this, WifiEditTimingActivity.class);
                intent.putExtra("timing", timing);
                intent.putExtra("editType", 2);
                startActivityForResult(intent, 0);
            }

            @Override
            public void onItemDeleteClick(int position) {
                // The timer is read before it is removed, because its index is still needed for
                // the delete command and for the preference key.
                Timing timing = deviceSocket.getTimings().get(position);
                deviceSocket.getTimings().remove(position);
                mTimingAdapter.setTimingList((ArrayList<Timing>) deviceSocket.getTimings(), true);
                // The delete command is 0x0b followed by the timer index in byte 1. editTiming
                // sends the same command before it resends a changed timer.
                byte[] data = mApplication.ledcom_tempbyte(100);
                data[0] = (byte) 0x0b;
                data[1] = (byte) (timing.getIndex());
                mApplication.sendDefaultData(data, deviceSocket);
                SharedPreferences preferences = mContext.getSharedPreferences("TimingName",
                        mContext.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Drops the saved name, so a later timer with the same index does not show it.
                editor.remove(timing.getIndex() + "TimingName");
                editor.commit();
            }
        });

        deleteTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the user confirms, the local list is emptied, command 0x0c is sent with no
                // index, and every saved name is removed.
                new AlertDialog.Builder(WifiTimingActivity.this).setMessage(getString(R.string.删除所有定时)).setPositiveButton(getString(R.string.确定), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        SharedPreferences preferences = mContext.getSharedPreferences("TimingName",
                                mContext.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        deviceSocket.getTimings().clear();
                        mTimingAdapter.setTimingList((ArrayList<Timing>) deviceSocket.getTimings(), true);
                        byte[] data = mApplication.ledcom_tempbyte(100);
                        data[0] = (byte) 0x0c;
                        mApplication.sendDefaultData(data, deviceSocket);
                        // Saved names use timing indexes, which the add path limits to 1..10.
                        for (int i = 1; i <= 10; i++) {

                            editor.remove(i + "TimingName");
                        }
                        editor.commit();

                    }
                }).setNegativeButton(getString(R.string.取消), null).show();


            }
        });
        refreshLayout = findViewById(R.id.refreshLayout);
        // Pull-to-refresh only asks the device for its timers. The list changes when reloadTimings
        // runs.
        refreshLayout.setDisableContentWhenRefresh(true);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                Logger.w("setOnRefreshListener----------------》 ");
                mApplication.requestTimings(deviceSocket);
                // If no reply has closed the refresh after 3 seconds, this stops the spinner. A
                // reply closes it sooner through reloadTimings.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshlayout.getState().isOpening) {
                            refreshlayout.finishRefresh();
                        }
                    }
                }, 3000);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, because this screen starts only the editor, always with
        // code 0.
        Logger.w("TimingEditBlack--> requestCode =" + requestCode + "resultCode=" + resultCode + " data =" + data);
        // A cancelled editor leaves the list untouched. A missing editType reads as 0, which
        // matches neither branch, so only the adapter is refreshed.
        if (resultCode == RESULT_OK) {
            int editType = data.getIntExtra("editType", 0);
            Timing timing = (Timing) data.getSerializableExtra("timing");
            if (editType == 1) {
                Logger.w("新建定时");
                addTiming(timing);
                // The new timer goes to the end of the list after its bytes are queued.
                deviceSocket.getTimings().add(timing);
            } else if (editType == 2) {
                Logger.w("修改定时");
                editTiming(timing);
                // pos is cleared after use, so a later result without a row click cannot overwrite
                // a stale row.
                if (pos != -1) {
                    deviceSocket.getTimings().set(pos, timing);
                    pos = -1;
                }
            }
            mTimingAdapter.setTimingList((ArrayList<Timing>) deviceSocket.getTimings(), false);
        }
    }

    /**
     * 添加定时
     *
     * @param timing
     */
    private void addTiming(Timing timing) {
        sendData(timing, 10);
    }

    /**
     * 编辑定时
     *
     * @param timing
     */
    private void editTiming(Timing timing) {
        // An edit is sent as a delete (0x0b plus the index) now and a full add 250 ms later
        // through handler message 6, so the device gets the delete first.
        byte[] data = mApplication.ledcom_tempbyte(100);
        data[0] = (byte) 0x0b;
        data[1] = (byte) (timing.getIndex());
        mApplication.sendDefaultData(data, deviceSocket);
        Message msg = new Message();
        msg.what = 6;
        msg.obj = timing;
        mHandler.sendMessageDelayed(msg, 250);
    }

    /**
     * 添加/编辑定时
     *
     * @param timing
     * @param command
     */
    private void sendData(final Timing timing, int command) {

        // When disconnected, nothing is sent and the name is not saved.
        if (!deviceSocket.getSocketClient().isConnected()) {
            ToastUtil.showShortToast(mContext, getString(R.string.未连接));
            return;
        }
        int week = timing.getWeek();
        SharedPreferences preferences = getSharedPreferences("TimingName",
                mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The name is stored before the bytes are built. It stays even when a type 3 or 4 timer
        // has no colour model and the method returns early.
        editor.putString(timing.getIndex() + "TimingName", timing.getTimingName());
        editor.commit();
        // Every type shares bytes 0 to 12: type, index, the constant 0x10, the on month, day, hour
        // and minute, the constant 0x63, the off month, day, hour and minute, then the week value.
        // Type 0 sends only this header.
        if (timing.getType() == 0) {
            byte[] data = mApplication.ledcom_tempbyte(98);
            data[0] = (byte) timing.getType();
            data[1] = (byte) timing.getIndex();
            data[2] = (byte) 0x10;
            data[3] = (byte) timing.getOnMonth();
            data[4] = (byte) timing.getOnDay();
            data[5] = (byte) timing.getOnHour();
            data[6] = (byte) timing.getOnMinute();
            data[7] = (byte) 0x63;
            data[8] = (byte) timing.getOffMonth();
            data[9] = (byte) timing.getOffDay();
            data[10] = (byte) timing.getOffHour();
            data[11] = (byte) timing.getOffMinute();
            data[12] = (byte) week;
            mApplication.sendData(data, deviceSocket, (byte) command, this, 100);
        } else if (timing.getType() == 1 || timing.getType() == 5) {
            CustomizeMode customizeMode = (CustomizeMode) timing.getTimingModel();
            String effect = customizeMode.getEffect();
            // An "Undefined" effect is replaced by a single group of four values.
            if (effect.equals("Undefined")) {
                effect = "255,255,255,255&";
            }
            // em counts the groups separated by "&". For "10,20,30,40&50,60,70,80&", split drops
            // the trailing empty string, so em is 2. After "&" becomes ",", e1 holds the 8
            // numbers.
            int em = effect.split("&").length;
            effect = effect.replace("&", ",");
            String[] e1 = effect.split(",");
            byte[] data = mApplication.ledcom_tempbyte(98);
            data[0] = (byte) timing.getType();
            data[1] = (byte) timing.getIndex();
            data[2] = (byte) 0x10;
            data[3] = (byte) timing.getOnMonth();
            data[4] = (byte) timing.getOnDay();
            data[5] = (byte) timing.getOnHour();
            data[6] = (byte) timing.getOnMinute();
            data[7] = (byte) 0x63;
            data[8] = (byte) timing.getOffMonth();
            data[9] = (byte) timing.getOffDay();
            data[10] = (byte) timing.getOffHour();
            data[11] = (byte) timing.getOffMinute();
            data[12] = (byte) week;
            data[13] = (byte) customizeMode.getRed();
            data[14] = (byte) customizeMode.getGreen();
            data[15] = (byte) customizeMode.getBlue();
            int len = e1.length;
            // Type 1 puts the effect count at byte 21. Each group then packs only its first three
            // values, at 22+3i to 24+3i. With the example above, bytes 22 to 27 hold
            // 10,20,30,50,60,70, and 40 and 80 are left out.
            if (timing.getType() == 1) {
                data[16] = (byte) customizeMode.getMode();
                data[17] = (byte) customizeMode.getDirection();
                data[18] = (byte) customizeMode.getSpeed();
                data[19] = (byte) customizeMode.getBrightness();
                data[20] = (byte) customizeMode.getState();
                data[21] = (byte) em;
                for (int i = 0; i < em; i++) {
                    // byteValue keeps the low 8 bits, so 255 is stored as the byte -1, which has
                    // the same bits.
                    data[21 + 3 * i + 1] = new Integer(e1[4 * i + 0]).byteValue();
                    data[21 + 3 * i + 2] = new Integer(e1[4 * i + 1]).byteValue();
                    data[21 + 3 * i + 3] = new Integer(e1[4 * i + 2]).byteValue();

                }
            } else if (timing.getType() == 5) {
                data[16] = (byte) customizeMode.getWhite();
                data[17] = (byte) customizeMode.getMode();
                data[18] = (byte) customizeMode.getDirection();
                data[19] = (byte) customizeMode.getSpeed();
                data[20] = (byte) customizeMode.getBrightness();
                data[21] = (byte) customizeMode.getState();
                data[22] = (byte) em;
                for (int i = 0; i < len; i++) {
                    data[22 + i + 1] = new Integer(e1[i]).byteValue();
                }
            }
            mApplication.sendData(data, deviceSocket, (byte) command, this, 100);
        } else if (timing.getType() == 2) {
            // Type 2 packs the SystemModel settings at bytes 13 to 18, after the shared header.
            byte[] data = mApplication.ledcom_tempbyte(98);
            SystemModel systemModel = (SystemModel) timing.getTimingModel();
            data[0] = (byte) timing.getType();
            data[1] = (byte) timing.getIndex();
            data[2] = (byte) 0x10;
            data[3] = (byte) timing.getOnMonth();
            data[4] = (byte) timing.getOnDay();
            data[5] = (byte) timing.getOnHour();
            data[6] = (byte) timing.getOnMinute();
            data[7] = (byte) 0x63;
            data[8] = (byte) timing.getOffMonth();
            data[9] = (byte) timing.getOffDay();
            data[10] = (byte) timing.getOffHour();
            data[11] = (byte) timing.getOffMinute();
            data[12] = (byte) week;
            data[13] = (byte) systemModel.getMode();
            data[14] = (byte) systemModel.getEffect();
            data[15] = (byte) systemModel.getDir();
            data[16] = (byte) systemModel.getSpeed();
            data[17] = (byte) systemModel.getLightness();
            data[18] = (byte) systemModel.getState();
            mApplication.sendData(data, deviceSocket, (byte) command, this, 100);
        } else if (timing.getType() == 3 || timing.getType() == 4) {

            ColorListMode colorListMode = (ColorListMode) timing.getTimingModel();
            if (colorListMode == null) {
                return;
            }
            Logger.w("TimingActivity/sendData-->" + colorListMode.toString());
            String c = colorListMode.getColors();
            // Each "&" entry holds r,g,b,w and may have a fifth brightness value.
            String[] m = c.split("&");
            // b is declared outside the loop, so an entry without a fifth value reuses the last
            // brightness seen, and 255 if none has been seen. For example, "200,100,50,0,128&"
            // becomes 200*128/255=100, 12800/255=50, 6400/255=25 and 0, which gives
            // "100,50,25,0&".
            int b = 255;
            c = "";
            // scale each colour by its brightness (5th value, if present)
            for (String m1 : m) {
                // An empty colour string splits into one empty entry, which is skipped.
                if (TextUtils.isEmpty(m1))
                    continue;
                String[] m2 = m1.split(",");
                if (m2.length == 5) {
                    b = Integer.valueOf(m2[4]);
                }
                int r = Integer.valueOf(m2[0]) * b / 255;
                int g = Integer.valueOf(m2[1]) * b / 255;
                int bb = Integer.valueOf(m2[2]) * b / 255;
                int w = Integer.valueOf(m2[3]) * b / 255;
                c = c + r + "," + g + "," + bb + "," + w + "&";
            }

            // If no colours remain, one group of four values is used, so the packed area is never
            // empty.
            if (TextUtils.isEmpty(c)) {
                c = "0,0,0,255&";
            }
            // Both separators are turned into spaces, so c1 is a flat list of numbers. The
            // trailing separator gives no empty entry, because split drops trailing empty strings.
            c = c.replace("&", ",");
            c = c.replace(",", " ");
            String[] c1 = c.split(" ");
            int len;
            // The pixel area is 3 bytes per pixel for type 3 and 4 bytes for type 4. The buffer
            // adds 24 bytes for the header area.
            if (timing.getType() == 3)
                len = deviceSocket.getDevice_pixels() * 3;
            else
                len = deviceSocket.getDevice_pixels() * 4;

            byte[] data_byte = mApplication.ledcom_tempbyte(len + 24);
            data_byte[0] = (byte) timing.getType();
            data_byte[1] = (byte) timing.getIndex();
            data_byte[2] = (byte) 0x10;
            data_byte[3] = (byte) timing.getOnMonth();
            data_byte[4] = (byte) timing.getOnDay();
            data_byte[5] = (byte) timing.getOnHour();
            data_byte[6] = (byte) timing.getOnMinute();
            data_byte[7] = (byte) 0x63;
            data_byte[8] = (byte) timing.getOffMonth();
            data_byte[9] = (byte) timing.getOffDay();
            data_byte[10] = (byte) timing.getOffHour();
            data_byte[11] = (byte) timing.getOffMinute();
            data_byte[12] = (byte) week;

            // for RGB devices the white component of every colour is skipped
            int skip = 0;
            // For type 3, c1 holds r,g,b,w groups, but only r,g,b are packed. i == 3 is skipped,
            // then every i where i - 3 is a multiple of 4 (7, 11, ...). skip counts the entries
            // dropped so far, so output stays contiguous from byte 24. For example, i = 0,1,2 go
            // to 24,25,26 and i = 4 goes to 27. The loop walks the entries of c1 while they fit in len.
            for (int i = 0; i < c1.length && i - skip < len; i++) {
                if (timing.getType() == 3) {
                    if (i == 3) {
                        skip = skip + 1;
                        continue;
                    } else if (i > 3) {
                        if (i - 3 == skip * 4) {
                            skip = skip + 1;
                            continue;
                        }
                    }
                    data_byte[i + 24 - skip] = Integer.valueOf(c1[i]).byteValue();
                } else {
                    // Type 4 copies the numbers in order from byte 24. Because the loop stops at i
                    // < len, at most the device's pixel count of groups is sent, and extra colours
                    // are dropped.
                    data_byte[i + 24] = Integer.valueOf(c1[i]).byteValue();
                }
            }
            // This call passes 98 as its last argument, while the other types pass 100.
            mApplication.sendData(data_byte, deviceSocket, (byte) command, this, 98);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen so timing replies call reloadTimings. onDestroy removes it only if
        // it is still this instance.
        mApplication.tListener = this;
        // An empty list starts a request. The HUD closes when the reply arrives, or after 3
        // seconds at most.
        if (deviceSocket.getTimings().size() == 0 || deviceSocket.getTimings() == null) {
            mApplication.requestTimings(deviceSocket);
            svProgressHUD.showSuccessWithStatus(mContext.getString(R.string.获取定时));
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (svProgressHUD.isShowing()) {
                        svProgressHUD.dismiss();
                    }
                }
            }, 3000);
        }
        // Refreshes the adapter on every resume, so changes made while the screen was hidden are
        // shown.
        mTimingAdapter.setTimingList((ArrayList<Timing>) deviceSocket.getTimings(), false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the clicked row for the recreated instance, which reads it back in onCreate.
        outState.putInt("pos", pos);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (singleThreadExecutor != null) {
            singleThreadExecutor.shutdown();
            singleThreadExecutor = null;
        }
        // Timing replies no longer reach this screen once it is gone.
        if (mApplication.tListener == this)
            mApplication.tListener = null;
    }

    @Override
    public void reloadTimings(final DeviceSocket deviceSocket) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (svProgressHUD.isShowing()) {
                    svProgressHUD.dismiss();
                }
                refreshLayout.finishRefresh();
                mTimingAdapter.setTimingList((ArrayList<Timing>) deviceSocket.getTimings(), false);
            }
        });
    }

    @Override
    public void findTimings(DeviceSocket deviceSocket) {

    }
}
