/*
 * Controls a device's custom effect modes: a wheel lists the modes stored in CustomizeModeDB,
 * while speed and brightness sliders and an on/off switch tune what is sent. Every change ends in
 * sendMessage, which packs the selected mode's colours, mode, direction and effect colours, plus
 * the screen's speed, brightness and state, into one buffer laid out by the device mode.
 * selectIndex, speed, brightness and state are shared by all the listeners and are read at send
 * time. Editing goes through WifiModeEditActivity and ends in a resend; opened with type 1, the
 * screen can instead return the selected mode's settings as its result.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.rey.material.widget.Slider;
import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.adapter.MyImageAdapter;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.db.CustomizeModeDB;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.util.ToastUtil;
import com.lorsator.gemstoneLishts_WiFi.widget.OnWheelClickedListener;
import com.lorsator.gemstoneLishts_WiFi.widget.OnWheelScrollListener;
import com.lorsator.gemstoneLishts_WiFi.widget.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class WifiCustomizeModeActivity extends BaseActivity {
    /**
     * Speed and brightness start at 230 and 255 and go into every send; the sliders change them,
     * snapping to 0 or 255 near the ends.
     */
    private int speed = 230;
    private int brightness = 255;
    private int selectIndex = 0;
    /**
     * 3 while the light is on and 2 while it is off; it is sent as one byte of every message.
     */
    private int state = 3;
    private boolean speedBrightness = true;
    private boolean playState = false;
    private CustomizeModeDB modeDB;
    private List<CustomizeMode> modeList;
    private WheelView modeWheelView;
    private ExecutorService singleThreadExecutor;
    public SwitchCompat switchCompat;
    /**
     * Read from the launching intent: 0 hides the back button, and 1 makes the button offer to
     * return the selected mode as a result.
     */
    private int type = 0;
    /**
     * Time in milliseconds of the last slider-driven send, shared by both sliders for throttling.
     */
    private long lastSendTime = 0;

    private DeviceSocket deviceSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_wifi_customize_mode);
        modeDB = new CustomizeModeDB(this);
        // Loaded here too: a recreated screen restores its switch before onResume, and the
        // switch's listener sends the selected mode. The selected slot comes back with it.
        modeList = modeDB.getAll();
        if (savedInstanceState != null)
            selectIndex = savedInstanceState.getInt("selectIndex", 0);


        if (getIntent().hasExtra("type")) {
            type = getIntent().getIntExtra("type", 0);
        }

        // Taken once at creation; sendMessage, the switch and onResume all work with this device.
        deviceSocket = mApplication.getCurrentDevice();

        ImageView imageView = findViewById(R.id.back_imageview);
        imageView.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.w("CustomerModeActivity/onClick-->" + type);

                if (type == 1) {
                    new AlertDialog.Builder(WifiCustomizeModeActivity.this)
                            .setMessage(getString(R.string.保存定时响应模式))
                            .setPositiveButton(getString(R.string.确定), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The result mixes the stored mode's fields with the screen's
                                    // current speed, brightness and state rather than stored
                                    // values.
                                    CustomizeMode customizeMode = modeList.get(selectIndex);

                                    Intent intent = new Intent();
                                    Logger.w("CustomerModeActivity/onClick-->" + customizeMode.toString());

                                    intent.putExtra("red", customizeMode.getRed());
                                    intent.putExtra("green", customizeMode.getGreen());
                                    intent.putExtra("blue", customizeMode.getBlue());
                                    intent.putExtra("white", customizeMode.getWhite());
                                    intent.putExtra("effect", customizeMode.getEffect());
                                    intent.putExtra("mode", customizeMode.getMode());
                                    intent.putExtra("direction", customizeMode.getDirection());
                                    intent.putExtra("speed", speed);
                                    intent.putExtra("brightness", brightness);
                                    intent.putExtra("state", state);
                                    intent.putExtra("name", customizeMode.getName());

                                    WifiCustomizeModeActivity.this.setResult(RESULT_OK, intent);
                                    WifiCustomizeModeActivity.this.finish();
                                }
                            })
                            .setNegativeButton(getString(R.string.取消), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Finishing without setResult leaves the result as cancelled.
                                    WifiCustomizeModeActivity.this.finish();
                                }
                            }).show();
                } else {
                    // Any type other than 1 just closes the screen; with type 0 the button is
                    // hidden anyway.
                    WifiCustomizeModeActivity.this.finish();
                }


            }
        });

        ImageView edit_imageview = findViewById(R.id.edit_imageview);
        edit_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WifiCustomizeModeActivity.this, WifiModeEditActivity.class);
                // Request code 2: onActivityResult reloads and resends whatever the editor leaves
                // in the database.
                intent.putExtra("mode", modeList.get(selectIndex));
                startActivityForResult(intent, 2);
            }
        });


        modeWheelView = findViewById(R.id.modeWheelView);
        modeWheelView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                Logger.w("CustomerModeActivity/onScrollingFinished-->" + wheel.getCurrentItem());
                // Choosing a new mode keeps the switch's on or off state, and it is sent only
                // while the switch is checked.
                state = switchCompat.isChecked() ? 3 : 2;
                selectIndex = wheel.getCurrentItem();

                if (switchCompat.isChecked()) {

                    sendMessage();
                }

            }
        });

        modeWheelView.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView wheel, final int itemIndex) {

                Logger.w("CustomerModeActivity/onItemClicked-->" + itemIndex);
                new AlertDialog.Builder(WifiCustomizeModeActivity.this)
                        .setMessage(getString(R.string.数据复位))
                        .setPositiveButton(getString(R.string.确定),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //重置数据库
                                        CustomizeMode customizeMode = modeList.get(itemIndex);
                                        // The reset applies to the clicked item, which need not be
                                        // the selected one; the wheel then returns to selectIndex.
                                        if (customizeMode != null) {
                                            Logger.w("CustomerModeActivity/onItemClicked-->" + customizeMode.toString());
                                            // Colours, mode and direction become 0, and name and
                                            // effect become "Undefined", which setModeData shows
                                            // with the name "null" and sendMessage replaces with
                                            // one white effect colour.
                                            customizeMode.setRed(0);
                                            customizeMode.setGreen(0);
                                            customizeMode.setBlue(0);
                                            customizeMode.setWhite(0);
                                            customizeMode.setMode(0);
                                            customizeMode.setDirection(0);
                                            customizeMode.setName("Undefined");
                                            customizeMode.setEffect("Undefined");

                                            // Stored before setModeData, which reloads the list
                                            // from the database and rebuilds the wheel.
                                            modeDB.update(customizeMode);
                                            setModeData();

                                        }
                                    }
                                }
                        )
                        .setNegativeButton(getString(R.string.取消), null)
                        .show();
            }
        });
        switchCompat = findViewById(R.id.customize_switchCompat);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The lit state is also stored on the device socket, which onResume reads to
                // restore the switch.
                deviceSocket.setLighted(isChecked);
                state = isChecked ? 3 : 2;
                sendMessage();
            }
        });


        //亮度
        Slider brightnessSlider = findViewById(R.id.brightness_slider);
        // The slider starts at the field's value, so the first send matches what it shows.
        brightnessSlider.setValue(brightness, false);
        brightnessSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {


                brightness = newValue;

                // Values of 5 or less snap to 0 and values of 250 or more snap to 255. Example:
                // 252 becomes 255, 4 becomes 0, and 100 stays 100.
                if (brightness <= 5) {
                    brightness = 0;
                }
                if (brightness >= 250) {
                    brightness = 255;
                }

                // Sends are limited to one per 200 ms. Speed and brightness share lastSendTime, so
                // moving one slider also holds back the other.
                if (System.currentTimeMillis() - lastSendTime > 200) {
                    // A change that falls inside the window is not sent, but brightness already
                    // holds it, so the next send carries the latest value.
                    sendMessage();
                    lastSendTime = System.currentTimeMillis();
                }
            }
        });


        //速度
        Slider speedSlider = findViewById(R.id.speed_Slider);
        speedSlider.setValue(speed, false);

        speedSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {


                speed = newValue;

                // Same snapping as brightness: 5 or less becomes 0, and 250 or more becomes 255.
                if (speed <= 5) {
                    speed = 0;
                }
                if (speed >= 250) {
                    speed = 255;
                }

                // Uses the same lastSendTime and 200 ms window as the brightness slider.
                if (System.currentTimeMillis() - lastSendTime > 200) {
                    sendMessage();
                    lastSendTime = System.currentTimeMillis();
                }
            }


        });

    }

    private void sendMessage() {
        // Without a connection nothing is built or sent, and the user only sees a toast.
        if (!deviceSocket.getSocketClient().isConnected()) {
            ToastUtil.showShortToast(this, getString(R.string.未连接));
            return;
        } else {
            // selectIndex must be a valid index into modeList, which setModeData and
            // onActivityResult reload from the database.
            CustomizeMode customizeMode = modeList.get(selectIndex);

            int bgclr_R = customizeMode.getRed();
            int bgclr_G = customizeMode.getGreen();
            int bgclr_B = customizeMode.getBlue();
            int bgclr_w = customizeMode.getWhite();
            int mode = customizeMode.getMode();
            int dir = customizeMode.getDirection();
            //mode/direction/speed/brightness/state
            String effectStr = customizeMode.getEffect();
            // "Undefined" marks a reset slot; it is sent as one full-white effect colour so that
            // the count and the effect bytes are never empty.
            if (effectStr.equals("Undefined")) {
                effectStr = "255,255,255,255&";
            }
            // effectCount is the number of effect colours. Example: "1,2,3,4&5,6,7,8&" gives 2.
            int effectCount = effectStr.split("&").length;
            // Once '&' becomes ',', split gives four numbers per colour and drops the trailing
            // empty string. Example: "255,255,255,255&" gives four entries and an effectCount of
            // 1.
            effectStr = effectStr.replace("&", ",");
            String[] command = effectStr.split(",");
            // Buffer from ledcom_tempbyte(98); the header fills its first bytes, and the effect
            // colours follow from index 10 or 9.
            byte[] tempbyte = mApplication.ledcom_tempbyte(98);
            tempbyte[0] = Integer.valueOf(bgclr_R).byteValue();
            tempbyte[1] = Integer.valueOf(bgclr_G).byteValue();
            tempbyte[2] = Integer.valueOf(bgclr_B).byteValue();
            // Modes 5 and 6: R, G, B and W at 0 to 3, then mode, direction, speed, brightness,
            // state and effect count at 4 to 9, with effects from 10 at four bytes each.
            if (deviceSocket.getDevice_mode() == 6 || deviceSocket.getDevice_mode() == 5) {
                tempbyte[3] = Integer.valueOf(bgclr_w).byteValue();
                tempbyte[4] = Integer.valueOf(mode).byteValue();
                tempbyte[5] = Integer.valueOf(dir).byteValue();
                tempbyte[6] = Integer.valueOf(speed).byteValue();
                tempbyte[7] = Integer.valueOf(brightness).byteValue();
                tempbyte[8] = Integer.valueOf(state).byteValue();
                tempbyte[9] = Integer.valueOf(effectCount).byteValue();

            } else {
                // Other modes have no white byte: mode, direction, speed, brightness, state and
                // count sit at 3 to 8, with effects from 9 at three bytes each.
                tempbyte[3] = Integer.valueOf(mode).byteValue();
                tempbyte[4] = Integer.valueOf(dir).byteValue();
                tempbyte[5] = Integer.valueOf(speed).byteValue();
                tempbyte[6] = Integer.valueOf(brightness).byteValue();
                tempbyte[7] = Integer.valueOf(state).byteValue();
                tempbyte[8] = Integer.valueOf(effectCount).byteValue();
            }


            //其他设备跳过白色通道
            int k = 0;
            // k counts the skipped white values, so index i goes to 9+i-k. Example:
            // "1,2,3,4,5,6,7,8" fills bytes 9 to 14 with 1,2,3,5,6,7.
            for (int i = 0; i < command.length; i++) {

                if (deviceSocket.getDevice_mode() == 6 || deviceSocket.getDevice_mode() == 5) {
                    tempbyte[i + 10] = new Integer(command[i]).byteValue();
                } else {
                    if (i == 3) {
                        k++;
                    } else if (i > 3 && i - 3 == k * 4) {
                        k++;
                    } else {
                        tempbyte[i + 9 - k] = new Integer(command[i]).byteValue();
                    }
                }
            }

            if (deviceSocket.getDevice_mode() == 6 || deviceSocket.getDevice_mode() == 5) {
                mApplication.sendData(tempbyte, deviceSocket, (byte) 0x33, this, 100);
            } else {
                mApplication.sendData(tempbyte, deviceSocket, (byte) 0x08, this, 100);
            }

        }
    }

    private void setModeData() {

        // Builds one entry per stored mode in database order, so wheel positions equal modeList
        // indices.
        List<Object[]> dataList = new ArrayList<Object[]>();
        List<String> nameList = new ArrayList<String>();
        modeList = modeDB.getAll();
        for (CustomizeMode mode : modeList) {

            // A reset slot becomes a single "Undefined" entry named "null"; any other effect is
            // split on '&' into one "r,g,b,w" string per colour.
            if ("Undefined".equals(mode.getEffect())) {
                dataList.add(new String[]{mode.getEffect()});
                nameList.add("null");
            } else {
                String[] strs = mode.getEffect().split("&");
                List<String> numList = new ArrayList<String>();
                for (String str : strs) {
                    numList.add(str);
                }
                dataList.add(numList.toArray());
                nameList.add(mode.getName());
            }
        }

        // The adapter is replaced before setCurrentItem, so the kept selection applies to the new
        // items.
        modeWheelView.setViewAdapter(new MyImageAdapter(this, dataList, nameList, R.layout.country_layout, true));
        modeWheelView.setVisibleItems(5);
        modeWheelView.setCurrentItem(selectIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.w("CustomerModeActivity/onDestroy-->");

        if (singleThreadExecutor != null) {
            singleThreadExecutor.shutdown(); // 退出线程池
            singleThreadExecutor = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores this value, so the wheel and the sends use the same slot after
        // recreation.
        outState.putInt("selectIndex", selectIndex);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code triggers the reload and the resend, so the device gets the stored mode
        // even after a cancel, using the current state; onResume then rebuilds the wheel.
        if (requestCode == 2) {
            modeList = modeDB.getAll();
            sendMessage();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        setModeData();
        // The switch is restored from the device's saved state; if that changes it, this fires
        // the listener, which sends the state to the device. The state follows the device either
        // way, so the sliders of an unlit device do not switch it on.
        state = deviceSocket.isLighted() ? 3 : 2;
        switchCompat.setChecked(deviceSocket.isLighted());

        Logger.w("StaticColorActivity/onResume-->");
    }

    public class Receiver extends BroadcastReceiver {
        /**
         * Only logs the action of each broadcast it receives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {


            Log.d("followspot", "bluetoothReceiver" + intent.getAction());
        }
    }


}
