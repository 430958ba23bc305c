/*
 * Shows a mode picker: three image wheels choose model, effect and direction, two sliders set
 * brightness and speed, and a switch sets lit or unlit. Every choice is kept in shared int fields.
 * ledcom_selectmode packs those fields into one command and sends it to the device taken from
 * mApplication in onCreate. onResume copies the device's lit flag into state and the switch, so
 * later commands keep that state. The save icon asks for confirmation, then returns every field
 * plus name to the caller as RESULT_OK.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.rey.material.widget.Slider;
import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.adapter.MyImageAdapter;
import com.lorsator.gemstoneLishts_WiFi.util.EffectManager;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.widget.OnWheelScrollListener;
import com.lorsator.gemstoneLishts_WiFi.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class WifiSelectModeActivity extends BaseActivity {
    private WheelView modelWheelView, effectWheelView, directionWheelView;
    private DeviceSocket deviceSocket;
    /**
     * Starting values, sent and returned until a slider moves. The slider listeners snap readings
     * at or below 5 to 0 and at or above 250 to 255.
     */
    int speed = 235, brightness = 255;
    /**
     * model, effect and direction are the zero-based item indexes of the three wheels. state is
     * 0x03 for lit and 0x02 for unlit, matching the switch.
     */
    int model = 0, effect = 0, direction = 0, state = 3;
    public SwitchCompat switchCompat;
    private boolean speedBrightness = true;
    private boolean playState = false;
    /**
     * Read from the "type" extra; only the value 1 makes this screen set the back and save icons
     * visible.
     */
    private int type = 0;
    /**
     * Returned under "name"; replaced only by a non-empty "name" extra.
     */
    private String name = "unnamed";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_mode_select);
        Logger.w("SelectModeActivity/onCreate-->");

        ImageView backIv = findViewById(R.id.back_imageview);
        final ImageView saveIV = findViewById(R.id.save_imageView);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming returns all settings as RESULT_OK. Cancelling finishes without
                // setResult, so the caller gets the activity's default cancelled result, as the
                // back icon also gives.
                new AlertDialog.Builder(WifiSelectModeActivity.this).setMessage(getString(R.string.选择定时响应模式))
                        .setPositiveButton(getString(R.string.确定), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int i) {
                                Intent intent = new Intent();
                                intent.putExtra("model", model);
                                intent.putExtra("effect", effect);
                                intent.putExtra("direction", direction);
                                intent.putExtra("speed", speed);
                                intent.putExtra("brightness", brightness);
                                intent.putExtra("state", state);
                                intent.putExtra("name", name);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        }).setNegativeButton(getString(R.string.取消), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {
                        finish();
                    }
                }).show();
            }
        });
        Intent intent = getIntent();
        // Read once here and then used by the switch listener, ledcom_selectmode and onResume.
        deviceSocket = mApplication.getCurrentDevice();
        if (intent.hasExtra("type"))
            type = intent.getIntExtra("type", 0);

        if (intent.hasExtra("name")) {
            String intentName = intent.getStringExtra("name");
            // An empty or null string extra leaves the default "unnamed" in place.
            if (!TextUtils.isEmpty(intentName))
                name = intentName;
        }

        if (type == 1) {
            backIv.setVisibility(View.VISIBLE);
            saveIV.setVisibility(View.VISIBLE);
        }
        modelWheelView = findViewById(R.id.modelWheelView);
        effectWheelView = findViewById(R.id.effectWheelView);
        directionWheelView = findViewById(R.id.directionWheelView);
        //init model
        List<Object[]> mIdList = new ArrayList<Object[]>();
        // The wheel position, not the image name, becomes model: the third entry shows other_m9
        // but is sent as model 2. Eleven entries give model 0 to 10.
        mIdList.add(new Integer[]{R.mipmap.other_m0});
        mIdList.add(new Integer[]{R.mipmap.other_m1});
        mIdList.add(new Integer[]{R.mipmap.other_m9});
        mIdList.add(new Integer[]{R.mipmap.other_m6});
        mIdList.add(new Integer[]{R.mipmap.other_m4});
        mIdList.add(new Integer[]{R.mipmap.other_m3});
        mIdList.add(new Integer[]{R.mipmap.other_m5});
        mIdList.add(new Integer[]{R.mipmap.other_m7});
        mIdList.add(new Integer[]{R.mipmap.other_m11});
        mIdList.add(new Integer[]{R.mipmap.other_m12});
        mIdList.add(new Integer[]{R.mipmap.other_m13});
        modelWheelView.setViewAdapter(new MyImageAdapter(this, mIdList, new ArrayList(), R.layout.country_layout, false));
        modelWheelView.addScrollingListener(mOnWheelScrollListener);
        //init effect
        List<Object[]> eIdList = new ArrayList<Object[]>();
        // Images other_d1 to other_d20 are looked up by name. Wheel index 0 is other_d1, so effect
        // runs from 0 to 19.
        for (int i = 1; i < 21; i++)
            eIdList.add(new Integer[]{EffectManager.getImageId(this, "other_d" + i)});
        effectWheelView.setViewAdapter(new MyImageAdapter(this, eIdList, new ArrayList(), R.layout.country_layout, false));
        effectWheelView.addScrollingListener(mOnWheelScrollListener);
        //init direction
        List<Object[]> dIdList = new ArrayList<Object[]>();
        // Five direction images, so direction runs from 0 to 4.
        dIdList.add(new Integer[]{R.mipmap.f1});
        dIdList.add(new Integer[]{R.mipmap.f2});
        dIdList.add(new Integer[]{R.mipmap.f3});
        dIdList.add(new Integer[]{R.mipmap.f4});
        dIdList.add(new Integer[]{R.mipmap.f5});
        directionWheelView.setViewAdapter(new MyImageAdapter(this, dIdList, new ArrayList(), R.layout.country_layout, false));
        directionWheelView.addScrollingListener(mOnWheelScrollListener);
        Slider brightness_slider = findViewById(R.id.brightness_slider);
        brightness_slider.setValue(brightness, false);
        brightness_slider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                // Readings within 5 of either end snap to the limit: 3 becomes 0, 252 becomes 255,
                // and 120 stays 120. The command is sent whether or not the switch is on.
                brightness = (int) newValue;
                if (brightness <= 5) {
                    brightness = 0;
                }
                if (brightness >= 250) {
                    brightness = 255;
                }
                ledcom_selectmode();
            }
        });

        Slider speed_Slider = findViewById(R.id.speed_Slider);
        speed_Slider.setValue(speed, false);
        speed_Slider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                // Snaps the same way as brightness, and every move sends the full command.
                speed = (int) newValue;
                if (speed <= 5) {
                    speed = 0;
                }
                if (speed >= 250) {
                    speed = 255;
                }
                ledcom_selectmode();
            }
        });

        switchCompat = findViewById(R.id.systom_switchCompat);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The device object's lit flag is updated before the command is sent, and onResume
                // reads it back from there when the screen returns.
                deviceSocket.setLighted(b);
                state = b ? 0x03 : 0x02;
                ledcom_selectmode();
            }

        });
    }

    /**
     * Asks for a mode name, then returns it with the current settings. The positive listener is
     * attached after show() in place of the builder's null one. As a result, an empty or all-space
     * entry leaves the dialog open instead of closing it.
     */
    private void editNameAlertDialog() {
        final EditText editText = new EditText(this);
        editText.setText(name);
        editText.setSingleLine(true);
        editText.setMaxLines(1);
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
        inputDialog.setMessage(getString(R.string.模式名称));
        inputDialog.setView(editText, 20, 20, 20, 20);
        inputDialog.setNegativeButton(getString(R.string.取消), null);
        inputDialog.setPositiveButton(getString(R.string.确定), null);
        final AlertDialog alertDialog = inputDialog.show();
        Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btnPositive.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        btnPositive.setTextSize(16);
        btnNegative.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        btnNegative.setTextSize(16);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local name shadows the field. The field keeps its old value, and only the
                // intent carries the typed name.
                String name = editText.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    alertDialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("model", model);
                    intent.putExtra("effect", effect);
                    intent.putExtra("direction", direction);
                    intent.putExtra("speed", speed);
                    intent.putExtra("brightness", brightness);
                    intent.putExtra("state", state);
                    intent.putExtra("name", name);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Fills the first seven bytes of the buffer from ledcom_tempbyte(100) with 0x07, then model,
     * effect, direction, speed, brightness and state, and sends the buffer to deviceSocket. Each
     * cast keeps the low eight bits, so brightness 255 is stored as byte -1, bit pattern 0xFF.
     */
    private void ledcom_selectmode() {
        Logger.w("SelectModeActivity/ledcom_selectmode-->model=" + model + "--effect=" + effect + "--direction=" + direction
                + "--speed=" + speed + "--brightness=" + brightness
                + "--state=" + state);
        byte[] msg = mApplication.ledcom_tempbyte(100);
        msg[0] = 0x07;
        msg[1] = (byte) model;
        msg[2] = (byte) effect;
        msg[3] = (byte) direction;
        msg[4] = (byte) speed;
        msg[5] = (byte) brightness;
        msg[6] = (byte) state;
        mApplication.sendDefaultData(msg, deviceSocket);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.w("SelectModeActivity/onPause-->");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting the switch here fires its listener if the state changes, which also sends a
        // command to the device. The state follows the device either way, so the sliders of an
        // unlit device do not switch it on and the result reports it unlit.
        state = deviceSocket.isLighted() ? 0x03 : 0x02;
        switchCompat.setChecked(deviceSocket.isLighted());
        Logger.w("StaticColorActivity/onResume-->");
    }

    /**
     * One listener serves all three wheels and tells them apart by view id.
     */
    private OnWheelScrollListener mOnWheelScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            Logger.w("SelectModeActivity/onScrollingFinished-->" + wheel);
            // Only the wheel that stopped is read; the other two keep their stored index.
            switch (wheel.getId()) {
                case R.id.modelWheelView:
                    model = wheel.getCurrentItem();
                    break;
                case R.id.effectWheelView:
                    effect = wheel.getCurrentItem();
                    break;
                case R.id.directionWheelView:
                    direction = wheel.getCurrentItem();
                    break;
            }
            // While the switch is off, wheel changes are only stored. They reach the device with
            // the next slider or switch change.
            if (switchCompat.isChecked())
                ledcom_selectmode();
        }
    };
}
