/*
 * Lets the user choose red, green, blue, white and brightness values with sliders or by touching a
 * colour image, previews the result in a CircleView and sends each change out through
 * mApplication.sendData. The int extra "type" decides which values are loaded at start, which
 * controls are hidden and which extras are returned. The colour fields are shared state: onCreate
 * fills them, pushes them into the sliders and sends them once. After that, every slider callback
 * updates one field and calls ledcom_staticcolor. The OK button returns the fields only if
 * mChanged was set.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rey.material.widget.Slider;
import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.StaticColor;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.widget.CircleView;

public class ChooseColorActivity extends BaseActivity {
    private CircleView mCircleView;
    /**
     * The channel fields start at 255, so any channel that no extra or StaticColor value overrides
     * stays at full scale.
     */
    private int red = 255;
    private int green = 255;
    private int blue = 255;
    private int white = 255;
    private int brightness = 255;
    private StaticColor mStaticColor;
    private Slider redSlider;
    private Slider greenSlider;
    private Slider blueSlider;
    private Slider whiteSlider;
    private Slider brightnessSlider;
    private int begin = 1;
    private int end = 10;
    private int max = 0;
    //0代表静态，1代表背景，2代表颜色变化， 4 代表 list 里边的 静态
    private int type = 0;

    /**
     * Starts false and is set only by the slider listeners. When it is false, the OK button
     * finishes without calling setResult.
     */
    private boolean mChanged = false;
    private ConfigModelDB mConfigModelDB;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_color);
        mConfigModelDB = new ConfigModelDB(this);
        TextView titleTextView = findViewById(R.id.title_textView);
        mCircleView = findViewById(R.id.circle_view);
        ImageView deleteImageView = findViewById(R.id.delete_imageView);
        ImageView choose_color_imageView = findViewById(R.id.choose_color_imageView);
        redSlider = findViewById(R.id.red_slider);
        greenSlider = findViewById(R.id.green_slider);
        blueSlider = findViewById(R.id.blue_slider);
        whiteSlider = findViewById(R.id.white_slider);
        LinearLayout brightness_container_lin = findViewById(R.id.brightness_container_lin);
        LinearLayout white_container_lin = findViewById(R.id.white_container_lin);
        brightnessSlider = findViewById(R.id.brightness_slider);

        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
        //静态 显示删除按钮
        if(type == 0) {
            if(mConfigModelDB.getConfigModel().getModel() != 5 && mConfigModelDB.getConfigModel().getModel() != 6) {
                white_container_lin.setVisibility(View.GONE);
            }
            // For type 0 the caller must pass a non-null StaticColor under "staticColor", because
            // it is dereferenced at once. In it, -1 marks a channel that has not been set.
            mStaticColor = (StaticColor)intent.getSerializableExtra("staticColor");
            int red1 = mStaticColor.getRed();
            int green1 = mStaticColor.getGreen();
            int blue1 = mStaticColor.getBlue();
            int white1 = mStaticColor.getWhite();
            int brightness1 = mStaticColor.getBrightness();
            //如果 有一个 值是-1,即未设定则不用显示删除按钮
            if (red1 == -1 || green1 == -1 || blue1 == -1|| brightness1 == -1||white1 == -1) {
                deleteImageView.setVisibility(View.GONE);
            }
            // A channel that is -1 keeps its default of 255. For example, a stored red of -1 with
            // green 40 starts the sliders at red 255 and green 40.
            if (red1 != -1) {
                red = red1;
            }
            if (green1 != -1) {
                green = green1;
            }
            if (blue1 != -1) {
                blue = blue1;
            }
            if (white1 != -1) {
                white = white1;
            }
            if (brightness1 != -1) {
                brightness = brightness1;
            }
        }else if(type == 1 || type == 2){
            deleteImageView.setVisibility(View.GONE);
            brightness_container_lin.setVisibility(View.GONE);
            if(mConfigModelDB.getConfigModel().getModel() != 5 && mConfigModelDB.getConfigModel().getModel() != 6) {
                white_container_lin.setVisibility(View.GONE);
            }
            titleTextView.setText(type == 1 ? getString(R.string.background_color) : getString(R.string.color_effect));
            red = intent.getIntExtra("red", 0);
            green = intent.getIntExtra("green", 0);
            blue = intent.getIntExtra("blue", 0);
            white = intent.getIntExtra("white",0);
        }else if(type == 4){
            deleteImageView.setVisibility(View.GONE);
            if(mConfigModelDB.getConfigModel().getModel() != 5 && mConfigModelDB.getConfigModel().getModel() != 6) {
                white_container_lin.setVisibility(View.GONE);
            }
            titleTextView.setText(getString(R.string.edit));
            red = intent.getIntExtra("red", 0);
            green = intent.getIntExtra("green", 0);
            blue = intent.getIntExtra("blue", 0);
            white = intent.getIntExtra("white",0);
            brightness = intent.getIntExtra("brightness", 255);
        }
        redSlider.setValue(red,true);
        greenSlider.setValue(green,true);
        blueSlider.setValue(blue,true);
        whiteSlider.setValue(white,true);
        brightnessSlider.setValue(brightness,true);
        // This is called directly because the listeners are attached only below. It sends the
        // starting colour once when the screen opens.
        ledcom_staticcolor();
        deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a static colour is cleared. It is reset to the same -1 "unset" markers that
                // onCreate reads, with brightness back at 255, and returned with RESULT_OK. For
                // other types the screen just closes.
                if (type == 0) {
                    mStaticColor.setRed(-1);
                    mStaticColor.setGreen(-1);
                    mStaticColor.setBlue(-1);
                    mStaticColor.setWhite(-1);
                    mStaticColor.setBrightness(255);
                    Intent intent = new Intent();
                    intent.putExtra("staticColor",mStaticColor);
                    setResult(Activity.RESULT_OK,intent);
                }
                finish();
            }
        });
        // This assumes the image's drawable is a BitmapDrawable. Otherwise the cast throws.
        final Bitmap bitmap = ((BitmapDrawable)choose_color_imageView.getDrawable()).getBitmap();
        choose_color_imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if(action == MotionEvent.ACTION_UP){
                    Logger.w("ChooseColorActivity/onTouch3-->");
                }else{
                    int x = (int)event.getX();
                    int y = (int)event.getY();
                    // The touch point is used directly as a bitmap pixel index. Points outside the
                    // bitmap, or on its left or top edge, are ignored.
                    if(x > 0 && y > 0 && x < bitmap.getWidth() && y < bitmap.getHeight()){
                        int pixel = bitmap.getPixel(x, y);
                        int r = Color.red(pixel);
                        int g = Color.green(pixel);
                        int b = Color.blue(pixel);
                        // The zero test runs before the snapping below. A channel of exactly 0
                        // rejects the pixel, while a channel from 1 to 30 is accepted and then
                        // snapped to 0.
                        if(r == 0 || g == 0 || b == 0)//不取说明的颜色
                            return true;

                        // Channels snap to the ends of the range. For example, pixel (200, 20,
                        // 240) becomes (200, 0, 255): 20 ≤ 30 gives 0, 240 ≥ 225 gives 255, and
                        // 200 is unchanged.
                        if(r <= 30){
                            r = 0;
                        }
                        if(g <= 30){
                            g = 0;
                        }
                        if(b <= 30){
                            b = 0;
                        }
                        if(r >= 225){
                            r = 255;
                        }
                        if(g >= 225){
                            g = 255;
                        }
                        if(b >= 225){
                            b = 255;
                        }
                        red = r;
                        green = g;
                        blue = b;
                        // Moving the sliders fires their listeners, which set mChanged and send
                        // the colour. Picking from the image therefore also counts as a change.
                        redSlider.setValue(red,true);
                        greenSlider.setValue(green,true);
                        blueSlider.setValue(blue,true);
                    }
                }
                return true;
            }
        });
        redSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                // The listener may fire with an unchanged value, for example from the setValue
                // calls at startup. Skipping those keeps mChanged false until a real change
                // happens.
                if(oldValue != newValue) {
                    mChanged = true;
                    red = newValue;
                    ledcom_staticcolor();
                }
            }
        });
        greenSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                if(oldValue != newValue) {
                    mChanged = true;
                    green = newValue;
                    ledcom_staticcolor();
                }
            }
        });
        blueSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                if(oldValue != newValue) {
                    mChanged = true;
                    blue = newValue;
                    ledcom_staticcolor();
                }
            }
        });
        whiteSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                Logger.w("white/change -->" + newValue);
                if(oldValue != newValue) {
                    mChanged = true;
                    white = newValue;
                    ledcom_staticcolor();
                }
            }
        });
        brightnessSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                // This listener has no equal-value check. Any callback marks the selection as
                // changed and resends the colour.
                mChanged = true;
                brightness = newValue;
                ledcom_staticcolor();
            }
        });
        //返回键
        findViewById(R.id.back_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button never sets a result, so the caller receives Android's default
                // cancelled result.
                finish();
            }
        });
        //确认键
        findViewById(R.id.ok_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.w("ChooseColorActivity/onClick-->"+mChanged);
                // Without a slider change, no result is set, even when the user presses OK.
                if(mChanged){
                    Intent intent1 = new Intent();
                    // Each type returns data in the same shape it was given. Type 0 writes into
                    // the StaticColor it received, types 1 and 2 return four channel extras, and
                    // type 4 adds brightness. Any other type returns RESULT_OK with no extras.
                    if(type == 0){
                        mStaticColor.setRed(red);
                        mStaticColor.setGreen(green);
                        mStaticColor.setBlue(blue);
                        mStaticColor.setWhite(white);
                        mStaticColor.setBrightness(brightness);
                        intent1.putExtra("staticColor",mStaticColor);
                    }else if(type == 1 || type == 2){
                        intent1.putExtra("red", red);
                        intent1.putExtra("green", green);
                        intent1.putExtra("blue", blue);
                        intent1.putExtra("white",white);
                    }else if(type == 4){
                        intent1.putExtra("red", red);
                        intent1.putExtra("green", green);
                        intent1.putExtra("blue", blue);
                        intent1.putExtra("white",white);
                        intent1.putExtra("brightness", brightness);
                    }
                    setResult(Activity.RESULT_OK,intent1);
                }
                finish();
            }
        });
    }

    /**
     * Converts the shared fields into both the preview colour and the outgoing buffer. The callers
     * are onCreate and every slider listener.
     */
    private void ledcom_staticcolor(){

        // Brightness scales each channel with integer division. For example, red 200 at brightness
        // 128 gives 200*128/255 = 25600/255 = 100, truncated.
        int r1 = red*brightness/255;
        int g1 = green*brightness/255;
        int b1 = blue*brightness/255;
        int w1 = white*brightness/255;
        // Models other than 5 and 6 have no white channel. White is zeroed and the preview shows
        // only RGB.
        if(mConfigModelDB.getConfigModel().getModel() != 5 && mConfigModelDB.getConfigModel().getModel() != 6) {
            w1 = 0;
            mCircleView.setColor(Color.rgb(r1, g1, b1));
        }else{
            // With white available, a scaled RGB of all zeros would preview as black. The preview
            // shows white as grey instead, so (0,0,0) with w1 = 180 shows as rgb(180,180,180).
            if(r1==0&&g1==0&&b1==0){
                mCircleView.setColor(Color.rgb(w1, w1, w1));
            }else{
                mCircleView.setColor(Color.rgb(r1, g1, b1));
            }
        }

        Logger.w("ChooseColorActivity/updateColor-->r="+red+",g="+green+",b="+blue+",w="+white);

        // Only indexes 0 to 4 of this buffer are written below. Whatever ledcom_tempbyte puts in
        // the other indexes is sent unchanged.
        byte[] msgbuffer_change = mApplication.ledcom_tempbyte(18);

        // This check and the one above both call getConfigModel() again, so the header byte and
        // the preview choice follow the same model value read at call time.
        if(mConfigModelDB.getConfigModel().getModel() == 5 || mConfigModelDB.getConfigModel().getModel() == 6) {//RGBW
            msgbuffer_change[0]=(byte) 0x30;
            // byteValue keeps the low 8 bits. Values from 128 to 255 become negative Java bytes
            // but keep the same bit pattern, so 200 is stored as -56.
            msgbuffer_change[4]= Integer.valueOf(w1).byteValue();

        }else{//RGB
            msgbuffer_change[0] = (byte) 0x05;

        }
        msgbuffer_change[1]= Integer.valueOf(r1).byteValue();
        msgbuffer_change[2]= Integer.valueOf(g1).byteValue();
        msgbuffer_change[3]= Integer.valueOf(b1).byteValue();

        Logger.w("ChooseColorActivity/updateColor-->p="+msgbuffer_change[0]+"r="+msgbuffer_change[1]+",g="+msgbuffer_change[2]+",b="+msgbuffer_change[3]+",w="+msgbuffer_change[4]);

        // Every slider movement reaches this send, so dragging a slider sends one buffer per
        // callback.
        mApplication.sendData(msgbuffer_change);

    }
    @Override
    protected void onPause() {
        super.onPause();
        Logger.w("ChooseColorActivity/onPause-->");
    }
}
