/*
 * Provides the settings screen for one connected LED controller: its name, driver IC, pixel count
 * and colour order, plus mode-file import, firmware upload and a Wi-Fi reset. onCreate builds the
 * rows and their click listeners. onResume copies the device's stored state into the index and
 * pixel fields, and each dialog edits those fields. Saving packs the fields into a frame for
 * mApplication.sendDefaultData and then writes them back into deviceSocket. Import paths read text
 * files of hex tokens from the public Documents folder and write them into the local mode
 * databases. Firmware paths parse the same token format and pass the bytes to
 * mApplication.updateFirmwareAndIC.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.WIFI.adapter.WifiICModeAdapter;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.db.ColorListModeDB;
import com.lorsator.gemstoneLishts_WiFi.db.CustomizeModeDB;
import com.lorsator.gemstoneLishts_WiFi.popupWindow.WifiICModePopupWindow;
import com.lorsator.gemstoneLishts_WiFi.popupWindow.WifiSelectPixelPopupWindow;
import com.lorsator.gemstoneLishts_WiFi.util.Arrays;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.util.ToastUtil;
import com.lorsator.gemstoneLishts_WiFi.widget.Watcher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Works on the single DeviceSocket taken in onCreate. It is registered with mApplication as a
 * Watcher from onResume until onPause.
 */
public class WifiSetControllerActivity extends BaseActivity implements Watcher {

    /**
     * Context instance.
     */
    private Context mContext;

    /**
     * Index into modes, so it must stay within 0..7 because modes.get reads it directly. It is
     * sent as byte 4 of the save frame, and onResume replaces the 4 set here with the device's
     * mode.
     */
    private int modePosition = 4;

    private TextView modeTextView;

    /**
     * Index into rgbModes (0..5), sent as byte 3 of the save frame. onResume replaces it with the
     * device's colour sequence.
     */
    private int rgbPosition = 0;

    private TextView colorTextView;

    /**
     * Pixel count shown in pixelTextView. loadDriveIC sends it as two big-endian bytes, and
     * onResume overwrites the 100 set here with the device's value.
     */
    private int pixel = 100;

    private TextView pixelTextView;

    private TextView nameTextView;

    private EditText otaEditText;

    /**
     * Drive mode adapter.
     */
    private WifiICModeAdapter modeAdapter;

    private WifiICModePopupWindow mModePopupWindow;
    private WifiICModePopupWindow mRgbPopupWindow;

    /**
     * IC names in a fixed order: the position is what goes to the device, and the name at that
     * position selects the asset file loaded in loadDriveIC.
     */
    private List<String> modes;

    /**
     * Created on the first reset and reused afterwards; mHandler dismisses it.
     */
    private ProgressDialog mProgressDialog;

    private boolean isHidden = true;

    /**
     * EditText of the pixel dialog that is open. EditChangedListener writes to this field, so it
     * is replaced each time a dialog opens.
     */
    private EditText pix;

    /**
     * Device whose state onResume reads and whose setters loadDriveIC and showNameEdit call after
     * sending.
     */
    private DeviceSocket deviceSocket;

    /**
     * Bytes read from the file picked in onActivityResult; null if that read failed.
     */
    private byte[] mFirmware;
    /**
     * Device name loaded in onResume and replaced after a rename is sent.
     */
    private String dev_name;
    private TextView progressTextView;
    /**
     * Colour-order labels; the list position, not the text, is what loadDriveIC sends.
     */
    private List<String> rgbModes;

