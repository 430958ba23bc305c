/*
 * Lets the user choose an LED pattern on three image wheels (mode, effect, direction) plus
 * brightness and speed sliders and an on/off switch, and sends each change to the connected light.
 * The wheel indices, slider values and switch-derived state live in this activity's fields and are
 * all packed into one frame by ledcom_selectmode. Sliders and the switch send on every change,
 * while wheels send only while the switch is on. Confirming the save dialog returns all these
 * values plus the name to the caller through setResult.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity;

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

public class SelectModeActivity extends BaseActivity {


    /**
     * Starting values, sent until the user moves a control; state 3 is the value the switch
     * produces when checked and 2 when unchecked.
     */
    int speed = 235;
    int brightness = 255;
    int model = 0;
    int effect = 0, direction = 0;
    int state = 3;
    private boolean speedBrightness = true;
    private boolean playState = false;

    private int type = 0;
    private String name = "unnamed";
    private WheelView modelWheelView, effectWheelView, directionWheelView;
    public SwitchCompat switchCompat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_select);
        Logger.w("SelectModeActivity/onCreate-->");
        ImageView backIV = findViewById(R.id.back_imageview);
        ImageView saveIV = findViewById(R.id.save_imageView);

        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        saveIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm returns the current settings, while Cancel also closes the screen but
                // sets no result, so the caller sees a cancelled result.
                new AlertDialog.Builder(SelectModeActivity.this)
                        .setMessage(getString(R.string.change_timing_mode))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent();
                                intent.putExtra("model", model);
                                intent.putExtra("effect", effect);
                                intent.putExtra("direction", direction);
                                intent.putExtra("speed", speed);
                                intent.putExtra("brightness", brightness);
                                intent.putExtra("state", state);
                                intent.putExtra("name", name);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .show();
            }
        });

        Intent intent = getIntent();
        // The "type" extra only matters as 1, which forces the back and save icons visible; any
        // other value leaves them as the layout defines.
        if (intent.hasExtra("type")) {
            type = intent.getIntExtra("type", 0);
        }
        if (intent.hasExtra("name")) {
            String name = intent.getStringExtra("name");
            // A missing or empty "name" extra keeps the default "unnamed", so the returned name is
            // never empty.
            if (!TextUtils.isEmpty(name)) {
                this.name = name;
            }
        }
        if (type == 1) {
            backIV.setVisibility(View.VISIBLE);
            saveIV.setVisibility(View.VISIBLE);
        }

        modelWheelView = findViewById(R.id.modelWheelView);
        effectWheelView = findViewById(R.id.effectWheelView);
        directionWheelView = findViewById(R.id.directionWheelView);

        // The wheel's item index, not the number in the image name, is what gets sent as the mode:
        // the third entry (other_m9) yields model 2.
        List<Object[]> mIdList = new ArrayList<>();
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
        MyImageAdapter modeAdapter = new MyImageAdapter(this, mIdList, new ArrayList<>(), R.layout.country_layout, false);
        modelWheelView.setViewAdapter(modeAdapter);
        modelWheelView.addScrollingListener(mOnWheelScrollListener);

        List<Object[]> eIdList = new ArrayList<>();
        // Loads other_d1 to other_d20, so wheel index 0 maps to other_d1 and effect ranges 0 to
        // 19.
        for (int i = 1; i < 21; i++) {
            eIdList.add(new Integer[]{EffectManager.getImageId(this, "other_d" + i)});
        }
        MyImageAdapter effectAdapter = new MyImageAdapter(this, eIdList, new ArrayList<>(), R.layout.country_layout, false);
        effectWheelView.setViewAdapter(effectAdapter);
        effectWheelView.addScrollingListener(mOnWheelScrollListener);

        // Five direction images, so direction ranges 0 to 4.
        List<Object[]> dIdList = new ArrayList<>();
        dIdList.add(new Integer[]{R.mipmap.f1});
        dIdList.add(new Integer[]{R.mipmap.f2});
        dIdList.add(new Integer[]{R.mipmap.f3});
        dIdList.add(new Integer[]{R.mipmap.f4});
        dIdList.add(new Integer[]{R.mipmap.f5});
        MyImageAdapter directionAdapter = new MyImageAdapter(this, dIdList, new ArrayList<>(), R.layout.country_layout, false);
        directionWheelView.setViewAdapter(directionAdapter);
        directionWheelView.addScrollingListener(mOnWheelScrollListener);

        Slider brightness_slider = findViewById(R.id.brightness_slider);
        brightness_slider.setValue(brightness, false);
        brightness_slider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                brightness = newValue;
                // Values near the ends snap to the limits so the extremes are reachable: 4 becomes
                // 0 and 252 becomes 255, while 100 passes through unchanged.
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
                speed = newValue;
                // Same snapping as brightness: at most 5 becomes 0, at least 250 becomes 255.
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
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The on/off choice is stored in the application so onResume can restore it, and
                // it maps to state 3 (on) or 2 (off) before being sent.
                mApplication.setLight(isChecked);
                state = isChecked ? 3 : 2;
                ledcom_selectmode();
            }
        });
    }

    /**
     * Ends like the save dialog, but first asks for a name and returns the trimmed text instead of
     * the stored name.
     */
    private void editNameAlertDialog() {
        final EditText editText = new EditText(this);
        editText.setText(name);
        editText.setSingleLine(true);
        editText.setMaxLines(1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.edit_name));
        builder.setView(editText, 20, 20, 20, 20);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.confirm), null);
        final AlertDialog alertDialog = builder.show();
        // getButton returns the buttons only after show, so they are styled and wired here rather
        // than through the builder.
        Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btnPositive.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        btnPositive.setTextSize(16);
        btnNegative.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        btnNegative.setTextSize(16);
        // Replacing the positive button's listener after show stops the dialog's automatic
        // dismissal, so an empty or blank name leaves the dialog open instead of closing it.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = editText.getText().toString().trim();
                if (TextUtils.isEmpty(name)) return;
                alertDialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("model", model);
                intent.putExtra("effect", effect);
                intent.putExtra("direction", direction);
                intent.putExtra("speed", speed);
                intent.putExtra("brightness", brightness);
                intent.putExtra("state", state);
                intent.putExtra("name", name);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    /**
     * Shared by all three wheels; the view id decides which field takes the wheel's current index.
     */
    private OnWheelScrollListener mOnWheelScrollListener = new OnWheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {

        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            Logger.w("SelectModeActivity/onScrollingFinished-->" + wheel);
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
            // Wheel moves reach the light only while the switch is on, whereas slider and switch
            // changes are sent either way.
            if (switchCompat.isChecked()) {
                ledcom_selectmode();
            }
        }
    };

    /**
     * Packs the current settings in a fixed order behind a leading constant 7 and sends them only
     * when a Bluetooth link is up; with no link the change is only kept in the fields.
     */
    private void ledcom_selectmode() {
        Logger.w("SelectModeActivity/ledcom_selectmode-->" + "model=" + model + "--effect=" + effect + "--direction=" + direction + "--speed=" + speed + "--brightness=" + brightness + "--state=" + state);

        if (mApplication.bleConnected) {
            int[] params = new int[]{7, model, effect, direction, speed, brightness, state};
            mApplication.sendData(mApplication.ledcom_realdata(params));
        }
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
        // setChecked fires the change listener only when the checked state actually changes, so a
        // stored value that differs from the switch also updates state and sends a frame.
        switchCompat.setChecked(mApplication.isLight());
        Logger.w("StaticColorActivity/onResume-->");
    }
}
