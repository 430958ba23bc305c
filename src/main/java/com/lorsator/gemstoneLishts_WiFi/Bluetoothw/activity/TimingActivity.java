/*
 * Shows the scheduled light timings held in the application's shared `timings` list and sends each
 * add, edit or delete to the connected controller over Bluetooth. Adding, or tapping a row, opens
 * EditTimingActivity with editType 1 or 2. `onActivityResult` then encodes the returned Timing
 * with `sendData` and updates the shared list, using the row position remembered in `pos`.
 * `sendData` writes a header of on/off month, day, hour, minute and week, followed by a payload
 * that depends on the timing type. Longer payloads are split into pieces and sent in order on one
 * background thread, and `mHandler` carries progress and follow-up sends back to the UI thread.
 * Each timing's name is kept in the "TimingName" preferences, keyed by its index.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter.TimingAdapter;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.bean.SystemModel;
import com.lorsator.gemstoneLishts_WiFi.bean.Timing;
import com.lorsator.gemstoneLishts_WiFi.util.DigitalTrans;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.util.ToastUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 定时
 */
public class TimingActivity extends BaseActivity {

    private Context mContext;
    /**
     * Adapter built over the same `mApplication.timings` list that the handlers below mutate, so
     * every change must be followed by `setTimingList` to refresh the rows.
     */
    private TimingAdapter mTimingAdapter;

    /**
     * Row being edited, or -1 when none; set on a row tap and consumed once in `onActivityResult`.
     */
    private int pos;//点击的item的位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing);
        mContext = this;
        pos = -1;