    private int outputInterface = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_set_controller);
        mContext = this;
        // Taken once here. Every listener below uses this same instance, so onCreate must run
        // before any handler can fire.
        deviceSocket = mApplication.getCurrentDevice();
        otaEditText = findViewById(R.id.ota_text);
        ImageView imageView = findViewById(R.id.back_imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiSetControllerActivity.this.finish();
            }
        });

        ImageView saveIV = findViewById(R.id.save_imageView);
        saveIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The device-changing handlers start with this connected() check and show a toast
                // instead of sending while offline.
                if (!deviceSocket.connected()) {
                    ToastUtil.showShortToast(WifiSetControllerActivity.this, getString(R.string.未连接));
                    return;
                }
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // The summary reads modes.get(modePosition) and rgbModes.get(rgbPosition), so both
                // indexes must be in range when the save icon is tapped. Only the positive button
                // goes on to loadDriveIC.
                new AlertDialog.Builder(mContext)
                        .setMessage(mContext.getString(R.string.设置IC芯片) + ":" + modes.get(modePosition) + "," + mContext.getString(R.string.像素点数) + ":" + pixel + "," + mContext.getString(R.string.颜色顺序) + ":" + rgbModes.get(rgbPosition))
                        .setPositiveButton(mContext.getString(R.string.确定), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadDriveIC();
                            }
                        }).setNegativeButton(mContext.getString(R.string.取消), null).show();
            }
        });

        LinearLayout nameLinearLayout = findViewById(R.id.name_container_lin);
        nameTextView = findViewById(R.id.name_textview);
        // dev_name is still unset at this point; onResume sets the text again once the device name
        // is loaded.
        nameTextView.setText(dev_name);

        nameLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!deviceSocket.connected()) {
                    ToastUtil.showShortToast(WifiSetControllerActivity.this, getString(R.string.未连接));
                    return;
                } else {
                    showNameEdit();
                }
            }
        });


        LinearLayout modeLayout = findViewById(R.id.mode_container_lin);
        modeTextView = findViewById(R.id.mode_textview);
        // The order of these eight entries fixes the index sent for each IC and the asset file
        // name built from it.
        modes = new ArrayList<String>();
        modes.add("P943");
        modes.add("SM16703P");
        modes.add("SM16716");
        modes.add("TM1803");
        modes.add("WS2811");
        modes.add("UCS2904");
        modes.add("P9412");
        modes.add("UCS2903");
        modeAdapter = new WifiICModeAdapter(this, modes);
        // Highlights the default position. onResume and the click below move the highlight again
        // once the device's mode is known.
        modeAdapter.setPosition(modePosition);
        mModePopupWindow = new WifiICModePopupWindow(this, modeAdapter, mOnModeItemClickListener);
        modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!deviceSocket.connected()) {
                    ToastUtil.showShortToast(WifiSetControllerActivity.this, getString(R.string.未连接));
                    return;
                }
                // Re-syncs the highlight on every open, because onResume or an earlier selection
                // may have changed modePosition since the adapter was last set.
                modeAdapter.setPosition(modePosition);
                modeTextView.setText(modes.get(modePosition));
                // Matches the popup width to the row so the list lines up under it.
                mModePopupWindow.setWidth(modeLayout.getWidth());
                mModePopupWindow.showAsDropDown(modeLayout);
            }
        });

        LinearLayout pixelLayout = findViewById(R.id.pixels_container_lin);
        pixelTextView = findViewById(R.id.pixels_textview);
        pixelTextView.setText(String.valueOf(pixel));
        pixelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!deviceSocket.connected()) {
                    ToastUtil.showShortToast(WifiSetControllerActivity.this, getString(R.string.未连接));
                    return;
                }

                // A fresh EditText for each dialog, stored in pix so EditChangedListener can
                // rewrite it while the user types.
                pix = new EditText(mContext);
                pix.setInputType(InputType.TYPE_CLASS_NUMBER);
                pix.setText(String.valueOf(pixel));
                pix.addTextChangedListener(new EditChangedListener());

                // setCancelable(false) means the dialog can only close through its two buttons, so
                // pixel changes only when confirmed.
                new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.设置像素点数)).setView(pix)
                        .setPositiveButton(mContext.getString(R.string.确定), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Empty input leaves pixel unchanged. With the number input type,
                                // non-empty text is digits, and the listener keeps it at or below
                                // 1000.
                                if (pix.getText().toString().equals("")) {
                                    return;
                                }
                                pixelTextView.setText(pix.getText().toString());
                                pixel = Integer.valueOf(pix.getText().toString());
                            }
                        }).setNegativeButton(mContext.getString(R.string.取消), null).setCancelable(false).show();
            }
        });

        LinearLayout colorLayout = findViewById(R.id.color_container_lin);
        colorTextView = findViewById(R.id.color_textview);
        rgbModes = new ArrayList<String>();
        // Six labels; a position chosen here is sent unchanged as byte 3 of the save frame.
        rgbModes.add(mContext.getString(R.string.红绿蓝));
        rgbModes.add(mContext.getString(R.string.红蓝绿));
        rgbModes.add(mContext.getString(R.string.绿红蓝));
        rgbModes.add(mContext.getString(R.string.绿蓝红));
        rgbModes.add(mContext.getString(R.string.蓝红绿));
        rgbModes.add(mContext.getString(R.string.蓝绿红));

        final WifiICModeAdapter rgbAdapter = new WifiICModeAdapter(this, rgbModes);
        // rgbPosition starts at 0, so the label is set here; onResume sets it again from the
        // device.
        if (rgbPosition != -1) {
            rgbAdapter.setPosition(rgbPosition);
            colorTextView.setText(rgbModes.get(rgbPosition));
        }
        mRgbPopupWindow = new WifiICModePopupWindow(this, rgbAdapter, mOnRgbItemClickListener);
        colorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!deviceSocket.connected()) {
                    ToastUtil.showShortToast(WifiSetControllerActivity.this, getString(R.string.未连接));
                    return;
                }
                // Re-applies the current index so the popup highlights the value onResume or the
                // last pick left.
                rgbAdapter.setPosition(rgbPosition);
                mRgbPopupWindow.setWidth(colorLayout.getWidth());
                mRgbPopupWindow.showAsDropDown(colorLayout);
            }
        });

        // Import mode file.
        Button importButton = findViewById(R.id.import_file_button);
        // Importing has no connection check because it only reads local files and writes the local
        // databases.
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImportType();
            }
        });

        // Update firmware.
        Button fr = findViewById(R.id.update_firmware_button);
        fr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!deviceSocket.connected()) {
                    ToastUtil.showShortToast(WifiSetControllerActivity.this, getString(R.string.未连接));
                    return;
                }
                // The firmware list is built only after the connection check, since picking an
                // entry leads straight to a send.
                chooseFirmware();
            }
        });

    }

    /**
     * Asks for confirmation, then sends a frame whose first byte is 0x99. It shows a loading
     * dialog that mHandler closes after 2000 ms.
     */
    public void wifiReset(View view) {
        AlertDialog alertDialog2 = new AlertDialog.Builder(mContext)
                .setMessage("Controllers wifi will be disconnected from the router and reset to the factory settings.")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The buffer comes from ledcom_tempbyte(100); only byte 0 is set before
                        // sending.
                        byte[] bytes = mApplication.ledcom_tempbyte(100);
                        bytes[0] = (byte) 0x99;
                        mApplication.sendDefaultData(bytes, deviceSocket);

                        // Built once and then reused. It cannot be cancelled by back or outside
                        // touch, so the delayed message is what closes it.
                        if (mProgressDialog == null) {
                            mProgressDialog = new ProgressDialog(mContext, R.style.CustomDialog);
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.setCanceledOnTouchOutside(false);
                        }
                        mProgressDialog.show();
                        // The custom layout is installed after show() so it replaces the default
                        // progress content; w and h come from dimension resources.
                        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.common_loading_dialoging_rel, null);
                        int w = getResources().getDimensionPixelOffset(R.dimen.x148);
                        int h = getResources().getDimensionPixelOffset(R.dimen.x132);
                        mProgressDialog.setContentView(relativeLayout, new RelativeLayout.LayoutParams(w, h));
                        progressTextView = relativeLayout.findViewById(R.id.progress_textView);
                        TextView tipTextView = relativeLayout.findViewById(R.id.tip_textView);
                        tipTextView.setText("Reset");
                        // what = 10 is the case mHandler handles by dismissing mProgressDialog;
                        // the 2000 ms delay is how long the dialog stays up.
                        Message message = new Message();
                        message.what = 10;
                        mHandler.sendMessageDelayed(message, 2000);
                    }
                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create();
        alertDialog2.show();
    }

    /**
     * Created at field initialisation without an explicit Looper, so it binds to the thread
     * building the activity. Returning false lets the Handler's own handleMessage run after this
     * callback.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 10:
                    mProgressDialog.dismiss();
                    break;
            }
            return false;
        }
    });

    /**
     * The popup is dismissed before the connection check, so it closes even when offline; in that
     * case the choice is discarded and modePosition keeps its old value.
     */
    private AdapterView.OnItemClickListener mOnModeItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mModePopupWindow.dismiss();
            if (!deviceSocket.connected()) {
                ToastUtil.showShortToast(WifiSetControllerActivity.this, getString(R.string.未连接));
                return;
            }
            modePosition = position;
            modeTextView.setText(modes.get(modePosition));
        }
    };
    /**
     * Same flow as the mode listener, for the colour order: dismiss, check the connection, then
     * store the position and update the label.
     */
    private AdapterView.OnItemClickListener mOnRgbItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mRgbPopupWindow.dismiss();
            if (!deviceSocket.connected()) {
                ToastUtil.showShortToast(WifiSetControllerActivity.this, getString(R.string.未连接));
                return;
            }
            rgbPosition = position;
            colorTextView.setText(rgbModes.get(rgbPosition));
        }
    };

    /**
     * Sends a frame with first byte 0x03 followed by the raw name bytes, then updates dev_name,
     * the label and deviceSocket without waiting for a reply.
     */
    private void showNameEdit() {
        final EditText editText = new EditText(this);
        editText.setText(dev_name);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Caps the entry at 15 characters. With single-byte characters this means at most 15 name
        // bytes, placed at indices 1 to 15 of the frame.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        new AlertDialog.Builder(this).setTitle(mContext.getString(R.string.设置设备名称)).setView(editText)
                .setPositiveButton(mContext.getString(R.string.确定), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getBytes uses the platform default charset. For example, "Lamp" gives 4
                        // bytes copied to indices 1..4, and the rest of the buffer is left as
                        // ledcom_tempbyte returned it.
                        byte[] nameBytes = editText.getText().toString().getBytes();
                        byte[] bytes = mApplication.ledcom_tempbyte(100);
                        bytes[0] = 0x03;
                        for (int i = 0; i < nameBytes.length; i++) {
                            bytes[i + 1] = nameBytes[i];
                        }
                        mApplication.sendDefaultData(bytes, deviceSocket);
                        dev_name = editText.getText().toString();
                        nameTextView.setText(editText.getText().toString());
                        deviceSocket.setDevice_name(editText.getText().toString());
                    }
                }).setNegativeButton(mContext.getString(R.string.取消), null).setCancelable(true).show();
    }

    /**
     * Item 0 opens the multi-select import for pixel mode files, and item 1 opens the single-file
     * import for customize mode files.
     */
    private void showImportType() {
        String[] items = {getString(R.string.自定义文件), getString(R.string.定制文件)};
        new AlertDialog.Builder(this).setTitle(mContext.getString(R.string.导入模式文件)).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    showPixModeTab();
                } else if (which == 1) {
                    showCustomizeModeTab();
                }
            }
        }).setCancelable(true).show();
    }

    /**
     * listFiles returns null when the folder is missing or is not a directory, which leads to the
     * not-found dialog. An existing empty folder gives an empty pick list instead.
     */
    private void showCustomizeModeTab() {
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File cu_file = new File(externalStoragePublicDirectory.getAbsolutePath(), "GemstoneLights_Data/CustomizeMode");
        final File[] files = cu_file.listFiles();
        if (files != null) {
            final String[] fileNames = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                fileNames[i] = files[i].getName();
            }
            new AlertDialog.Builder(this).setTitle(mContext.getString(R.string.导入文件)).setItems(fileNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The file text loses its CR and LF characters before parsing, so tokens split
                    // across lines still separate on spaces only.
                    String text = getStrForPath(files[which]);
                    loadCustomizeMode(replaceBlank(text));
                }
            }).setCancelable(true).show();
            Log.d("cu_file", "" + fileNames);
        } else {
            new AlertDialog.Builder(this).setTitle(mContext.getString(R.string.未找到文件)).
                    setPositiveButton(mContext.getString(R.string.确定), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        }
    }

    /**
     * Parses space-separated hex tokens as consecutive 65-token records. Each record overwrites
     * one existing row from CustomizeModeDB in list order.
     */
    private void loadCustomizeMode(String text) {
        String[] strs = text.split(" ");
        int len = strs.length;
        int[] integers = new int[len];
        for (int i = 0; i < len; i++) {
            // Every token must be valid hex: Integer.valueOf throws NumberFormatException on
            // anything else, including an empty token from doubled spaces.
            integers[i] = Integer.valueOf(strs[i], 16);
        }
        CustomizeModeDB db = new CustomizeModeDB(this);
        // onUpgrade is called directly with versions 0 and 0 before getAll. The list it returns
        // must hold at least len / 65 rows, because record i updates modes.get(i).
        db.onUpgrade(db.getWritableDatabase(), 0, 0);
        List<CustomizeMode> modes = db.getAll();
        // Integer division drops a partial record: 130 tokens give 2 records, and 140 tokens still
        // give 2, with the last 10 tokens ignored.
        for (int i = 0; i < len / 65; i++) {
            CustomizeMode mode = modes.get(i);
            // Offsets 0..14 of a record are the name bytes, turned into a String with the default
            // charset; zero bytes stay in the string.
            byte[] nameData = new byte[15];
            for (int j = 0; j < 15; j++) {
                nameData[j] = (byte) (integers[i * 65 + j] & 0xff);
            }
            mode.setName(new String(nameData));
            // Offsets 15 to 20 fill the six scalar fields; offsets 21 to 23 are not read.
            mode.setRed(integers[i * 65 + 15]);
            mode.setGreen(integers[i * 65 + 16]);
            mode.setBlue(integers[i * 65 + 17]);
            mode.setWhite(integers[i * 65 + 18]);
            mode.setMode(integers[i * 65 + 19]);
            mode.setDirection(integers[i * 65 + 20]);
            String colorStr = "";
            // Offset 24 holds the entry count. Zero gives "Undefined"; otherwise each entry is
            // four tokens from offset 25, joined as "a,b,c,d&". For example, a count of 2 in
            // record 0 uses offsets 25..28 and 29..32.
            if (integers[i * 65 + 24] == 0) {
                colorStr = "Undefined";
            } else {
                for (int k = 0; k < integers[i * 65 + 24]; k++) {
                    colorStr += integers[i * 65 + 25 + k * 4] + "," + integers[i * 65 + 25 + k * 4 + 1] + "," + integers[i * 65 + 25 + k * 4 + 2] + "," + integers[i * 65 + 25 + k * 4 + 3] + "&";
                }
            }
            mode.setEffect(colorStr);
            db.update(mode);
        }
        Toast.makeText(this, "Set successed", Toast.LENGTH_SHORT).show();

    }

    /**
     * Removes only CR and LF characters, leaving spaces and tabs. A null input returns "", so
     * callers never get null from it.
     */
    public String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            Pattern p = Pattern.compile("\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * Lists the pixel-mode folder as a multi-choice dialog. The empty item listener is enough
     * because AlertDialog writes each tick back into the bf array it was given, which importPix
     * reads after confirmation.
     */
    private void showPixModeTab() {
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File pix_file = new File(externalStoragePublicDirectory.getAbsolutePath(), "GemstoneLights_Data/PixelsMode");
        final File[] files = pix_file.listFiles();
        if (files != null) {
            final String[] fileNames = new String[files.length];
            final boolean[] bf = new boolean[files.length];
            for (int i = 0; i < files.length; i++) {
                fileNames[i] = files[i].getName();
                bf[i] = false;
            }
            new AlertDialog.Builder(this).setTitle(mContext.getString(R.string.导入模式文件)).
                    setMultiChoiceItems(fileNames, bf, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        }
                    }).setPositiveButton(mContext.getString(R.string.确定), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    importPix(bf, files);
                }
            }).setNegativeButton(mContext.getString(R.string.取消), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        } else {
            new AlertDialog.Builder(this).setTitle(mContext.getString(R.string.未找到文件)).
                    setPositiveButton(mContext.getString(R.string.确定), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        }
    }

    /**
     * Inserts one new ColorListMode per ticked file. Files not ticked are skipped, and a confirm
     * with nothing ticked only shows the toast.
     */
    private void importPix(boolean[] bf, File[] files) {
        ColorListModeDB db = new ColorListModeDB(this);
        for (int i = 0; i < bf.length; i++) {
            if (bf[i]) {
                ColorListMode mode = new ColorListMode();
                // getMaxId is queried per file, so successive inserts take increasing ids; for
                // example, a max of 7 yields 8 and then 9.
                mode.setId(db.getMaxId() + 1);
                String text = getStrForPath(files[i]);
                String[] strs = replaceBlank(text).split(" ");
                int len = strs.length;
                int[] integers = new int[len];
                for (int j = 0; j < len; j++) {
                    // Only the last two characters of each token are parsed, so "0x3F" and "3F"
                    // both give 63. Every token needs at least two characters for substring to
                    // work.
                    integers[j] = Integer.valueOf(strs[j].substring(strs[j].length() - 2), 16);
                }
                // Tokens 0..12 form the name; the cast keeps the low 8 bits of each value.
                byte[] nameData = new byte[13];
                for (int j = 0; j < 13; j++) {
                    nameData[j] = (byte) integers[j];
                }
                mode.setName(new String(nameData));
                // Tokens 13 and 14 are a big-endian entry count: 0x01 and 0x02 give 258 entries.
                int arrlength = integers[13] << 8 | integers[14];
                String color = "";
                // Entry k starts at (k + 3) * 5, so the first entry occupies tokens 15..19 and the
                // third 25..29. The file must hold 15 + 5 * arrlength tokens.
                for (int k = 0; k < arrlength; k++) {
                    color += integers[(k + 3) * 5] + "," + integers[(k + 3) * 5 + 1] + "," + integers[(k + 3) * 5 + 2] + "," + integers[(k + 3) * 5 + 3] + "," + integers[(k + 3) * 5 + 4] + "&";
                }
                mode.setColors(color);
                db.insert(mode);
            }
        }
        Toast.makeText(this, "Set successed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Splits pixel into up to three digits for the picker: 245 gives one = 2, two = 4, three = 5;
     * 37 gives 0, 3, 7; and 7 gives 0, 0, 7. Values of four or more digits leave all three at 0.
     */
    private void showSelectPixelPopupWindow(LinearLayout linearLayout) {
        int one = 0;
        int two = 0;
        int three = 0;
        String p = pixel + "";
        if (p.length() == 1) {
            three = Integer.valueOf(p);
        } else if (p.length() == 2) {
            char[] chars = p.toCharArray();
            char[] chars1 = {chars[0], ',', chars[1]};
            String string = String.valueOf(chars1);
            two = Integer.valueOf(string.split(",")[0]);
            three = Integer.valueOf(string.split(",")[1]);
            Logger.w("SetControllerActivity/onClick-->" + string);
        } else if (p.length() == 3) {
            char[] chars = p.toCharArray();
            char[] chars1 = {chars[0], ',', chars[1], ',', chars[2]};
            String string = String.valueOf(chars1);
            one = Integer.valueOf(string.split(",")[0]);
            two = Integer.valueOf(string.split(",")[1]);
            three = Integer.valueOf(string.split(",")[2]);
            Logger.w("SetControllerActivity/onClick-->" + string);
        }
        WifiSelectPixelPopupWindow selectPixelPopupWindow = new WifiSelectPixelPopupWindow(this, one, two, three);
        selectPixelPopupWindow.setOnClickListener(new WifiSelectPixelPopupWindow.OnClickListener() {
            @Override
            public void onConfirmClick(int one, int ten, int hundred) {
                // The three picker values are concatenated in parameter order, so (2, 4, 5)
                // becomes 245 and (0, 4, 5) becomes 45. Anything under 10 is rejected before the
                // connection check.
                int value = Integer.valueOf(one + "" + ten + "" + hundred);
                if (value < 10) {
                    ToastUtil.showShortToast(WifiSetControllerActivity.this, "Length of at least 10");
                    return;
                }
                // This path checks the socket client's isConnected() rather than
                // deviceSocket.connected() used elsewhere.
                if (!deviceSocket.getSocketClient().isConnected()) {
                    ToastUtil.showShortToast(WifiSetControllerActivity.this, getString(R.string.未连接));
                    return;
                }
                pixel = value;
                pixelTextView.setText(String.valueOf(value));
            }
        });
        selectPixelPopupWindow.showAtLocation(linearLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Sends the drive frame [0x04, pixel high, pixel low, rgbPosition, modePosition] and stores
     * those values in deviceSocket. If the mode differs from the device's stored one, it then
     * streams the matching IC asset through updateFirmwareAndIC.
     */
    private void loadDriveIC() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The flags are taken before the setDevice_* calls below overwrite the device's values;
        // sendmode decides whether the IC asset is sent.
        boolean sendpix = false, sendrgb = false, sendmode = false;
        if (pixel != deviceSocket.getDevice_pixels()) {
            sendpix = true;
        }
        if (rgbPosition != deviceSocket.getDevice_pixels()) {
            sendrgb = true;
        }
        if (modePosition != deviceSocket.getDevice_mode()) {
            sendmode = true;
        }
        byte[] bytes = mApplication.ledcom_tempbyte(100);
        bytes[0] = 0x04;
        // Big-endian split: pixel 300 gives 0x01 and 0x2C.
        bytes[1] = Integer.valueOf((pixel >> 8) & 0xff).byteValue();
        bytes[2] = Integer.valueOf((pixel & 0xff)).byteValue();
        // Both indexes go as single bytes, so they must fit in a byte; their ranges 0..5 and 0..7
        // do.
        bytes[3] = Integer.valueOf(rgbPosition).byteValue();
        bytes[4] = Integer.valueOf(modePosition).byteValue();
        Logger.w("SetControllerActivity/loadDriveIC-->" + Arrays.bytesToHexString(bytes, ":"));
        mApplication.sendDefaultData(bytes, deviceSocket);
        // The cached device state is updated right after sending, with no acknowledgement awaited.
        deviceSocket.setDevice_pixels(pixel);
        deviceSocket.setDevice_sequence(rgbPosition);
        deviceSocket.setDevice_mode(modePosition);

        if (sendmode) {
            // The asset name is the modes entry at modePosition plus "_WIFI.dat". getFromAssets
            // returns "" if the asset is missing.
            String s = getFromAssets(modes.get(modePosition) + "_WIFI.dat");

            String[] strs = s.split(" ");
            int len = strs.length;
            byte[] integers = new byte[len];
            for (int i = 0; i < len; i++) {
                // Each hex token becomes one byte via byteValue, so "FF" is stored as -1; a
                // non-hex token throws NumberFormatException.
                integers[i] = Integer.valueOf(strs[i], 16).byteValue();
            }
            mApplication.updateFirmwareAndIC(integers, deviceSocket, this,(byte) 0x0F);
        }
    }

    /**
     * Appends every line of the named asset with no separator between lines. On IOException it
     * logs and returns whatever was read so far, possibly "".
     */
    public String getFromAssets(String fileName) {

        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(getResources().getAssets().open(fileName)));
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.w("SetControllerActivity/IOException-->" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return sb.toString();
    }

    /**
     * Starts a chooser for openable files with request code 1; without a matching app, the
     * ActivityNotFoundException becomes a toast.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("file/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, "Please select the OTA file"), 1);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install the file manager",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code with RESULT_OK takes this path, and data is read without a null check.
        if (resultCode == Activity.RESULT_OK) {
            // Get the Uri of the selected file
            Uri uri = data.getData();
            final String mPath = uri.getPath();
            // Only paths containing "8266_module.bin" are accepted; the file is read into
            // mFirmware only after the user confirms.
            if (mPath.contains("8266_module.bin")) {
                new AlertDialog.Builder(mContext).setTitle("UpDate Bluetooth")
                        .setMessage("It will take about five minutes to updade the firmware of the bluetooth," +
                                "the Bluetooth will be damaged if you disconnect before the update finished.")
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mFirmware = readFirmware(mPath);
                            }
                        }).setNegativeButton("Cancel", null).show();
            } else {
                Toast.makeText(this, "Is not Bluetooth file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sizes the buffer from available() and fills it with one read call. Returns null on
     * IOException, so mFirmware is null after a failed read.
     */
    private byte[] readFirmware(String fileName) {
        InputStream is;
        byte[] buf = null;
        try {
            is = new FileInputStream(fileName);
            int length = is.available();
            buf = new byte[length];
            is.read(buf);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            buf = null;
        }
        return buf;
    }

    /**
     * Reads the whole file as UTF-8 into a char array sized by the byte count, which is at least
     * the char count. Returns null on any of the caught exceptions.
     */
    private String getStrForPath(File filePath) {
        FileInputStream fis;
        InputStreamReader isr;
        String content = null;
        try {
            fis = new FileInputStream(filePath);
            isr = new InputStreamReader(fis, "UTF-8");
            char[] input = new char[fis.available()];
            isr.read(input);
            content = new String(input);
            isr.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Reads the bundled .bin asset in one read call sized by available(). It returns an empty
     * array rather than null when the asset cannot be read.
     */
    private byte[] getByteWithPath() {
        InputStream mAssets;
        byte[] buf = null;
        try {
            mAssets = getAssets().open("8266_module(18).bin");
            int length = mAssets.available();
            buf = new byte[length];
            mAssets.read(buf);
            mAssets.close();
            return buf;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new byte[]{};
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies the stream byte by byte until read() returns -1; it closes only its own output
     * buffer, so the caller closes is.
     */
    private byte[] InputStreamToByte(InputStream is) throws IOException {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        int ch;
        while ((ch = is.read()) != -1) {
            bytestream.write(ch);
        }
        byte imgdata[] = bytestream.toByteArray();
        bytestream.close();
        return imgdata;
    }

    /**
     * Bitwise CRC-16 with start value 0xFFFF and the reflected 0xA001 polynomial (the Modbus
     * CRC-16 parameters), over all bytes except the last two. For example, {0x01, x, x} gives
     * 0x807E. An array shorter than two bytes skips the loop and returns 0xFFFF.
     */
    public int crc16(byte[] ds) {
        int length = ds.length - 2;

        // The low bit of crc XOR data chooses entry 0 (no change) or entry 1 (apply 0xA001) after
        // the right shift.
        short[] ccitt16_table = {0x0000, (short) 0xa001};

        int crc = 0xFFFF;
        int smBus = 0;
        for (int i = 0; i < length; i++) {

            // A negative byte is sign-extended here, but only its low 8 bits are consumed over the
            // 8 shifts, so the result equals the unsigned byte's.
            smBus = ds[i];
            for (int j = 0; j < 8; j++) {
                int xor = (crc ^ smBus) & 1;
                crc = ((crc >> 1) & 0xFFFF) ^ (ccitt16_table[xor] & 0xFFFF);
                smBus >>= 1;
                smBus &= 0xFFFF;
            }
        }
        return crc;
    }

    /**
     * Watches the pixel dialog's text and works on the field pix, so it acts on the EditText
     * created for the open dialog.
     */
    class EditChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Clamp the pixel count to 1000
            if (!s.toString().equals("")) {
                if (Integer.parseInt(s.toString()) > 1000) {
                    // Setting "1000" fires onTextChanged once more; 1000 is not above 1000, so
                    // that nested call stops.
                    pix.setText("1000");
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    /**
     * Converts space-separated hex tokens to bytes (for example "FF" to -1) and hands them to
     * updateFirmwareAndIC with 0xEF as the last argument; loadDriveIC uses 0x0F for IC data.
     */
    private void updateFirmware(String text) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String[] strs = text.split(" ");
        Logger.w("SetControllerActivity/onUpdateFirmware-->" + strs.length);
        int len = strs.length;
        byte[] integers = new byte[len];
        for (int i = 0; i < len; i++) {
            integers[i] = Integer.valueOf(strs[i], 16).byteValue();
        }
        mApplication.updateFirmwareAndIC(integers, deviceSocket, this,(byte) 0xEF);
    }

    /**
     * Entry 0 is the bundled asset named by WifiGlobalVariable.firmwareName, and later entries are
     * the files found in the Documents firmware folder. The title shows the version deviceSocket
     * reports.
     */
    private void chooseFirmware() {
        final File[] files = getFirmwareTab();
        // A missing folder gives one entry; two files give 3 entries, with the files at indices 1
        // and 2.
        final int count = (files == null ? 0 : files.length) + 1;

        final String[] items = new String[count];
        items[0] = WifiGlobalVariable.firmwareName;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                items[i + 1] = files[i].getName();
            }
        }
        new AlertDialog.Builder(this).setTitle(mContext.getString(R.string.当前固件版本) + ":" + deviceSocket.getFirmware())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            showUpdateHint(getFromAssets(WifiGlobalVariable.firmwareName), WifiGlobalVariable.firmwareName);
                        } else {
                            // The dialog index is shifted back by one to reach files, since index
                            // 0 is the bundled asset.
                            String text = getStrForPath(files[which - 1]);
                            showUpdateHint(replaceBlank(text), files[which - 1].getName());
                        }
                    }
                }).setCancelable(true).show();

    }

    /**
     * Confirming sends text through updateFirmware; cancel does nothing.
     */
    private void showUpdateHint(final String text, String name) {
        new AlertDialog.Builder(this).setTitle(mContext.getString(R.string.更新固件))
                .setPositiveButton(mContext.getString(R.string.确定), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateFirmware(text);
                    }
                }).setNegativeButton(mContext.getString(R.string.取消), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * Returns null when the folder is missing or is not a directory; chooseFirmware handles that
     * case.
     */
    private File[] getFirmwareTab() {
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File pix_file = new File(externalStoragePublicDirectory.getAbsolutePath(), "GemstoneLights_Data/Firmwares");
        return pix_file.listFiles();
    }

    @Override
    public void Update(boolean connected, DeviceSocket deviceSocket) {


    }

    @Override
    public void netWorkChanged(int netWorkState) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication.add(this);
        modePosition = deviceSocket.getDevice_mode();
        pixel = deviceSocket.getDevice_pixels();
        rgbPosition = deviceSocket.getDevice_sequence();
        dev_name = deviceSocket.getDevice_name();
        nameTextView.setText(dev_name);
        modeAdapter.setPosition(modePosition);
        modeTextView.setText(modes.get(modePosition));
        pixelTextView.setText(String.valueOf(pixel));
        colorTextView.setText(rgbModes.get(rgbPosition));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mApplication.remove(this);
    }

}
