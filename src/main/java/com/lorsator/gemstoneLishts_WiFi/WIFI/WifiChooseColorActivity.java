/*
 * Edits a red, green, blue, white and brightness color for the app's current WiFi device,
 * previewing it on a CircleView and sending it to the device as it changes. onCreate reads the
 * "type" extra: type 0 edits a serialized StaticColor in which -1 marks an unset channel, types 1
 * and 2 pass channels as int extras, and type 4 adds brightness. The sliders and a touch-sampled
 * color image all write into the shared channel fields, and slider changes call
 * ledcom_staticcolor, which scales the channels, updates the preview and builds and sends a packet
 * through mApplication. OK returns the values in the same shape they arrived in, back returns no
 * result, and delete clears a type 0 color.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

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
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.widget.CircleView;

public class WifiChooseColorActivity extends BaseActivity {

    private CircleView mCircleView;

    private Slider redSlider,greenSlider,blueSlider,brightnessSlider,whiteSlider;

    /**
     * Working channel values, each 0–255, shared by the listeners, the OK handler and
     * ledcom_staticcolor. The defaults (full RGB, no white, full brightness) stay in place for any
     * StaticColor channel that is -1.
     */
    private int red = 0xff,green = 0xff,blue = 0xff,white = 0x00,brightness = 0xff;
    private int begin = 1;
    private int   end = 10;
    private int   max = 0;
    private DeviceSocket deviceSocket;
    private StaticColor mStaticColor;
    /**
     * Selects how the color arrives and how it is returned. Any value other than 0, 1, 2 or 4
     * keeps the default fields and sends back an empty result intent.
     */
    private int type = 0;
    /**
     * Set by the slider listeners and only logged when OK is pressed.
     */
    private boolean mChanged = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_choose_color);
        TextView titleTextView = findViewById(R.id.title_textView);
        mCircleView = findViewById(R.id.circle_view);
        ImageView deleteImageView = findViewById(R.id.delete_imageView);
        ImageView chooseColorImageView = findViewById(R.id.choose_color_imageView);
        redSlider = findViewById(R.id.red_slider);
        greenSlider = findViewById(R.id.green_slider);
        blueSlider = findViewById(R.id.blue_slider);
        whiteSlider = findViewById(R.id.white_slider);
        LinearLayout brightness_container_lin = findViewById(R.id.brightness_container_lin);
        LinearLayout white_container_lin = findViewById(R.id.white_container_lin);
        brightnessSlider = findViewById(R.id.brightness_slider);
        Intent intent = getIntent();
        type = intent.getIntExtra("type",0);
        // The device mode decides the rest of the screen: modes 5 and 6 get a white channel, both
        // in the UI and in the packet.
        deviceSocket = mApplication.getCurrentDevice();
        if(type==0){//静态颜色
                // Devices outside modes 5 and 6 have no white output, so the white slider is
                // hidden.
                if(deviceSocket.getDevice_mode()!=6&&deviceSocket.getDevice_mode()!=5){
                    white_container_lin.setVisibility(View.GONE);
                }
                mStaticColor = (StaticColor) intent.getSerializableExtra("staticColor");
                int r = mStaticColor.getRed();
                int g = mStaticColor.getGreen();
                int b = mStaticColor.getBlue();
                int w = mStaticColor.getWhite();
                int btr = mStaticColor.getBrightness();
                // The delete button shows only when all five StaticColor values are set; if any
                // one is -1, there is nothing complete to delete.
                if(r== -1||g== -1||b== -1||btr== -1||w== -1){
                    deleteImageView.setVisibility(View.GONE);
                }
                // Only set channels overwrite the defaults. For example, r=-1 and g=10 give red
                // 255 and green 10.
                if(r!= -1){
                    red = r;
                }
                if(g!= -1){
                    green = g;
                }
                if(b!= -1){
                    blue = b;
                }
                if(w!= -1){
                    white = w;
                }
                if(btr!= -1){
                    brightness = btr;
                }
        }else if(type==1||type==2){//背景颜色/编辑颜色
                deleteImageView.setVisibility(View.GONE);
                brightness_container_lin.setVisibility(View.GONE);
                if(deviceSocket.getDevice_mode()!=6&&deviceSocket.getDevice_mode()!=5){
                    white_container_lin.setVisibility(View.GONE);
                }
                titleTextView.setText(type==1?getString(R.string.背景颜色):getString(R.string.编辑颜色));
                // Missing extras default to 0, so a caller that passes nothing starts from black.
                red = intent.getIntExtra("red",0);
                green = intent.getIntExtra("green",0);
                blue = intent.getIntExtra("blue",0);
                white = intent.getIntExtra("white",0);
        }else if(type==4){
            deleteImageView.setVisibility(View.GONE);
            brightness_container_lin.setVisibility(View.GONE);
            if(deviceSocket.getDevice_mode()!=6&&deviceSocket.getDevice_mode()!=5){
                white_container_lin.setVisibility(View.GONE);
            }
            titleTextView.setText(getString(R.string.编辑));
            red = intent.getIntExtra("red",0);
            green = intent.getIntExtra("green",0);
            blue = intent.getIntExtra("blue",0);
            white = intent.getIntExtra("white",0);
            // Unlike types 1 and 2, type 4 also carries brightness, which defaults to full 255
            // when absent.
            brightness = intent.getIntExtra("brightness", 255);
        }
        // The sliders take the starting values first. The explicit ledcom_staticcolor call below
        // then pushes that starting color to the preview and the device.
        redSlider.setValue(red,true);
        greenSlider.setValue(green,true);
        blueSlider.setValue(blue,true);
        whiteSlider.setValue(white,true);
        brightnessSlider.setValue(brightness,true);
        ledcom_staticcolor();
        deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For type 0, delete marks every channel -1 and resets brightness to 255, then
                // returns it as RESULT_OK. For other types the button is hidden, so it only
                // finishes.
                if(type==0){
                    mStaticColor.setRed(-1);
                    mStaticColor.setGreen(-1);
                    mStaticColor.setBlue(-1);
                    mStaticColor.setWhite(-1);
                    mStaticColor.setBrightness(255);
                    Intent intent  = new Intent();
                    intent.putExtra("staticColor",mStaticColor);
                    setResult(RESULT_OK,intent);
                }
                finish();
            }
        });
        // The cast requires the image's drawable to be a BitmapDrawable. Touch coordinates are
        // used directly as bitmap pixel coordinates.
        Bitmap bitmap = ((BitmapDrawable) chooseColorImageView.getDrawable()).getBitmap();
        chooseColorImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every action except ACTION_UP samples a pixel, so both the first press and
                // dragging pick colors.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        Logger.w("ChooseColorActivity/onTouch3-->");
                        break;
                    default:
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        // The bounds checks keep getPixel inside the bitmap, which would otherwise
                        // throw on out-of-range coordinates.
                        if (x > 0 && y > 0) {
                            if (x < bitmap.getWidth() && y < bitmap.getHeight()) {
                                // 图片没有超过边界
                                int pixel = bitmap.getPixel(x, y);
                                int red = Color.red(pixel);
                                int green = Color.green(pixel);
                                int blue = Color.blue(pixel);
                                // A pixel is skipped if any of its channels is exactly 0.
                                if (red != 0 && green != 0 && blue != 0) {
                                    //去除偏差
                                    if(red<=30){
                                        red = 0;
                                    }
                                    if (green<=30){
                                        green = 0;
                                    }
                                    if(blue<=30){
                                        blue = 0;
                                    }
                                    if(red>=225){
                                        red = 255;
                                    }
                                    if (green>=225){
                                        green = 255;
                                    }
                                    if(blue>=225){
                                        blue = 255;
                                    }
                                    // The local variables shadow the fields, so the qualified
                                    // outer reference is needed to store the picked color.
                                    WifiChooseColorActivity.this.red = red;
                                    WifiChooseColorActivity.this.green = green;
                                    WifiChooseColorActivity.this.blue = blue;
                                    // Moving the sliders keeps the UI in step with the picked
                                    // color.
                                    redSlider.setValue(WifiChooseColorActivity.this.red,true);
                                    greenSlider.setValue(WifiChooseColorActivity.this.green,true);
                                    blueSlider.setValue(WifiChooseColorActivity.this.blue,true);
                                }

                            }
                        }
                        break;
                }
                return true;
            }

        });
        redSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                // Callbacks that report no value change are ignored, so they neither mark the
                // color changed nor resend it.
                if(oldValue!=newValue){
                    mChanged = true;
                    red = newValue;
                    ledcom_staticcolor();
                }
            }
        });
        greenSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                if(oldValue!=newValue){
                    mChanged = true;
                    green = newValue;
                    ledcom_staticcolor();
                }
            }
        });
        blueSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                if(oldValue!=newValue){
                    mChanged = true;
                    blue = newValue;
                    ledcom_staticcolor();
                }
            }
        });
        whiteSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                // The white listener logs every callback, including those with no value change.
                Logger.w("white/change -->"+newValue);
                if(oldValue!=newValue){
                    mChanged = true;
                    white = newValue;
                    ledcom_staticcolor();
                }
            }
        });
        brightnessSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                // Unlike the color sliders, brightness has no oldValue check, so every callback
                // resends the color.
                mChanged = true;
                brightness = newValue;
                ledcom_staticcolor();
            }
        });
        findViewById(R.id.back_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ok_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.w("ChooseColorActivity/onClick-->"+mChanged);
                Intent intent  = new Intent();
                // The result mirrors the input format for each type. A type 0 result carries the
                // updated StaticColor, and only type 4 returns brightness as an extra.
                if(type==0){
                    mStaticColor.setRed(red);
                    mStaticColor.setGreen(green);
                    mStaticColor.setBlue(blue);
                    mStaticColor.setWhite(white);
                    mStaticColor.setBrightness(brightness);
                   intent.putExtra("staticColor",mStaticColor);
                }else if(type==1||type==2){
                    intent.putExtra("red",red);
                    intent.putExtra("green",green);
                    intent.putExtra("blue",blue);
                    intent.putExtra("white",white);
                }else if(type==4){
                    intent.putExtra("red",red);
                    intent.putExtra("green",green);
                    intent.putExtra("blue",blue);
                    intent.putExtra("white",white);
                    intent.putExtra("brightness",brightness);
                }
               // RESULT_OK is set even if nothing changed; mChanged only appears in the log.
               setResult(RESULT_OK,intent);
               finish();
            }
        });
    }

    /**
     * Each channel is scaled by brightness/255 with integer division. For example, red 200 at
     * brightness 128 gives 200*128/255 = 100. In modes 5 and 6, if the scaled RGB is all zero, the
     * preview shows grey at the white level instead of black.
     */
    private void ledcom_staticcolor() {
        int r = 0,g= 0,b =0,w=0;
        if (deviceSocket.getDevice_mode() == 6 || deviceSocket.getDevice_mode() == 5) {
            r = red*brightness/255;
            g = green*brightness/255;
            b = blue*brightness/255;
            w = white*brightness/255;
            if(r==0&&g==0&&b==0){
                mCircleView.setColor(Color.rgb(w, w, w));
            }else{
                mCircleView.setColor(Color.rgb(r, g, b));
            }
        } else {
            // Outside modes 5 and 6, w stays 0 and white is neither previewed nor placed in the
            // packet.
            r = red*brightness/255;
            g = green*brightness/255;
            b = blue*brightness/255;
            mCircleView.setColor(Color.rgb(r, g, b));
        }
        Logger.w("ChooseColorActivity/updateColor-->r="+red+",g="+green+",b="+blue+",w="+white);
        // The packet buffer comes from ledcom_tempbyte(100). Index 0 holds the command byte, 1–3
        // hold scaled RGB, and index 4 holds white only for modes 5 and 6.
        byte p[] =mApplication.ledcom_tempbyte(100);
        if (deviceSocket.getDevice_mode() == 6 || deviceSocket.getDevice_mode() == 5) {
            p[0] = (byte) 0x30;
            // Modes 5 and 6 use header 0x30 and carry white at index 4; other modes use header
            // 0x05.
            p[4] = Integer.valueOf(w).byteValue();
        }else{
            p[0] = (byte) 0x05;
        }
        // byteValue keeps the low eight bits, so values above 127 appear negative in Java. For
        // example, 255 is stored as -1, but the wire bits are the same.
        p[1] = ((Integer) r).byteValue();
        p[2] = ((Integer) g).byteValue();
        p[3] =((Integer) b).byteValue();
        // Outside modes 5 and 6, the p[4] shown in this log is whatever ledcom_tempbyte left
        // there.
        Logger.w("ChooseColorActivity/updateColor-->p="+p[0]+"r="+p[1]+",g="+p[2]+",b="+p[3]+",w="+p[4]);
        // Each call sends immediately, so dragging a slider sends one packet per value change.
        mApplication.sendDefaultData(p, deviceSocket);
    }
    @Override
    protected void onPause() {
        // Pausing the screen only logs; no color is saved or restored here.
        super.onPause();
        Logger.w("ChooseColorActivity/onPause-->");
    }
}
