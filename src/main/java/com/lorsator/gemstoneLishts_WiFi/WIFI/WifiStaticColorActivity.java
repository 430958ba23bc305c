/*
 * Lets the user choose a static color and brightness for the current WiFi LED controller, and
 * sends each change to it at once. A color can come from touching a color image, tapping a saved
 * preset in a six-column grid, or moving the brightness slider. Each path stores unscaled channels
 * in the shared red, green, blue and white fields and calls ledcom_staticcolor, which scales them,
 * updates the preview circle, sends the packet and syncs the on/off switch. Long-pressing a preset
 * opens an editor, and its result is written back to the database and the grid. On creation the
 * screen may offer a firmware update read from assets.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.WIFI.adapter.WifiStaticColorAdapter;
import com.lorsator.gemstoneLishts_WiFi.bean.StaticColor;
import com.lorsator.gemstoneLishts_WiFi.db.StaticColorDB;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.widget.CircleView;
import com.lorsator.gemstoneLishts_WiFi.widget.GridLayoutItemDecoration;
import com.lorsator.gemstoneLishts_WiFi.widget.RecyclerViewItemClickListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class WifiStaticColorActivity extends BaseActivity {

    private Context           mContext;
    private SwitchCompat      switchCompat;
    /**
     * Controller taken from the application in onCreate; every packet and lighted flag goes to it,
     * and its mode picks the packet layout.
     */
    private DeviceSocket      device;
    private StaticColorDB     mStaticColorDB;
    /**
     * Presets loaded from the database and given to the adapter, so list index and grid position
     * must stay aligned.
     */
    private List<StaticColor> mStaticColors;
    private CircleView        mCircleView;
    /**
     * Index of the long-pressed preset awaiting the editor result; -1 means none.
     */
    private int               mPosition = -1;
    private WifiStaticColorAdapter mAdapter;
    /**
     * Unscaled channel values, 0 to 255; brightness is applied only when a packet or preview is
     * built.
     */
    private int               red       = 255, green = 255, blue =
        255, white = 255;
    /**
     * Slider progress used as a factor over 255, so 255 sends channels unchanged.
     */
    private int brightness = 255;

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                default:
                    return false;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_static_color);
        mStaticColorDB = new StaticColorDB(this);
        mContext = this;
        Log.d("", "onCreate db  success ");
        // Used in the listeners below and in ledcom_staticcolor without a null check, so a current
        // device must already be set.
        device = mApplication.getCurrentDevice();
        // Recreated while the picker was open: the result still goes to the long-pressed preset.
        if (savedInstanceState != null)
            mPosition = savedInstanceState.getInt("position", -1);

        ImageView backImg = findViewById(R.id.back_ImageView);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        switchCompat = findViewById(R.id.static_switchCompat);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning on resends the stored color scaled by brightness, so the light comes
                // back as it was before it was switched off.
                if (b) {
                    device.setLighted(true);
                    byte[] data = mApplication.ledcom_tempbyte(100);
                    // Integer math truncates: red 200 at brightness 128 gives 25600 / 255 = 100.
                    int mRed = red * brightness/255;
                    int mGreen = green * brightness/255;
                    int mBlue = blue * brightness/255;
                    int mWhite = white * brightness/255;
                    // Modes 5 and 6 use command 0x30 with a fourth white byte; every other mode
                    // uses 0x05 with red, green and blue only.
                    if (device.getDevice_mode() == 6 || device.getDevice_mode() == 5) {
                        data[0] = 0x30;
                        data[4] = (byte) mWhite;
                    } else {
                        data[0] = 0x05;
                    }
                    // The byte cast keeps the low eight bits, so 255 is sent as 0xFF.
                    data[1] = (byte) mRed;
                    data[2] = (byte) mGreen;
                    data[3] = (byte) mBlue;
                    mApplication.sendDefaultData(data, device);
                } else {

                    // Turning off sends all-zero channels with the same command byte rule but
                    // keeps the stored color, so switching on again restores it.
                    byte[] data = mApplication.ledcom_tempbyte(100);
                    device.setLighted(false);
                    if (device.getDevice_mode() == 6 || device.getDevice_mode() == 5) {
                        data[0] = 0x30;
                        data[4] = 0x00;
                    } else {
                        data[0] = 0x05;
                    }
                    data[1] = 0;
                    data[2] = 0;
                    data[3] = 0;
                    mApplication.sendDefaultData(data, device);
                }
            }
        });
        ImageView settingImage = findViewById(R.id.setting_imageView);
        settingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(WifiStaticColorActivity.this, WifiSetControllerActivity.class);
                startActivity(intent);
            }
        });
        mCircleView = findViewById(R.id.circle_view);
        ImageView colorImage = findViewById(R.id.color_imageView);
        // Assumes the view's drawable is a BitmapDrawable; touch points are read from this bitmap.
        final Bitmap bitmap = ((BitmapDrawable) colorImage.getDrawable()).getBitmap();
        colorImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A finger lift only posts a delayed message; down and move events sample the
                // color.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Logger.w("StaticColorActivity/onTouch3-->");
                    mHandler.sendEmptyMessageDelayed(0, 250);
                } else {
                    // View coordinates are used directly as bitmap pixel indices, and points on or
                    // past the edges are ignored.
                    int kx = (int) motionEvent.getX();
                    int ky = (int) motionEvent.getY();
                    if (kx > 0 && ky > 0 && kx < bitmap.getWidth() && ky < bitmap.getHeight()) {
                        int pixel = bitmap.getPixel(kx, ky);
                        int red = Color.red(pixel);
                        int green = Color.green(pixel);
                        int blue = Color.blue(pixel);
                        // Pixels with any channel at 0 are skipped, so the color and the packet
                        // stay unchanged.
                        if (red != 0 && green != 0 && blue != 0) {
                            // Channels at or below 30 snap to 0 and at or above 225 snap to 255; a
                            // pixel of (20, 130, 240) becomes (0, 130, 255).
                            if (red <= 30) {
                                red = 0;
                            }
                            if (green <= 30) {
                                green = 0;
                            }
                            if (blue <= 30) {
                                blue = 0;
                            }
                            if (red >= 225) {
                                red = 255;
                            }
                            if (green >= 225) {
                                green = 255;
                            }
                            if (blue >= 225) {
                                blue = 255;
                            }
                            WifiStaticColorActivity.this.red = red;
                            WifiStaticColorActivity.this.green = green;
                            WifiStaticColorActivity.this.blue = blue;
                            // Colors from the image carry no white, so the white channel is
                            // cleared.
                            white = 0;
                            ledcom_staticcolor();
                        }
                    }
                }
                return true;
            }
        });

        final AppCompatSeekBar seekBar = findViewById(R.id.brightness_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Every progress step sends a packet, including changes made by setProgress in the
                // preset tap handler.
                brightness = i;
                ledcom_staticcolor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHandler.sendEmptyMessageDelayed(0, 250);
            }
        });
        //获得静态颜色表
        mStaticColors = mStaticColorDB.getAll();
        // The adapter gets the same list object, so the set in onActivityResult changes the list
        // it shows.
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        mAdapter = new WifiStaticColorAdapter(this, mStaticColors, device);
        // Six columns, matching the count given to the item decoration below.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 6);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new GridLayoutItemDecoration(6, getResources().getDimensionPixelOffset(R.dimen.x10), true));
        recyclerView.addOnItemTouchListener(new RecyclerViewItemClickListener(this, new RecyclerViewItemClickListener
            .
                                                                                    OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Logger.w("StaticColorActivity/onItemClick-->" + position);
                    // Loads all five stored values of the tapped preset, including its brightness.
                    StaticColor staticColor = mStaticColors.get(position);
                    Logger.w("StaticColorActivity/onItemClick-->" + staticColor.toString());
                    red = staticColor.getRed();
                    green = staticColor.getGreen();
                    blue = staticColor.getBlue();
                    white = staticColor.getWhite();
                    brightness = staticColor.getBrightness();
                    // If this changes the progress, the slider listener already sends the new
                    // color; the call below then sends it again.
                    seekBar.setProgress(brightness);
                    ledcom_staticcolor();
                }

                @Override
                public void onItemLongClick(View view, int position) {
                    Logger.w("StaticColorActivity/onItemLongClick-->" + position);
                    // Stored so onActivityResult knows which preset to replace;
                    // onSaveInstanceState keeps it.
                    mPosition = position;
                    Intent intent = new Intent(WifiStaticColorActivity.this, WifiChooseColorActivity.class);
                    intent.putExtra("type", 0);
                    intent.putExtra("staticColor", mStaticColors.get(mPosition));
                    startActivityForResult(intent, 0);
                }
            }));

        // 灯控固件升级And IC升级
        int result = WifiGlobalVariable.firmwareName.compareTo(device.getFirmware() + ".dat");
        // A plain string comparison; a positive result means the bundled file name sorts after the
        // device firmware name plus ".dat".
        if (result > 0) {
            String firmwareStr = getFromAssets(WifiGlobalVariable.firmwareName);
            showUpdateHint(firmwareStr, WifiGlobalVariable.firmwareName);
        }
    }

    /**
     * Central send path: scales the stored channels by brightness, updates the preview, sends the
     * packet, then makes the switch match the result.
     */
    private void ledcom_staticcolor() {
        int mRed = red * brightness / 255;
        int mGreen = green * brightness / 255;
        int mBlue = blue * brightness / 255;
        int mWhite = white * brightness / 255;
        // In modes 5 and 6 with no scaled red, green or blue, the preview shows the white level as
        // grey, since a pure white-channel color has no RGB form.
        if ((device.getDevice_mode() == 6 || device.getDevice_mode() == 5) && mRed == 0 && mGreen == 0 && mBlue == 0) {
            mCircleView.setColor(Color.rgb(mWhite, mWhite, mWhite));
        } else {
            mCircleView.setColor(Color.rgb(mRed, mGreen, mBlue));
        }
        // Same packet layout as the switch listener: command byte, then red, green, blue and, for
        // modes 5 and 6, white.
        byte[] data = mApplication.ledcom_tempbyte(100);
        if (device.getDevice_mode() == 6 || device.getDevice_mode() == 5) {
            mRed = red * brightness / 255;
            mGreen = green * brightness / 255;
            mBlue = blue * brightness / 255;
            mWhite = white * brightness / 255;
            data[0] = 0x30;
            data[4] = (byte) mWhite;
        } else {
            data[0] = 0x05;
        }
        data[1] = (byte) mRed;
        data[2] = (byte) mGreen;
        data[3] = (byte) mBlue;
        mApplication.sendDefaultData(data, device);
        // The light counts as off only when every channel it uses scales to 0; in modes 5 and 6
        // white also counts.
        if (device.getDevice_mode() == 6 || device.getDevice_mode() == 5) {
            if (mRed == 0 && mGreen == 0 && mBlue == 0 && mWhite == 0) {
                // When the checked state changes, setChecked runs the switch listener, which sends
                // its own packet.
                switchCompat.setChecked(false);
                device.setLighted(false);
            } else {
                switchCompat.setChecked(true);
                device.setLighted(true);
            }
        } else {
            if (mRed == 0 && mGreen == 0 && mBlue == 0) {
                switchCompat.setChecked(false);
                device.setLighted(false);
            } else {
                switchCompat.setChecked(true);
                device.setLighted(true);
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // Resyncs the switch with the device flag; if that changes the state, the listener sends
        // an on or off packet.
        switchCompat.setChecked(device.isLighted());
        Logger.w("StaticColorActivity/onResume-->");
    }

    protected void onStop() {
        super.onStop();
        Logger.w("StaticColorActivity/onStop-->");
    }

    protected void onPause() {
        super.onPause();
        Logger.w("StaticColorActivity/onPause-->");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mPosition);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.w("StaticColorActivity/onActivityResult-->" + requestCode);
        // Editor result for a long-pressed preset: save it, replace it in the list at mPosition,
        // and refresh the grid.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // With RESULT_OK the intent must carry a StaticColor extra, since it is saved and
            // listed without a null check.
            StaticColor staticColor = (StaticColor) intent.getSerializableExtra("staticColor");
            mStaticColorDB.update(staticColor);
            mStaticColors.set(mPosition, staticColor);
            // Passes -1 as the adapter's second argument along with the updated list.
            mAdapter.setStaticColors(mStaticColors, -1, device);
        }
        // Request code 15 with RESULT_OK only posts message 3 to the handler after 1.5 seconds.
        if (requestCode == 15 && resultCode == RESULT_OK) {
            Logger.w("StaticColorActivity/onActivityResult-->" + mPosition);
            mHandler.sendEmptyMessageDelayed(3, 1500);
        }
    }

    private void showUpdateHint(final String firmware, final String name) {
        // Confirming starts the update with the asset text; cancelling does nothing.
        new AlertDialog.Builder(this).setTitle(mContext.getString(R.string.更新固件)).setMessage(mContext.getString(R.string.发现最新固件版本)).setPositiveButton(mContext.getString(R.string.确定), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updateFirmware(firmware);
            }
        }).setNegativeButton(mContext.getString(R.string.取消), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    private void updateFirmware(String firmware) {
        // Keeps the screen on while the update runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The text is read as single-space-separated hex tokens, each becoming one byte: "ef"
        // gives 239, stored as 0xEF. A token that is not valid hex throws NumberFormatException.
        String[] strs = firmware.split(" ");
        Logger.w("SetControllerActivity/onUpdateFirmware-->" + strs.length);
        byte[] integers = new byte[strs.length];
        for (int jk = 0; jk < strs.length; jk++) {
            integers[jk] = Integer.valueOf(strs[jk], 16).byteValue();
        }
        // Sends the parsed bytes to the current device, with 0xef as the last argument.
        mApplication.updateFirmwareAndIC(integers, device, this, (byte) 0xef);
    }


    /**
     * 读取 assets 中的文本文件，按行拼接后返回其内容
     */
    public String getFromAssets(String fileName) {
        // Opened inside try so the finally block can close it even when reading fails.
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(getResources().getAssets()
                    .open(fileName)));
            String line;
            // Lines are appended without separators, so line breaks are dropped from the result.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.w("SetControllerActivity/IOException-->"+e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // After an IOException this returns whatever was read before it, possibly an empty string.
        return sb.toString();
    }
}
