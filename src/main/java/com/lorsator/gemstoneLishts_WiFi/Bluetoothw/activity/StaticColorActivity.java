/*
 * Sets one static light color and sends it to the connected lamp. The color can come from touching
 * a palette bitmap, from the brightness seek bar, or from tapping a stored preset. The red, green,
 * blue, white and brightness fields hold the current choice. Each of those inputs updates the
 * fields and then calls ledcom_staticcolor, which scales the channels by brightness, updates the
 * CircleView preview, sends a command through mApplication and keeps the on/off switch in step.
 * Controller model 5 or 6 uses command byte 0x30 and carries the white channel in byte 4; other
 * models use 0x05 with RGB only. A long press opens ChooseColorActivity, and its result replaces
 * the preset at mPosition in both the database and the list.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity;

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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter.StaticColorAdapter;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.StaticColor;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;
import com.lorsator.gemstoneLishts_WiFi.db.StaticColorDB;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.widget.CircleView;
import com.lorsator.gemstoneLishts_WiFi.widget.GridLayoutItemDecoration;
import com.lorsator.gemstoneLishts_WiFi.widget.RecyclerViewItemClickListener;

import java.util.List;

public class StaticColorActivity extends BaseActivity {

    private Context mContext;
    private CircleView mCircleView;
    private StaticColorDB mStaticColorDB;
    private ImageView mImageView;
    private SwitchCompat switchCompat;
    private List<StaticColor> mStaticColors;
    /**
     * Index of the preset opened by a long press, or -1 when none; onActivityResult writes the
     * edited preset back at this index.
     */
    private int mPosition = -1;
    private StaticColorAdapter mAdapter;
    /**
     * Channel values in the range 0–255, defaulting to full white. They are stored unscaled and
     * multiplied by brightness only when a command is built.
     */
    private int red = 255;
    private int green = 255;
    private int blue = 255;
    /**
     * Used only by controller models 5 and 6, which take a separate white channel.
     */
    private int white = 255;
    private int brightness = 255;
    /**
     * Read again on every send, so a model change made in the settings screen applies to the next
     * command.
     */
    private ConfigModelDB mConfigModelDB;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_static_color);
        // Restores the long-pressed index so that a picker result arriving after the activity is
        // recreated still updates the right row.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("position", -1);
        }
        mContext = this;

        mStaticColorDB = new StaticColorDB(this);
        mConfigModelDB = new ConfigModelDB(this);
        Log.d("", "onCreate db  success ");
        mImageView = findViewById(R.id.search_imageView);
        switchCompat = findViewById(R.id.static_switchCompat);

        //Light on off
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching on rebuilds the command from the stored channels scaled by brightness;
                // for example red=200 and brightness=128 gives 200*128/255 = 100 with integer
                // division.
                if (isChecked) {
                    mApplication.setLight(true);
                    byte[] sendBytes = mApplication.ledcom_tempbyte(18);
                    int r = red * brightness / 255;
                    int g = green * brightness / 255;
                    int b = blue * brightness / 255;
                    int w = white * brightness/255;
                    if(mConfigModelDB.getConfigModel().getModel() ==5||mConfigModelDB.getConfigModel().getModel() ==6){
                        sendBytes[0] = 0x30;
                        // byteValue keeps only the low 8 bits, so values above 127 become negative
                        // bytes (200 becomes -56) while the bit pattern 0xC8 sent stays the same.
                        sendBytes[4] = Integer.valueOf(w).byteValue();
                    }else{
                        sendBytes[0] = 0x05;
                    }
                    sendBytes[1] = Integer.valueOf(r).byteValue();
                    sendBytes[2] = Integer.valueOf(g).byteValue();
                    sendBytes[3] = Integer.valueOf(b).byteValue();
                    mApplication.sendData(sendBytes);
                } else {
                    // Switching off sends all channels as zero but leaves the red, green, blue and
                    // white fields unchanged, so switching on again restores the previous color.
                    byte[] sendBytes = mApplication.ledcom_tempbyte(18);
                    mApplication.setLight(false);
                    if(mConfigModelDB.getConfigModel().getModel() ==5||mConfigModelDB.getConfigModel().getModel() ==6){
                        sendBytes[0] = 0x30;
                        sendBytes[4] = 0;
                    }else{
                        sendBytes[0] = 0x05;
                    }
                    sendBytes[1] = 0;
                    sendBytes[2] = 0;
                    sendBytes[3] = 0;
                    mApplication.sendData(sendBytes);
                }
            }
        });

        //Back
        ImageView back = findViewById(R.id.bluetooth_back_imageview);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With Bluetooth connected, leaving asks for confirmation, then disconnects and
                // finishes; cancelling keeps the screen open. Without a connection it finishes at
                // once.
                if (mApplication.bleConnected) {
                    AlertDialog alertDialog2;  //Create a dialog box
                    alertDialog2 = new AlertDialog.Builder(mContext)
                            .setMessage("Disconnect Bluetooth using Wi-Fi connection.")
                            .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //Bluetooth Disconnected
                                    mApplication.disConnect();
                                    //Let me destroy the current
                                    finish();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .create();
                    alertDialog2.show();
                } else {
                    finish();
                }
            }
        });

        //search
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });


        //setting imageView
        ImageView imageView = findViewById(R.id.setting_imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 15 is the one onActivityResult checks for the settings screen.
                startActivityForResult(new Intent(StaticColorActivity.this, SetControllerActivity.class), 15);
            }
        });

        mCircleView = findViewById(R.id.circle_view);
        imageView = findViewById(R.id.color_imageView);
        // The cast requires the palette ImageView's drawable to be a BitmapDrawable. Touch
        // coordinates are then used directly as pixel coordinates in that bitmap.
        final Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        //Get the color value
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Lifting the finger sends no color; down and move events sample the pixel under
                // the finger.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Logger.w("StaticColorActivity/onTouch3-->");
                    mHandler.sendEmptyMessageDelayed(0, 250);
                } else {
                    int x = (int) motionEvent.getX();
                    int y = (int) motionEvent.getY();
                    // The bounds check keeps getPixel inside the bitmap; it also rejects the pixel
                    // row and column at 0.
                    if (x > 0 && y > 0 && x < bitmap.getWidth() && y < bitmap.getHeight()) {
                        int pixel = bitmap.getPixel(x, y);
                        int r = Color.red(pixel);
                        int g = Color.green(pixel);
                        int b = Color.blue(pixel);
                        // A pixel with any channel exactly 0 is ignored entirely, so pure red
                        // (255,0,0) or a black or transparent area sends nothing.
                        if (r != 0 && g != 0 && b != 0) {
                            // Snaps channels near the ends of the range: 30 or less becomes 0, and
                            // 225 or more becomes 255. For example (240, 20, 128) becomes (255, 0,
                            // 128).
                            if (r <= 30) {
                                r = 0;
                            }
                            if (g <= 30) {
                                g = 0;
                            }
                            if (b <= 30) {
                                b = 0;
                            }
                            if (r >= 225) {
                                r = 255;
                            }
                            if (g >= 225) {
                                g = 255;
                            }

                            if (b >= 225) {
                                b = 255;
                            }
                            red = r;
                            green = g;
                            blue = b;
                            // A palette pick clears white, so on model 5 or 6 only the RGB
                            // channels light.
                            white = 0;
                            ledcom_staticcolor();
                        }
                    }
                }
                return true;
            }
        });

        //Brightness
        final AppCompatSeekBar seekBar = findViewById(R.id.brightness_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress below 5 counts as 0. At that level ledcom_staticcolor sends zeros and
                // unchecks the switch, so dragging to the bottom turns the light off.
                brightness = i < 5 ? 0 : i;
                Logger.w("StaticColorActivity/onProgressChanged-->" + i);

                // Runs on every progress change, including ones made by setProgress when a preset
                // is tapped, because the fromUser flag is not checked.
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

        // The list is loaded once and shared with the adapter, so a clicked position indexes it
        // directly and must be replaced in place to stay in step.
        mStaticColors = mStaticColorDB.getAll();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        mAdapter = new StaticColorAdapter(this, mStaticColors);
        //Create a GridLayoutManager with 6 columns
        GridLayoutManager manager = new GridLayoutManager(this, 6);
        //Set up the Recyclerview layout manager is manager
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new GridLayoutItemDecoration(6, getResources().getDimensionPixelOffset(R.dimen.x10), true));
        recyclerView.addOnItemTouchListener(new RecyclerViewItemClickListener(StaticColorActivity.this, new RecyclerViewItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                Logger.w("StaticColorActivity/onItemClick-->" + i);
                StaticColor staticColor = mStaticColors.get(i);
                Logger.w("StaticColorActivity/onItemClick-->" + staticColor.toString());

                // Masking with 0xFF keeps the low 8 bits, so a value read back as a signed byte,
                // such as -56, becomes 200.
                red = staticColor.getRed() & 0xFF;
                green = staticColor.getGreen() & 0xFF;
                blue = staticColor.getBlue() & 0xFF;
                white = staticColor.getWhite() & 0xFF;
                brightness = staticColor.getBrightness()&0xFF;
                // If the preset brightness differs from the bar's current value, this fires
                // onProgressChanged. That applies the below-5 rule and sends the color once before
                // the call below sends it again.
                seekBar.setProgress(brightness);
                //sendData

                ledcom_staticcolor();
            }

            @Override
            public void onItemLongClick(View view, int i) {
                Logger.w("StaticColorActivity/onItemLongClick-->" + i);
                // Remembers which preset is being edited. Type 0 and request code 0 are the pair
                // onActivityResult matches to save the edited preset.
                mPosition = i;
                Intent intent = new Intent(StaticColorActivity.this, ChooseColorActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("staticColor", mStaticColors.get(mPosition));
                startActivityForResult(intent, 0);
            }
        }));


    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            }
            return false;
        }
    });

    /**
     * Scales each channel as value*brightness/255. It shows the result in the preview, builds and
     * sends the command, then sets the switch and the global light flag from whether anything is
     * lit. On model 5 or 6 with no RGB, the preview shows gray at the white level; for example
     * white=255 and brightness=128 shows rgb(128,128,128).
     */
    private void ledcom_staticcolor() {
        int r = red * brightness / 255;
        int g = green * brightness / 255;
        int b = blue * brightness / 255;
        int w = white * brightness/255;
        if(mConfigModelDB.getConfigModel().getModel() ==5||mConfigModelDB.getConfigModel().getModel() ==6){
            if(r == 0&&g ==0&&b==0){
                mCircleView.setColor(Color.rgb(w, w, w));
            }else{
                mCircleView.setColor(Color.rgb(r, g, b));
            }
        }else{
            mCircleView.setColor(Color.rgb(r, g, b));
        }

        // Only byte 0 (command) and bytes 1–3 (RGB) are written here, plus byte 4 (white) for
        // models 5 and 6; the rest of the buffer comes from ledcom_tempbyte as returned.
        byte[] sendBytes = mApplication.ledcom_tempbyte(18);
        if(mConfigModelDB.getConfigModel().getModel() ==5||mConfigModelDB.getConfigModel().getModel() ==6){
            sendBytes[0] = 0x30;
            sendBytes[4] = Integer.valueOf(w).byteValue();
        }else{
            sendBytes[0] = 0x05;
        }
        sendBytes[1] = Integer.valueOf(r).byteValue();
        sendBytes[2] = Integer.valueOf(g).byteValue();
        sendBytes[3] = Integer.valueOf(b).byteValue();
        mApplication.sendData(sendBytes);
        // On models 5 and 6 the light counts as off only when white is also zero. setChecked fires
        // the switch listener when the state changes, so turning the switch on here resends the
        // same scaled color through that listener.
        if(mConfigModelDB.getConfigModel().getModel() ==5||mConfigModelDB.getConfigModel().getModel() ==6){
            if (r == 0&& g == 0&&b==0&&w==0) {
                switchCompat.setChecked(false);
                mApplication.setLight(false);
            } else {
                switchCompat.setChecked(true);
                mApplication.setLight(true);
            }
        }else{
            if (r == 0&& g == 0&&b==0) {
                switchCompat.setChecked(false);
                mApplication.setLight(false);
            } else {
                switchCompat.setChecked(true);
                mApplication.setLight(true);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the application-wide light state on return; if this changes the switch, its
        // listener sends an on or off command.
        switchCompat.setChecked(mApplication.isLight());
        Logger.w("StaticColorActivity/onResume-->");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.w("StaticColorActivity/onStop-->");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.w("StaticColorActivity/onPause-->");
    }

    /** The long-pressed preset outlives a recreation while the picker is open. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.w("StaticColorActivity/onActivityResult-->" + requestCode);
        // An edited preset replaces the database row and the list entry at mPosition. This relies
        // on mPosition holding the index set by the long press or restored from the saved state.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            StaticColor staticColor = (StaticColor) data.getSerializableExtra("staticColor");
            mStaticColorDB.update(staticColor);
            mStaticColors.set(mPosition, staticColor);
            mAdapter.setStaticColors(mStaticColors, -1);
        }
        if (requestCode == 15 && resultCode == RESULT_OK) {
            Logger.w("StaticColorActivity/onActivityResult-->" + mPosition);
            mHandler.sendEmptyMessageDelayed(3, 1500);
        }
    }
    private void search() {
        // The cast requires this activity to be hosted inside a MainTabActivity; scanning and
        // disconnecting go through that parent. With Bluetooth connected, the user must confirm
        // before the link is dropped and a new scan starts.
        final MainTabActivity mainTabActivity = (MainTabActivity) getParent();
        if (mApplication.bleConnected) {

            new AlertDialog.Builder(this)
                    .setTitle("Device connection")
                    .setMessage("If you want to continue scanning, the connection will be disconnected")
                    .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mainTabActivity.disConnect();
                            mainTabActivity.search();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();

        } else {
            mainTabActivity.search();
        }
    }

}