        mTimingAdapter = new TimingAdapter(this, mApplication.timings);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setAdapter(mTimingAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        ImageView add_imageview = findViewById(R.id.add_imageview);
        TextView delete_all_textview = findViewById(R.id.delete_all_textview);
        add_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating a timing needs a live Bluetooth link and fewer than 10 stored timings.
                if (!mApplication.bleConnected) {
                    ToastUtil.showShortToast(TimingActivity.this, "No Connected");
                    return;
                }

                if (mApplication.timings.size() >= 10) {
                    ToastUtil.showShortToast(TimingActivity.this, "Up to 10 timings");
                    return;
                }

                // Only indexes 1 to 10 are accepted, the same range the delete-all handler clears
                // from preferences.
                int index = mApplication.getNewTimingIndex();
                if (index >= 1 && index <= 10) {
                    Timing timing = new Timing(index);
                    Intent intent = new Intent(mContext, EditTimingActivity.class);
                    intent.putExtra("timing", timing);
                    // editType 1 marks a new timing; the editor returns it, and `onActivityResult`
                    // branches on it.
                    intent.putExtra("editType", 1);
                    startActivityForResult(intent, 0);
                } else {
                    ToastUtil.showShortToast(TimingActivity.this, "Data error");
                }
            }
        });
        mTimingAdapter.setOnItemClickListener(new TimingAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The row's position is remembered so the edited copy returned by the editor can
                // replace this entry.
                Timing timing = mApplication.timings.get(position);
                pos = position;
                Intent intent = new Intent(TimingActivity.this, EditTimingActivity.class);
                intent.putExtra("timing", timing);
                intent.putExtra("editType", 2);
                startActivityForResult(intent, 0);
            }

            @Override
            public void onItemDeleteClick(int position) {
                Timing timing = mApplication.timings.get(position);
                // The entry leaves the shared list before the adapter is refreshed and before the
                // delete frame is sent.
                mApplication.timings.remove(position);
                mTimingAdapter.setTimingList(mApplication.timings, true);

                //删除timing
                byte[] sendByte = mApplication.ledcom_tempbyte(18);
                // Delete frame: byte 0 is 0x0b and byte 1 is the timing's index, the same frame
                // that `deleteTiming` and `editTiming` build.
                sendByte[0] = 0x0b;
                sendByte[1] = Integer.valueOf(timing.getIndex()).byteValue();
                mApplication.sendData(sendByte);

                //SP 删除名称
                SharedPreferences.Editor editor0 = mContext.getSharedPreferences("TimingName", Context.MODE_PRIVATE).edit();
                // The key matches the one `sendData` writes, e.g. index 3 uses "3TimingName".
                editor0.remove(timing.getIndex() + "TimingName");
                editor0.commit();
            }
        });
        delete_all_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears everything only after the user confirms; cancel does nothing.
                new AlertDialog.Builder(TimingActivity.this).setMessage(getString(R.string.delete_all_timing)).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //SP 删除名称
                        SharedPreferences.Editor editor0 = mContext.getSharedPreferences("TimingName", Context.MODE_PRIVATE).edit();
                        // Clears the shared list, refreshes the adapter, sends one clear-all
                        // command, then removes the name keys for indexes 1 to 10 and commits them
                        // together.
                        mApplication.timings.clear();
                        mTimingAdapter.setTimingList(mApplication.timings, true);

                        mApplication.sendData(mApplication.ledcom_realdata(new int[]{12})); //清空所有Timing

                        for (int i = 1; i <= 10; i++) {
                            editor0.remove(i + "TimingName");
                        }
                        editor0.commit();
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.w("TimingEditBlack--> requestCode =" + requestCode + "resultCode=" + resultCode + " data =" + data);
        // Only RESULT_OK is handled, so backing out of the editor leaves the list and the
        // controller untouched.
        if (resultCode != RESULT_OK)
            return;
        int editType = data.getIntExtra("editType", 0);
        Timing timing = (Timing) data.getSerializableExtra("timing");
        if (editType == 1) {
            Logger.w("新建定时");
            // The timing is sent first and then appended; the append does not depend on whether
            // the send went out.
            addTiming(timing);
            mApplication.timings.add(timing);
        } else if (editType == 2) {
            Logger.w("修改定时");
            // An edit is sent as a delete followed by a delayed re-send, then replaces the
            // remembered row if there is one.
            editTiming(timing);
            if (pos != -1) {
                mApplication.timings.set(pos, timing);
                // Reset so a later result without a row tap cannot overwrite a stale position.
                pos = -1;
            }
        }
    }

    private void addTiming(Timing timing) {
        // 10 is the same value as 0x0a, the command that message 6 and message 4 use, so new and
        // edited timings go out with one command.
        sendData(timing, 10);
    }

    /**
     * Builds the same delete frame as the row delete handler: 0x0b followed by the index.
     */
    private void deleteTiming(Timing timing) {
        byte[] sendByte = mApplication.ledcom_tempbyte(18);
        sendByte[0] = 0x0b;
        sendByte[1] = Integer.valueOf(timing.getIndex()).byteValue();
        mApplication.sendData(sendByte);
    }

    /**
     * Sends the delete frame for this index, then queues message 6 so the full timing is written
     * under the same index 250 ms later.
     */
    private void editTiming(Timing timing) {
        byte[] sendByte = mApplication.ledcom_tempbyte(18);
        sendByte[0] = 0x0b;
        sendByte[1] = Integer.valueOf(timing.getIndex()).byteValue();
        mApplication.sendData(sendByte);

        Message msg = new Message();
        msg.what = 6;
        msg.obj = timing;
        mHandler.sendMessageDelayed(msg, 250);
    }

    /**
     * Built during field initialisation on the activity's thread, so its callbacks run on the UI
     * thread and may touch views. Worker tasks post progress and completion here.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1://同步当前灯光模式
                    mApplication.sendData(mApplication.ledcom_tempbyte(1));
                    break;
                case 2://显示进度
                    // The worker boxes a float into `msg.obj`; the cast unboxes it and the text
                    // truncates, e.g. 37.5 shows "37%".
                    float progress = (float) msg.obj;
                    progressTextView.setText((int) progress + "%");
                    break;
                case 3:
                    progressTextView.setText("100%");

                    mProgressDialog.dismiss();
                    break;
                case 4:
                    mApplication.sendData(mApplication.ledcom_tempbyte(1));
                    // Re-queries the current light state, then sends the timing again with command
                    // 0x0a.
                    sendData((Timing) msg.obj, 0x0a);
                    break;
                case 6:
                    sendData((Timing) msg.obj, 0x0a);
                    break;
                case 0:
                    // Completion of a type 3/4 send: undoes the keep-screen-on flag set before
                    // sending and closes the progress dialog.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    progressTextView.setText("100%");
                    mProgressDialog.dismiss();
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * Assigned only in the type 3/4 branch, before any message 2 or 0 is posted that reads it.
     */
    private TextView progressTextView;
    /**
     * Created lazily and shared by every send, so the pieces of successive timings go out strictly
     * in submission order.
     */
    private ExecutorService singleThreadExecutor;
    /**
     * Reused across sends; dismissed on completion and in `onDestroy`.
     */
    private ProgressDialog mProgressDialog;

    /**
     * 发送timing数据
     */
    private void sendData(Timing timing, final int command) {
        Logger.w("TimingActivity/sendData-->" + (byte) command);
        Logger.w("TimingActivity/sendData-->" + timing.toString());
        // Returns before anything is stored or sent, so a disconnected device keeps the old name
        // too.
        if (!mApplication.bleConnected) {
            ToastUtil.showShortToast(this, getString(R.string.bluetooth_not_connected));
            return;
        }

        int week = timing.getWeek();
        Logger.w("TimingActivity/sendData-->" + timing);

        // The name is stored under "<index>TimingName" before any payload is sent.
        SharedPreferences.Editor editor = this.getSharedPreferences("TimingName", this.MODE_PRIVATE).edit();
        editor.putString(timing.getIndex() + "TimingName", timing.getTimingName());
        editor.commit();

        // Type 0 fits in one frame: byte 0 is the command, byte 1 is 0, and bytes 2 to 14 hold the
        // header. The header is type, index, 0x10, the on date and time, 0x63, the off date and
        // time, and week.
        if (timing.getType() == 0) {
            byte[] sendByte = mApplication.ledcom_tempbyte(18);
            sendByte[0] = (byte) command;
            sendByte[1] = 0;
            sendByte[2] = (byte) timing.getType();
            sendByte[3] = (byte) timing.getIndex();
            sendByte[4] = 0x10;
            sendByte[5] = (byte) timing.getOnMonth();
            sendByte[6] = (byte) timing.getOnDay();
            sendByte[7] = (byte) timing.getOnHour();
            sendByte[8] = (byte) timing.getOnMinute();
            sendByte[9] = (byte) 0x63;
            sendByte[10] = (byte) timing.getOffMonth();
            sendByte[11] = (byte) timing.getOffDay();
            sendByte[12] = (byte) timing.getOffHour();
            sendByte[13] = (byte) timing.getOffMinute();
            sendByte[14] = (byte) week;
            mApplication.sendData(sendByte);
            // Queues message 1 so the current light mode is requested 250 ms after the timing
            // frame.
            mHandler.sendEmptyMessageDelayed(1, 250);  //同步当前灯光模式
        } else if (timing.getType() == 1 || timing.getType() == 5) {
            // Types 1 and 5 expect a CustomizeMode model; its effect string lists colours as four
            // comma values each, ending with "&".
            CustomizeMode customizeMode = (CustomizeMode) timing.getTimingModel();
            String colorsStr = customizeMode.getEffect();
            if (colorsStr.equals("Undefined")) {
                // Replaces "Undefined" with one colour of four 255 values.
                colorsStr = "255,255,255,255&";// 1 white
            }

            // Java's split drops trailing empty pieces. So "10,20,30,40&50,60,70,80&" gives
            // colorsNum 2, and after the "&" replacement the comma split gives 8 values.
            int colorsNum = colorsStr.split("&").length;//颜色种类个数，如红绿蓝3种颜色
            colorsStr = colorsStr.replace("&", ",");
            String[] colorsStringArray = colorsStr.split(",");
            int colorsLength = colorsStringArray.length;

            // The header takes bytes 0 to 12, in the same order as the type 0 frame. Frames later
            // put the command and piece number in front, so the first piece reproduces that
            // layout.
            byte[] sendByte = mApplication.ledcom_tempbyte(64);

            sendByte[0] = (byte) timing.getType();
            sendByte[1] = (byte) timing.getIndex();
            sendByte[2] = (byte) 0x10;
            sendByte[3] = (byte) timing.getOnMonth();
            sendByte[4] = (byte) timing.getOnDay();
            sendByte[5] = (byte) timing.getOnHour();
            sendByte[6] = (byte) timing.getOnMinute();
            sendByte[7] = (byte) 0x63;
            sendByte[8] = (byte) timing.getOffMonth();
            sendByte[9] = (byte) timing.getOffDay();
            sendByte[10] = (byte) timing.getOffHour();
            sendByte[11] = (byte) timing.getOffMinute();
            sendByte[12] = (byte) week;


            sendByte[13] = (byte) customizeMode.getRed();
            sendByte[14] = (byte) customizeMode.getGreen();
            sendByte[15] = (byte) customizeMode.getBlue();
            if (timing.getType() == 1)// RGB
            {
                sendByte[16] = (byte) customizeMode.getMode();
                sendByte[17] = (byte) customizeMode.getDirection();
                sendByte[18] = (byte) customizeMode.getSpeed();
                sendByte[19] = (byte) customizeMode.getBrightness();
                sendByte[20] = (byte) customizeMode.getState();//on/off

                // Type 1 stores the count at 21, then only the first three values of each group
                // from 22. With the two-colour example, bytes 22 to 27 become 10,20,30,50,60,70.
                sendByte[21] = (byte) colorsNum;
                for (int i = 0; i < colorsNum; i++) {
                    // `byteValue` keeps the low 8 bits, so "255" becomes the byte 0xFF.
                    sendByte[22 + i * 3] = new Integer(colorsStringArray[0 + i * 4]).byteValue();//R
                    sendByte[22 + i * 3 + 1] = new Integer(colorsStringArray[0 + i * 4 + 1]).byteValue();//G
                    sendByte[22 + i * 3 + 2] = new Integer(colorsStringArray[0 + i * 4 + 2]).byteValue();//B
                }
            } else if (timing.getType() == 5) // RGBW
            {
                sendByte[16] = (byte) customizeMode.getWhite();
                sendByte[17] = (byte) customizeMode.getMode();
                sendByte[18] = (byte) customizeMode.getDirection();
                sendByte[19] = (byte) customizeMode.getSpeed();
                sendByte[20] = (byte) customizeMode.getBrightness();
                sendByte[21] = (byte) customizeMode.getState();//on/off

                // Type 5 has one extra field, so the count sits at 22 and every value is copied
                // from 23 on, fourth value included. One white colour fills 23 to 26 with 255.
                sendByte[22] = (byte) colorsNum;
                for (int i = 0; i < colorsLength; i++) {
                    sendByte[22 + 1 + i] = new Integer(colorsStringArray[i]).byteValue();
                }
            }

            // The pieces come back in order. Each one is sent as its own frame, and its position
            // goes in byte 1 of that frame.
            Object[] obj = DigitalTrans.splitAry(sendByte, 16);
            Logger.w("CustomizeModeActivity/sendMessage-->" + obj.length);

            if (singleThreadExecutor == null) {
                singleThreadExecutor = Executors.newSingleThreadExecutor();
            }

            final int size = obj.length;
            // Each piece becomes a separate task. `index` is copied into a final local so the task
            // sends its own piece, not the last value of the loop.
            for (int i = 0; i < size; i++) {
                final int index = i;
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            byte[] sendByte = mApplication.ledcom_tempbyte(18);
                            // Frame layout: byte 0 command, byte 1 piece number, then the piece's
                            // bytes from byte 2.
                            sendByte[0] = Integer.valueOf(command).byteValue();
                            sendByte[1] = Integer.valueOf(index).byteValue();
                            byte[] sendbytes = (byte[]) obj[index];
                            byte[] bytes2 = new byte[sendbytes.length];
                            for (int i = 0; i < sendbytes.length; i++) {
                                bytes2[i] = sendbytes[i];
                            }
                            for (int i = 0; i < bytes2.length; i++) {
                                sendByte[i + 2] = bytes2[i];
                            }
                            for (byte c : sendByte) {
                                Logger.w("CustomizeModeActivity/sendMessage13-->" + (c & 0xFF));
                            }
                            mApplication.sendData(sendByte);
                            // Sleeping on the worker thread spaces consecutive frames at least 150
                            // ms apart without blocking the UI.
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if (timing.getType() == 2) {
            // Type 2 carries a SystemModel. Its six settings follow the header at bytes 13 to 18
            // of a 32-byte buffer, and the pieces go out 100 ms apart.
            SystemModel systemModel = (SystemModel) timing.getTimingModel();
            byte[] sendByte = mApplication.ledcom_tempbyte(32);

            sendByte[0] = (byte) timing.getType();
            sendByte[1] = (byte) timing.getIndex();
            sendByte[2] = (byte) 0x10;
            sendByte[3] = (byte) timing.getOnMonth();
            sendByte[4] = (byte) timing.getOnDay();
            sendByte[5] = (byte) timing.getOnHour();
            sendByte[6] = (byte) timing.getOnMinute();
            sendByte[7] = (byte) 0x63;
            sendByte[8] = (byte) timing.getOffMonth();
            sendByte[9] = (byte) timing.getOffDay();
            sendByte[10] = (byte) timing.getOffHour();
            sendByte[11] = (byte) timing.getOffMinute();
            sendByte[12] = (byte) week;

            sendByte[13] = (byte) systemModel.getMode();
            sendByte[14] = (byte) systemModel.getEffect();
            sendByte[15] = (byte) systemModel.getDir();
            sendByte[16] = (byte) systemModel.getSpeed();
            sendByte[17] = (byte) systemModel.getLightness();
            sendByte[18] = (byte) systemModel.getState();//on/off

            Logger.w("CustomizeModeActivity/sendMessage-->" + sendByte.length);

            Object[] obj = DigitalTrans.splitAry(sendByte, 16);
            Logger.w("CustomizeModeActivity/sendMessage-->" + obj.length);

            if (singleThreadExecutor == null) {
                singleThreadExecutor = Executors.newSingleThreadExecutor();
            }

            final int size = obj.length;
            for (int i = 0; i < size; i++) {
                final int index = i;
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            byte[] frame = mApplication.ledcom_tempbyte(18);
                            frame[0] = Integer.valueOf(command).byteValue();
                            frame[1] = Integer.valueOf(index).byteValue();

                            byte[] indexBytes = (byte[]) obj[index];
                            byte[] bytes2 = new byte[indexBytes.length];
                            for (int i = 0; i < indexBytes.length; i++) {
                                bytes2[i] = indexBytes[i];
                            }
                            for (int i = 0; i < bytes2.length; i++) {
                                frame[i + 2] = bytes2[i];
                            }

                            Logger.w("SetControllerActivity/sendMessage-->" + index);

                            mApplication.sendData(frame);
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        } else if (timing.getType() == 3 || timing.getType() == 4) {
            // With no colour list the method stops here, after the name has already been saved.
            ColorListMode colorListMode = (ColorListMode) timing.getTimingModel();
            if (colorListMode == null)
                return;
            Logger.w("TimingActivity/sendData-->" + colorListMode.toString());
            String allColor = colorListMode.getColors();
            String[] colors = allColor.split("&");

            // Scale applied to each colour. A five-value entry sets it, and it carries over to
            // following entries that have only four values.
            int brightness = 255;//255满白，0黑灭
            String finalAllcolorStr = "";
            for (String c : colors) {
                // An empty colour string splits into one empty piece, which is skipped here.
                if (TextUtils.isEmpty(c)) {
                    continue; // an empty list splits into one empty piece
                }
                String[] colorlists = c.split(",");
                if (colorlists.length == 5)//最后一个，控制RGB的明暗度
                {
                    brightness = Integer.valueOf(colorlists[4]);
                }
                // Each channel is scaled by brightness/255 with integer division, e.g.
                // "200,100,50,0,128" becomes 100,50,25,0.
                int red = (Integer.valueOf(colorlists[0]) * brightness) / 255;
                int green = (Integer.valueOf(colorlists[1]) * brightness) / 255;
                int blue = (Integer.valueOf(colorlists[2]) * brightness) / 255;
                int white = (Integer.valueOf(colorlists[3]) * brightness) / 255;

                finalAllcolorStr += red + "," + green + "," + blue + "," + white + "&";
            }

            if (TextUtils.isEmpty(finalAllcolorStr))
                finalAllcolorStr = "0,0,0,0&";//轮巡颜色为空时，默认发1色黑色
            Logger.w("TimingActivity/sendData-->" + finalAllcolorStr);
            // "100,50,25,0&" becomes "100 50 25 0 ", and the split below drops the trailing empty
            // piece, leaving four values per colour.
            finalAllcolorStr = finalAllcolorStr.replace("&", ",");
            finalAllcolorStr = finalAllcolorStr.replace(",", " ");

            Logger.w("TimingActivity/sendData-->" + finalAllcolorStr);
            Logger.w("TimingActivity/sendData-->" + finalAllcolorStr.length());
            colors = finalAllcolorStr.split(" ");
            Logger.w("TimingActivity/sendData0-->" + colors.length);

            int len = colors.length;

            // Thirteen header bytes plus one byte per value, e.g. two colours give len 8 and a
            // 21-byte buffer.
            byte[] sendByte = mApplication.ledcom_tempbyte(12 + len + 1);
            sendByte[0] = (byte) timing.getType();
            sendByte[1] = (byte) timing.getIndex();
            sendByte[2] = (byte) 0x10;
            sendByte[3] = (byte) timing.getOnMonth();
            sendByte[4] = (byte) timing.getOnDay();
            sendByte[5] = (byte) timing.getOnHour();
            sendByte[6] = (byte) timing.getOnMinute();
            sendByte[7] = (byte) 0x63;
            sendByte[8] = (byte) timing.getOffMonth();
            sendByte[9] = (byte) timing.getOffDay();
            sendByte[10] = (byte) timing.getOffHour();
            sendByte[11] = (byte) timing.getOffMinute();
            sendByte[12] = (byte) week;

            // `ka` counts the skipped fourth values and shifts later writes back by that many. For
            // two colours, i 0 to 2 go to bytes 13 to 15, and i 3 is skipped with ka 1. Then i 4
            // to 6 go to 16 to 18, and i 7 is skipped because 7-3 equals 4*1.
            int ka = 0;
            for (int i = 0; i < len; i++) {
                if (timing.getType() == 3) {//单色：跳过每组的第4个值
                    if (i == 3) {
                        ka++;
                        continue;
                    } else if (i > 3) {
                        if (i - 3 == 4 * ka)
                        {
                            ka++;
                            continue;
                        }
                    }
                    sendByte[12 + i + 1 - ka] = Integer.valueOf(colors[i]).byteValue();
                } else {
                    // Type 4 keeps all four values of each colour, written from byte 13 on.
                    sendByte[12 + i + 1] = Integer.valueOf(colors[i]).byteValue();
                }

            }

            Logger.w("TimingActivity/sendData1-->" + sendByte.length);

            Object[] obj = DigitalTrans.splitAry(sendByte, 16);
            Logger.w("TimingActivity/sendData2-->" + obj.length);

            // Percentage per piece, e.g. 3 pieces give 33.33; piece n reports n times that, so the
            // first piece reports 0%.
            final float progress = (float) 100 / obj.length;
            Logger.w("TimingActivity/sendData3-->" + progress);

            if (singleThreadExecutor == null) {
                singleThreadExecutor = Executors.newSingleThreadExecutor();
            }

            // Cannot be cancelled or dismissed by an outside touch, so it stays up until message 0
            // closes it.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this, R.style.CustomDialog);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }

            mProgressDialog.show();

            // A fresh layout is set on each send, and `progressTextView` is repointed at it before
            // any progress message arrives.
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.common_loading_dialoging_rel, null);
            int width = getResources().getDimensionPixelOffset(R.dimen.x148);
            int height = getResources().getDimensionPixelOffset(R.dimen.x132);
            mProgressDialog.setContentView(rl, new RelativeLayout.LayoutParams(width, height));

            progressTextView = rl.findViewById(R.id.progress_textView);
            TextView tipTextView = rl.findViewById(R.id.tip_textView);
            progressTextView.setText("0%");
            tipTextView.setText("send data...");

            final int size = obj.length;
            // Keeps the screen on while pieces are queued; message 0 clears the flag after the
            // last piece.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            for (int j = 0; j < size; j++) {
                final int index = j;
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            byte[] frame = mApplication.ledcom_tempbyte(18);
                            frame[0] = Integer.valueOf(command).byteValue();
                            frame[1] = Integer.valueOf(index).byteValue();

                            byte[] indexBytes = (byte[]) obj[index];
                            byte[] bytes2 = new byte[indexBytes.length];
                            for (int i = 0; i < indexBytes.length; i++) {
                                bytes2[i] = indexBytes[i];
                            }
                            for (int i = 0; i < bytes2.length; i++) {
                                frame[i + 2] = bytes2[i];
                            }

                            for (byte c : frame) {
                                Logger.w("TimingActivity/sendData4-->" + (c & 0xFF));
                            }

                            mApplication.sendData(frame);

                            // The last piece posts completion instead of a percentage, both
                            // delayed by 250 ms, matching the pacing sleep.
                            if (index == (obj.length - 1))//最后一包发送完毕
                            {
                                mHandler.sendEmptyMessageDelayed(0, 250);
                            } else {
                                Message msg = new Message();
                                msg.what = 2;
                                msg.obj = progress * index;
                                mHandler.sendMessageDelayed(msg, 250);
                            }
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Results from the editor are handled before the activity resumes, so this refresh shows
        // rows that `onActivityResult` added or replaced.
        mTimingAdapter.setTimingList(mApplication.timings, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // `shutdown` rejects new tasks but lets pieces already queued run to completion.
        if (singleThreadExecutor != null) {
            singleThreadExecutor.shutdown();
            singleThreadExecutor = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
