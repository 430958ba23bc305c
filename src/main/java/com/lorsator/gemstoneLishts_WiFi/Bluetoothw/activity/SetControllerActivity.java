/*
 * Screen where the user picks a driver IC mode, a pixel count and an RGB order, then pushes them
 * to a connected controller as fixed-size packets through the application object's sendData. The
 * same screen imports hex text files into local databases and streams firmware. Current choices
 * live in fields that onResume reloads from the stored ConfigModel, and loadDriveIC compares them
 * against that store so only changed settings are sent. Every multi-packet transfer runs on one
 * lazily created single-thread executor that sleeps between packets and reports back through
 * mHandler, whose message codes drive a shared progress dialog and can close the screen. Hex text
 * from assets or public Documents folders is parsed into ints, cut into 16-value chunks by
 * DigitalTrans.splitAry and wrapped with a leading packet-kind byte and a chunk index.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity;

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
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter.ICModeAdapter;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.bean.ConfigModel;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.db.ColorListModeDB;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;
import com.lorsator.gemstoneLishts_WiFi.db.CustomizeModeDB;
import com.lorsator.gemstoneLishts_WiFi.popupWindow.ICModePopupWindow;
import com.lorsator.gemstoneLishts_WiFi.popupWindow.SelectPixelPopupWindow;
import com.lorsator.gemstoneLishts_WiFi.util.DigitalTrans;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.util.ToastUtil;
import com.lorsator.gemstoneLishts_WiFi.widget.FixedEditText;
import com.lorsator.gemstoneLishts_WiFi.widget.GlobalVariable;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetControllerActivity extends BaseActivity {

    /**
     * progressTextView is repointed to the newest inflated loading layout each time a progress
     * dialog is set up, so handler progress messages always write into the dialog currently shown.
     */
    private TextView colorTextView, modeTextView, pixelTextView, interfaceTextView, progressTextView;
    //Mode
    private int modePosition = 4;
    /**
     * Index into rgbModes, so valid values are 0 to 5; onResume overwrites it from the stored
     * config, and loadDriveIC sends it only when it differs from that store.
     */
    private int rgbPosition = 0;
    /**
     * Pixel count sent as two bytes by loadDriveIC; the text dialog caps typed input at 1000 and
     * the digit popup rejects values under 10.
     */
    private int pixel = 100;
    /**
     * Read from the stored config in onCreate and changed only by the interface list listener,
     * which sends it at once instead of waiting for save.
     */
    private int outputInterface = 0;
    private ICModePopupWindow mModePopupWindow, mRgbPopupWindow, mInterfacePopupWindow;
    private List<String> modes, rgbModes, outputInterfaces;
    private EditText pix;
    /**
     * Toggled by the show/hide control in the name and password dialog; being a field, its state
     * carries over to the next time that dialog opens.
     */
    private boolean isHidden = true;
    private ICModeAdapter modeAdapter;
    /**
     * Created once on first use and reused by every transfer; each use swaps in a fresh loading
     * layout, so at most one progress dialog exists at a time.
     */
    private ProgressDialog mProgressDialog;
    private EditText otaEditText;
    /**
     * Starts as the bundled asset read in onCreate (empty array if that read fails) and is
     * replaced when the user picks a matching file; loadOTA streams whatever it holds.
     */
    private byte[] mFirmware;
    private ConfigModelDB configModelDB;
    private Context mContext;
    /**
     * Shared by name/password, IC, OTA and firmware sends, so tasks from different operations
     * queue and run one after another in submission order; onDestroy shuts it down and clears it.
     */
    private ExecutorService singleThreadExecutor;
    /**
     * Asset name offered as the first firmware choice and read through getFromAssets when picked.
     */
    private static String firmwareName = "Application2018-06-28.dat";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_controller);
        configModelDB = new ConfigModelDB(SetControllerActivity.this);
        // Only the output interface is taken from this snapshot here; mode, pixel and RGB are
        // loaded in onResume, which runs after onCreate.
        ConfigModel configModel = configModelDB.getConfigModel();
        mContext = this;
        otaEditText = findViewById(R.id.ota_text);
        // Loaded eagerly so the OTA button works without picking a file first.
        mFirmware = getByteWithPath();
        outputInterface = configModel.getOutputInterface();
        Logger.w("SetControllerActivity/onCreate-->" + configModel.toString());

        ImageView backImageView = findViewById(R.id.back_imageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.w("SetControllerActivity/onClick-->" + modePosition);
                Logger.w("SetControllerActivity/onClick-->" + pixel);
                Logger.w("SetControllerActivity/onClick-->" + rgbPosition);
                Logger.w("SetControllerActivity/onClick-->" + outputInterface);
                finish();
            }
        });
        //保存
        ImageView saveIV = findViewById(R.id.save_imageView);
        saveIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the display awake through the send; handler codes 0, 5 and 11 clear the
                // flag again when the work ends.
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // modes.get(modePosition) and rgbModes.get(rgbPosition) need both indices in
                // range, which holds while the stored config stays within 0 to 7 and 0 to 5.
                new AlertDialog.Builder(mContext)
                        .setTitle("set ic mode:" + modes.get(modePosition) + " , pixels:" + pixel
                                + ",  RGB sequence:" + rgbModes.get(rgbPosition))
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //提交到芯片

                                loadDriveIC();
                            }
                        }).setNegativeButton("Cancel", null).show();
            }
        });

        //ic
        final LinearLayout modeLayout = findViewById(R.id.mode_container_lin);
        modeTextView = findViewById(R.id.mode_textview);
        // Eight entries, so adapter and popup positions run 0 to 7; the position picked is also
        // the value sent as the mode and the asset name used by loadDriveIC.
        modes = new ArrayList<>();
        modes.add("");
        modes.add("");
        modes.add("");
        modes.add("");
        modes.add("");
        modes.add("");
        modes.add("");
        modes.add("");

        modeAdapter = new ICModeAdapter(this, modes);
        // Highlights the default position 4 until onResume sets the stored one.
        modeAdapter.setPosition(modePosition);
        // Clicks in this popup go to mOnModeItemClickListener, which updates modePosition only
        // while connected.
        mModePopupWindow = new ICModePopupWindow(SetControllerActivity.this, modeAdapter, mOnModeItemClickListener);
        modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeTextView.setText(modes.get(modePosition));
                // Matches the popup width to the row it drops down from.
                mModePopupWindow.setWidth(modeLayout.getWidth());
                mModePopupWindow.showAsDropDown(modeLayout);
            }
        });

        //Pixels
        final LinearLayout pixelLayout = findViewById(R.id.pixels_container_lin);
        pixelTextView = findViewById(R.id.pixels_textview);
        pixelTextView.setText(String.valueOf(pixel));
        pixelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing the count is refused without a connection, the same rule the list
                // listeners apply.
                if (!mApplication.bleConnected) {
                    ToastUtil.showShortToast(SetControllerActivity.this, getString(R.string.bluetooth_not_connected));
                    return;
                }
                // A fresh EditText per dialog, stored in the field pix because EditChangedListener
                // rewrites pix directly when the value exceeds 1000.
                pix = new EditText(mContext);
                pix.setInputType(InputType.TYPE_CLASS_NUMBER);
                pix.setText(String.valueOf(pixel));
                pix.addTextChangedListener(new EditChangedListener());
                new AlertDialog.Builder(mContext)
                        .setTitle("Set pixels count")
                        .setView(pix)
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (pix.getText().length() == 0) {
                                    return; // an empty count keeps the old one
                                }
                                pixelTextView.setText(pix.getText().toString());
                                // The watcher caps the text at 1000, so parsing cannot exceed that
                                // value; zero and small counts are still accepted here.
                                pixel = Integer.valueOf(pix.getText().toString());
                            }
                        }).setNegativeButton("Cancel", null).setCancelable(false).show();
            }
        });


        //RGB sequence
        final LinearLayout colorLayout = findViewById(R.id.color_container_lin);
        colorTextView = findViewById(R.id.color_textview);
        // Six entries, so rgbPosition must stay within 0 to 5 for the lookups in onResume and the
        // save dialog.
        rgbModes = new ArrayList<>();
        rgbModes.add("RGB");
        rgbModes.add("");
        rgbModes.add("");
        rgbModes.add("");
        rgbModes.add("");
        rgbModes.add("");
        final ICModeAdapter rgbAdapter = new ICModeAdapter(this, rgbModes);
        if (rgbPosition != -1) {
            rgbAdapter.setPosition(rgbPosition);
            colorTextView.setText(rgbModes.get(rgbPosition));
        }
        mRgbPopupWindow = new ICModePopupWindow(SetControllerActivity.this, rgbAdapter, mOnRgbItemClickListener);
        colorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onResume does not update this adapter, so the highlight is re-synced from
                // rgbPosition each time the popup opens.
                rgbAdapter.setPosition(rgbPosition);
                mRgbPopupWindow.setWidth(colorLayout.getWidth());
                mRgbPopupWindow.showAsDropDown(colorLayout);
            }
        });
        Button mwifiBtn = findViewById(R.id.wifi_Reset_button);  //wifi  reset
        // The Wi-Fi reset button appears only for device type 1, the same type for which the
        // firmware update button is hidden below.
        if (mApplication.deviceType == 1) {
            mwifiBtn.setVisibility(View.VISIBLE);
        } else {
            mwifiBtn.setVisibility(View.GONE);
        }

        //import
        Button importButton = findViewById(R.id.import_file_button);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImportType();
            }
        });

        //update firmware
        Button fr = findViewById(R.id.update_firmware_button);
        if (mApplication.deviceType== 1) {
            fr.setVisibility(View.GONE);
        }
        fr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFirmware();

            }
        });
    }

    /**
     * wifi 重置
     *
     * @param view
     */
    public void wifiReset(View view) {
        AlertDialog alertDialog2 = new AlertDialog.Builder(mContext)
                .setMessage("Controllers wifi will be disconnected from the router and reset to the factory settings.")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // An 18-byte buffer from the application helper whose first byte is set to
                        // 0x99 before sending.
                        byte[] paramHelp = mApplication.ledcom_tempbyte(18);
                        paramHelp[0] = (byte) 0x99;
                        mApplication.sendData(paramHelp);
                        // Created lazily and kept non-cancelable so the user cannot dismiss it
                        // while the command is in flight.
                        if (mProgressDialog == null) {
                            mProgressDialog = new ProgressDialog(mContext, R.style.CustomDialog);
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.setCanceledOnTouchOutside(false);
                        }
                        // The layout is set after show() so it replaces the dialog's default
                        // content instead of being replaced by it.
                        mProgressDialog.show();
                        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.common_loading_dialoging_rel, null);
                        int w = getResources().getDimensionPixelOffset(R.dimen.x148);
                        int h = getResources().getDimensionPixelOffset(R.dimen.x132);
                        mProgressDialog.setContentView(relativeLayout, new RelativeLayout.LayoutParams(w, h));
                        progressTextView = relativeLayout.findViewById(R.id.progress_textView);
                        final TextView tipTextView = relativeLayout.findViewById(R.id.tip_textView);
                        tipTextView.setText("Reset");
                        Message message = new Message();
                        message.what = 10;
                        // Message 10 dismisses the dialog two seconds later; nothing waits for a
                        // reply from the controller.
                        mHandler.sendMessageDelayed(message, 2000);//发送指定消息
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .create();
        alertDialog2.show();
    }

    /**
     * Offers two import paths: index 0 imports pixel color lists, index 1 imports customize-mode
     * records.
     */
    private void showImportType() {
        final String[] items = {"", "Customize file"};
        new AlertDialog.Builder(this).setTitle("Select import type").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) showPixModeTab();
                else if (which == 1) {
                    showCustomizeModeTab();
                }
            }
        }).setCancelable(true).show();
    }

    private void showCustomizeModeTab() {
        //获得公有文档下的文件
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // Files are read from a fixed subfolder of the public Documents directory on external
        // storage.
        File cu_file = new File(externalStoragePublicDirectory.getAbsolutePath(), "GemstoneLights_Data/CustomizeMode");
        final File[] files = cu_file.listFiles();
        // listFiles returns null when the folder is missing or unreadable; the method then returns
        // without any message.
        if (files == null) {
            return;
        }
        final String[] fileNames = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            fileNames[i] = files[i].getName();

        }
        new AlertDialog.Builder(this).setTitle("Select import file").setItems(fileNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the chosen file, strips CR and LF, then parses; a failed read yields null,
                // which replaceBlank turns into an empty string that loadCustomizeMode rejects.
                loadCustomizeMode(replaceBlank(getStrForPath(files[which])));
            }
        }).setCancelable(true).show();
        Log.d("cu_file", "" + fileNames);
    }

    /**
     * Parses space-separated hex tokens into records of 65 values each and writes them over the
     * existing customize-mode rows in order, one record per row.
     */
    private void loadCustomizeMode(String string) {
        if (string.isEmpty()) { // nothing was read from the file
            Toast.makeText(this, "Read file failed", Toast.LENGTH_SHORT).show();
            return;
        }
        // Tokens must be separated by single spaces; each one is parsed as hex, so a token that is
        // not hex throws NumberFormatException.
        String[] strs = string.split(" ");
        int len = strs.length;
        int[] integers = new int[len];
        for (int i = 0; i < len; i++) {
            integers[i] = Integer.valueOf(strs[i], 16);
        }
        CustomizeModeDB db = new CustomizeModeDB(this);
        // The helper's onUpgrade runs on a writable database before the rows are read back, and
        // getAll must then return at least len / 65 rows for the loop below.
        db.onUpgrade(db.getWritableDatabase(), 0, 0);
        List<CustomizeMode> modes = db.getAll();
        // Integer division drops a trailing partial record, e.g. 140 values give 2 records and the
        // last 10 values are ignored.
        for (int i = 0; i < len / 65; i++) {
            CustomizeMode mode = modes.get(i);
            byte[] b = new byte[15];
            // Values 0 to 14 of a record form the name bytes; 15 to 20 are red, green, blue,
            // white, mode and direction.
            for (int j = 0; j < 15; j++) {
                b[j] = (byte) integers[i * 65 + j];
            }
            mode.setName(new String(b));
            mode.setRed(integers[i * 65 + 15]);
            mode.setGreen(integers[i * 65 + 16]);
            mode.setBlue(integers[i * 65 + 17]);
            mode.setWhite(integers[i * 65 + 18]);
            mode.setMode(integers[i * 65 + 19]);
            mode.setDirection(integers[i * 65 + 20]);
            String string1 = "";
            // Value 24 holds the effect count N, and N groups of four values follow from offset
            // 25.
            if (integers[i * 65 + 24] == 0) {
                string1 = "Undefined";
            } else {
                // With N = 2 and values 1 2 3 4 5 6 7 8 at offsets 25 to 32, the effect string
                // becomes "1,2,3,4&5,6,7,8&" in decimal.
                for (int k = 0; k < integers[i * 65 + 24]; k++) {
                    string1 += integers[i * 65 + 25 + k * 4] + "," + integers[i * 65 + 25 + k * 4 + 1] + ","
                            + integers[i * 65 + 25 + k * 4 + 2] + "," + integers[i * 65 + 25 + k * 4 + 3] + "&";
                }
            }
            mode.setEffect(string1);
            db.update(mode);
        }
        Toast.makeText(this, "Set successed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes only carriage returns and line feeds, e.g. "01 02\r\n" becomes "01 02"; spaces stay
     * as token separators, and null gives an empty string.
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

    private void showPixModeTab() {
        //获得公有文档下的文件
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File pix_file = new File(externalStoragePublicDirectory.getAbsolutePath(), "GemstoneLights_Data/PixelsMode");
        final File[] files = pix_file.listFiles();
        if (files == null) {
            return;
        }
        final String[] fileNames = new String[files.length];
        // The dialog writes each check state into bf as the user ticks items, so the empty
        // listener is enough and Confirm reads the final choices from bf.
        final boolean[] bf = new boolean[files.length];
        for (int i = 0; i < files.length; i++) {
            fileNames[i] = files[i].getName();
            bf[i] = false;
        }
        new AlertDialog.Builder(this).setTitle("Select improt files").setMultiChoiceItems(fileNames, bf, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            }
        }).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                importPix(bf, files);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * Each checked file becomes one new ColorListMode row; files are handled in list order.
     */
    private void importPix(boolean[] bf, File[] files) {
        ColorListModeDB db = new ColorListModeDB(this);
        for (int i = 0; i < bf.length; i++) {
            if (!bf[i]) continue;
            ColorListMode mode = new ColorListMode();
            // The next id is read again for each file, so every insert asks the database for its
            // current maximum.
            mode.setId(db.getMaxId() + 1);
            String[] strs = replaceBlank(getStrForPath(files[i])).split(" ");
            // A failed read arrives as the single token "" after replaceBlank and split; the
            // method returns at once, so files inserted before it stay and no success toast is
            // shown.
            if (strs[0].isEmpty()) { // nothing was read from the file
                Toast.makeText(this, "Read file failed", Toast.LENGTH_SHORT).show();
                return;
            }
            int len = strs.length;
            int[] integers = new int[len];
            for (int j = 0; j < len; j++) {
                integers[j] = Integer.valueOf(strs[j], 16);
            }
            // The first 13 values are the name bytes.
            byte[] b = new byte[13];
            for (int j = 0; j < 13; j++) {
                b[j] = (byte) integers[j];
            }
            mode.setName(new String(b));
            // Values 13 and 14 form a big-endian color count, e.g. 0x00 and 0x03 give 3.
            int arrlength = integers[13] << 8 | integers[14];
            String string = "";
            // Colors are groups of five values starting at offset 15: j = 0 reads 15 to 19 and j =
            // 1 reads 20 to 24, each joined with commas and ended by "&".
            for (int j = 0; j < arrlength; j++) {
                string += integers[(j + 3) * 5] + "," + integers[(j + 3) * 5 + 1] + "," + integers[(j + 3) * 5 + 2]
                        + "," + integers[(j + 3) * 5 + 3] + "," + integers[(j + 3) * 5 + 4] + "&";
            }
            mode.setColors(string);
            db.insert(mode);

        }
        Toast.makeText(this, "Set successed", Toast.LENGTH_SHORT).show();
    }


    /**
     * Splits pixel into hundreds, tens and ones digits for the popup, then rebuilds the number
     * from the digits the popup returns.
     */
    private void showSelectPixelPopupWindow(LinearLayout linearLayout) {
        int hundred, ten, one;
        String p = String.valueOf(pixel);
        // For example 7 gives 0,0,7; 42 gives 0,4,2; 256 gives 2,5,6.
        if (p.length() == 1) {
            hundred = 0;
            ten = 0;
            one = Integer.valueOf(p);
        } else if (p.length() == 2) {
            char[] chars = p.toCharArray();
            char[] chars2 = new char[]{chars[0], ',', chars[1]};
            String string = String.valueOf(chars2);
            hundred = 0;
            ten = Integer.valueOf(string.split(",")[0]);
            one = Integer.valueOf(string.split(",")[1]);
            Logger.w("SetControllerActivity/onClick-->" + string);
        } else if (p.length() == 3) {
            char[] chars = p.toCharArray();
            char[] chars2 = new char[]{chars[0], ',', chars[1], ',', chars[2]};
            String string = String.valueOf(chars2);
            hundred = Integer.valueOf(string.split(",")[0]);
            ten = Integer.valueOf(string.split(",")[1]);
            one = Integer.valueOf(string.split(",")[2]);
            Logger.w("SetControllerActivity/onClick-->" + string);
        } else {
            hundred = 0;
            ten = 0;
            one = 0;
        }
        SelectPixelPopupWindow selectPixelPopupWindow = new SelectPixelPopupWindow(this, hundred, ten, one);
        selectPixelPopupWindow.setOnClickListener(new SelectPixelPopupWindow.OnClickListener() {
            @Override
            public void onConfirmClick(int hundred, int ten, int one) {
                // Digits are concatenated as text and parsed, so 0,4,2 becomes "042" and then 42.
                int value = Integer.valueOf(hundred + "" + ten + "" + one);
                // Values under 10 are refused, e.g. 0,0,7 gives 7 and only shows the toast.
                if (value < 10) {
                    ToastUtil.showShortToast(SetControllerActivity.this, "Length of at least 10");
                    return;
                }
                if (!mApplication.bleConnected) {
                    ToastUtil.showShortToast(SetControllerActivity.this, getString(R.string.bluetooth_not_connected));
                    return;
                }
                pixel = value;
                pixelTextView.setText(String.valueOf(value));
            }
        });
        selectPixelPopupWindow.showAtLocation(linearLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Bound to the looper of the thread that creates the activity, the main thread, so worker
     * tasks post messages here to touch views and dialogs.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // Code 0 ends a transfer: the screen-on flag is cleared, 100% is shown and the
                // dialog closes.
                case 0:
                    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    progressTextView.setText("100%");
                    mProgressDialog.dismiss();
                    break;
                // Code 1 follows setOutputInterface 250 ms later and sends the helper's one-byte
                // buffer.
                case 1:
                    mApplication.sendData(mApplication.ledcom_tempbyte(1));
                    break;
                // Code 2 carries the progress percentage as a Float in obj; it is truncated for
                // display, e.g. 33.3 shows as 33%.
                case 2:
                    float progress = (float) message.obj;
                    progressTextView.setText((int) progress + "%");
                    break;
                // Code 3 comes 250 ms after the last name/password packet and opens the reconnect
                // notice.
                case 3:
                    onReconnectBluetoothDialog();
                    break;
                // Code 4 closes the notice, reports RESULT_OK to the caller and closes the screen.
                case 4:
                    mProgressDialog.dismiss();
                    setResult(RESULT_OK);
                    finish();
                    break;
                // Code 5 ends the IC upload like code 0 and then closes the screen.
                case 5:
                    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    progressTextView.setText("100%");
                    mProgressDialog.dismiss();
                    finish();
                    break;
                // Code 10 only dismisses the dialog; it ends the Wi-Fi reset wait and an OTA
                // stream cut short by disconnection.
                case 10:
                    mProgressDialog.dismiss();
                    break;
                // Code 11 clears the screen-on flag when a save sent no IC data and shows no
                // dialog.
                case 11:
                    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
            }
            // Returning false lets the Handler fall through to its own handleMessage after the
            // callback.
            return false;
        }
    });

    /**
     * Reuses the shared progress dialog with the percentage hidden, then closes the screen through
     * code 4 after three seconds.
     */
    private void onReconnectBluetoothDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.CustomDialog);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.show();
        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.common_loading_dialoging_rel, null);
        int w = getResources().getDimensionPixelOffset(R.dimen.x148);
        int h = getResources().getDimensionPixelOffset(R.dimen.x132);
        mProgressDialog.setContentView(relativeLayout, new RelativeLayout.LayoutParams(w, h));
        progressTextView = relativeLayout.findViewById(R.id.progress_textView);
        final TextView tipTextView = relativeLayout.findViewById(R.id.tip_textView);
        progressTextView.setVisibility(View.GONE);
        tipTextView.setText("reset bluetooth");
        mHandler.sendEmptyMessageDelayed(4, 3000);
    }

    //Listener
    private AdapterView.OnItemClickListener mOnModeItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The popup closes even when the choice is refused, so the user sees the toast without
            // a list in the way.
            mModePopupWindow.dismiss();
            if (!mApplication.bleConnected) {
                ToastUtil.showShortToast(SetControllerActivity.this, getString(R.string.bluetooth_not_connected));
            } else {
                // Only the local selection changes here; nothing is sent until save runs
                // loadDriveIC.
                modePosition = position;
                modeTextView.setText(modes.get(modePosition));
            }
        }
    };

    private AdapterView.OnItemClickListener mOnRgbItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Same pattern as the mode list: dismiss, then accept the choice only while connected.
            mRgbPopupWindow.dismiss();
            if (!mApplication.bleConnected) {
                ToastUtil.showShortToast(SetControllerActivity.this, getString(R.string.bluetooth_not_connected));
            } else {
                rgbPosition = position;
                colorTextView.setText(rgbModes.get(rgbPosition));
            }
        }
    };

    /**
     * Unlike mode and RGB, an interface choice is sent to the controller immediately through
     * setOutputInterface.
     */
    private AdapterView.OnItemClickListener mOnInterfaceItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mInterfacePopupWindow.dismiss();
            if (!mApplication.bleConnected) {
                ToastUtil.showShortToast(SetControllerActivity.this, getString(R.string.bluetooth_not_connected));
            } else {
                outputInterface = position;
                interfaceTextView.setText(outputInterfaces.get(outputInterface));
                setOutputInterface(position);
            }
        }
    };

    /**
     * Caps the pixel entry at 1000 as the user types; rewriting pix fires this watcher again, but
     * "1000" is not above the cap, so the recursion stops after one pass.
     */
    class EditChangedListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing "1500" replaces the text with "1000"; an empty field is skipped so
            // Integer.parseInt never sees "".
            if (!s.toString().equals("") && Integer.parseInt(s.toString()) > 1000) {
                pix.setText("1000");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private void queryCurrentDriverICModel() {
    }

    //Set driver IC model
    private void setDriveICModel(String msg) {
        byte[] msgBytes = msg.getBytes();
        // Builds a 10-byte frame with 0x01 first and the message bytes after it, so the message
        // may hold at most 9 bytes; the frame is only written to the log.
        byte[] result = new byte[0x0a];
        result[0] = (byte) 0x01;
        for (int i = 0; i < msgBytes.length; i++) {
            result[i + 1] = msgBytes[i];
        }
        for (byte s : result) {
            Logger.w("SetControllerActivity/onCreate-->" + s);
        }
    }


    /**
     * Sends only the settings that differ from the stored config, in the fixed order RGB, pixels,
     * mode, and saves each to the database right after its packet goes out.
     */
    private void loadDriveIC() {

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Shared with the other transfers, so this work queues behind any packets still being
        // sent.
        if (singleThreadExecutor == null) {
            singleThreadExecutor = Executors.newSingleThreadExecutor();
        }
        final ConfigModelDB configModelDB = new ConfigModelDB(mContext);
        final ConfigModel configModel = configModelDB.getConfigModel();
        boolean sendpix = false;
        boolean sendRGb = false;
        boolean sendmode = false;
        // A fresh read per comparison; each flag is true only when the UI value differs from what
        // was last saved.
        if (pixel != configModelDB.getConfigModel().getPixel()) {
            sendpix = true;
        }
        if (rgbPosition != configModelDB.getConfigModel().getRgb()) {
            sendRGb = true;
        }
        if (modePosition != configModelDB.getConfigModel().getModel()) {
            sendmode = true;
        }

        final boolean finalSendRGb = sendRGb;
        final boolean finalSendpix = sendpix;
        final boolean finalSendmode = sendmode;
        // Stays empty with length zero when the mode is unchanged, so the worker's chunk loop does
        // nothing.
        Object[] cmdAry1 = new Object[0];
        int finallen = 0;
        // Only the mode upload shows progress, because it is the only step that sends many
        // packets.
        if (sendmode) {//发效果的时候进度条
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this, R.style.CustomDialog);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }
            mProgressDialog.show();
            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.common_loading_dialoging_rel, null);
            int w = getResources().getDimensionPixelOffset(R.dimen.x148);
            int h = getResources().getDimensionPixelOffset(R.dimen.x132);
            mProgressDialog.setContentView(relativeLayout, new RelativeLayout.LayoutParams(w, h));
            progressTextView = relativeLayout.findViewById(R.id.progress_textView);
            final TextView tipTextView = relativeLayout.findViewById(R.id.tip_textView);
            progressTextView.setText("0%");
            tipTextView.setText("Loading IC driver");

            //发IC型号数据
            String str;
            if (mApplication.deviceType==1) {
                // The asset whose file name is the selected modes entry is read as one line of hex
                // text.
                str = getFromAssets(modes.get(modePosition) + "");
            } else {
                str = getFromAssets(modes.get(modePosition)+ "");
            }

            // Hex tokens separated by single spaces become ints, then 16-value chunks.
            String[] strs = str.split(" ");

            int len = strs.length;
            int[] integers = new int[len];
            for (int i = 0; i < len; i++) {
                integers[i] = Integer.valueOf(strs[i], 16);
            }
            Object[] cmdAry2 = DigitalTrans.splitAry(integers, 16);
            int len1 = cmdAry2.length;
            cmdAry1 = new Object[len1];
            for (int i = 0; i < len1; i++) {
                // Each chunk becomes an 18-byte packet: byte 0 depends on the device type, byte 1
                // is the chunk index and the chunk values fill from byte 2.
                byte[] paramHelp = mApplication.ledcom_tempbyte(18);
                if (mApplication.deviceType==1) {
                    paramHelp[0] = (byte) 0x6b;
                } else {
                    paramHelp[0] = (byte) 0x02;
                }
                // byteValue keeps only the low 8 bits, so chunk 256 would carry index 0 again.
                paramHelp[1] = Integer.valueOf(i).byteValue();
                int[] subAry = (int[]) cmdAry2[i];
                byte[] bytes = new byte[subAry.length];
                for (int j = 0; j < subAry.length; j++) {
                    bytes[j] = Integer.valueOf(subAry[j]).byteValue();
                }
                for (int k = 0; k < bytes.length; k++) {
                    paramHelp[k + 2] = bytes[k];
                }
                cmdAry1[i] = paramHelp;
            }
            finallen = len1;
        }
        final int finalLen1 = finallen;
        final Object[] finalCmdAry = cmdAry1;
        // Percent per chunk, e.g. 3 chunks give 33.33; it is only used when chunks exist.
        final float progress = 100 / (float) finalLen1;
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread so the 250 ms pauses between packets do not freeze
                    // the UI.
                    if (finalSendRGb) {
                        byte[] paramHelp = mApplication.ledcom_tempbyte(18);
                        paramHelp[0] = (byte) 0x03;
                        paramHelp[1] = Integer.valueOf(rgbPosition).byteValue();
                        mApplication.sendData(paramHelp);
                        // A 250 ms gap follows every packet before the next one is sent.
                        Thread.sleep(250);
                        configModel.setRgb(rgbPosition);
                        configModelDB.update(configModel);
                    }
                    if (finalSendpix) {
                        byte[] paramHelp = mApplication.ledcom_tempbyte(18);
                        paramHelp[0] = (byte) 0x04;
                        // The count goes out big-endian: 300 gives 0x01 then 0x2C.
                        paramHelp[1] = Integer.valueOf(pixel >> 8 & 0xff).byteValue();
                        paramHelp[2] = Integer.valueOf(pixel & 0xff).byteValue();
                        mApplication.sendData(paramHelp);
                        Thread.sleep(250);
                        configModel.setPixel(pixel);
                        configModelDB.update(configModel);
                    }
                    // A header packet carrying modePosition precedes the chunk packets.
                    if (finalSendmode) {
                        byte[] paramHelp = mApplication.ledcom_tempbyte(18);
                        paramHelp[0] = (byte) 0x35;
                        paramHelp[1] = Integer.valueOf(0).byteValue();
                        paramHelp[2] = Integer.valueOf(modePosition).byteValue();
                        mApplication.sendData(paramHelp);
                        Thread.sleep(250);
                        // With 3 chunks, progress messages show 0% and 33%, and after the last
                        // chunk code 5 closes the screen and the new mode is saved.
                        for (int i = 0; i < finalLen1; i++) {
                            mApplication.sendData((byte[]) finalCmdAry[i]);
                            Thread.sleep(250);
                            if (i == finalLen1 - 1) {
                                mHandler.sendEmptyMessageDelayed(5, 0);
                                configModel.setModel(modePosition);
                                configModelDB.update(configModel);
                            } else {
                                Message message = new Message();
                                message.what = 2;
                                // The value is boxed as a Float, which handler code 2 casts back.
                                message.obj = i * progress;
                                mHandler.sendMessageDelayed(message, 0);//发送指定消息
                            }
                        }
                    } else {
                        mHandler.sendEmptyMessage(11); // no IC data: only the screen flag to clear
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends an 18-byte packet with 0x11 first and the interface index second, then schedules
     * handler code 1 for 250 ms later.
     */
    private void setOutputInterface(int outputInterface) {
        Logger.w("SetControllerActivity/setOutputInterface-->" + outputInterface);
        byte[] paramHelp = mApplication.ledcom_tempbyte(18);
        paramHelp[0] = (byte) 0x11;
        paramHelp[1] = Integer.valueOf(outputInterface).byteValue();
        mApplication.sendData(paramHelp);
        mHandler.sendEmptyMessageDelayed(1, 250);
    }

    /**
     * Reads a bundled asset as text; on failure it logs and returns what was read so far, possibly
     * an empty string.
     */
    public String getFromAssets(String fileName) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(getResources().getAssets().open(fileName)));
            String result;
            // 一行一行的读取并拼接
            while ((result = reader.readLine()) != null) {
                // Lines are appended with no separator, the same result replaceBlank gives for
                // files read from storage.
                sb.append(result);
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
     * 实现文件选择功能
     */
    private void showFileChooser() {
        // Asks any installed picker for an openable file; the result comes back in
        // onActivityResult with request code 1.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("file/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // A device with no matching picker throws ActivityNotFoundException, which becomes a
            // toast instead of a crash.
            startActivityForResult(Intent.createChooser(intent, "Please select the OTA file"), 1);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install the file manager", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the whole file into an array sized by available() with a single read; any IOException
     * returns null, which the caller reports.
     */
    private byte[] readFirmware(String fileName) {
        byte[] buffer = null;
        try {
            InputStream fis = new FileInputStream(fileName);
            int length = fis.available();

            buffer = new byte[length];
            fis.read(buffer);

            fis.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            buffer = null;
        }
        return buffer;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are handled by resultCode alone, so any finished request reaches this path.
        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();
            final String mPath = uri.getPath();
            // Only paths containing the expected module file name are accepted; others get the
            // toast below.
            if (mPath.contains("8266_module.bin")) {
                new AlertDialog.Builder(mContext)
                        .setTitle("UpDate Bluetooth")
                        .setMessage("It will take about five minutes to updade the firmware of the bluetooth," +
                                "the Bluetooth will be damaged if you disconnect before the update finished.")
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The file is read only after the user confirms the warning.
                                byte[] firmware = readFirmware(mPath);
                                if (firmware == null) {
                                    Toast.makeText(mContext, "Read file failed", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // A successful read replaces the bundled firmware for this and
                                // later OTA runs until the screen is recreated.
                                mFirmware = firmware;
                                loadOTA();
                            }
                        }).setNegativeButton("Cancel", null).show();

            } else {
                Toast.makeText(this, "Is not Bluetooth file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decodes the file as UTF-8 into a char buffer sized by the byte count from available(), read
     * once; any exception leaves the result null.
     */
    private String getStrForPath(File filePath) {

        String content = null;
        try {
            FileInputStream fis = new FileInputStream(filePath);
            InputStreamReader isr = null;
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
     * Loads a bundled binary for OTA; on any read error it falls back to an empty array, never
     * null.
     */
    private byte[] getByteWithPath() {
        byte[] buffer;
        try {
            InputStream isr = getAssets().open("8266_module(18).bin");
            int length = isr.available();
            buffer = new byte[length];
            isr.read(buffer);
            isr.close();
            return buffer;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        buffer = new byte[0];
        return buffer;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued finish without accepting new ones; clearing the field
        // lets a later call create a new executor.
        if (singleThreadExecutor != null) {
            singleThreadExecutor.shutdown();
            singleThreadExecutor = null;
        }
    }

    /**
     * Renames the controller and sets a six-character password, sent as two 16-byte chunks, then
     * shows the reconnect notice and closes the screen.
     */
    public void onSetNamePwd(View view) {
        Logger.w("SetControllerActivity/onSetNamePwd-->");
        if (!mApplication.bleConnected) {
            ToastUtil.showShortToast(this, getString(R.string.bluetooth_not_connected));
            return;
        }
        final View dialog = LayoutInflater.from(this).inflate(R.layout.set_name_pwd_dialog_lin, null);
        final FixedEditText nameEditText = dialog.findViewById(R.id.name_edittext);
        final EditText pwdEditText = dialog.findViewById(R.id.pwd_edittext);
        final TextView textView = dialog.findViewById(R.id.display_textview);
        // The prefix is shown fixed in the field and only the suffix is edited; the stored name
        // must be at least as long as the prefix for the substring call.
        nameEditText.setFixedText("Gemstone");
        String name = mApplication.getName();
        name = name.substring("Gemstone".length(), name.length());
        nameEditText.setText(name);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between plain and masked password display, with the label naming the
                // next action.
                if (isHidden) {
                    textView.setText(getString(R.string.hide));
                    pwdEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    textView.setText(getString(R.string.display));
                    pwdEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                isHidden = !isHidden;
                pwdEditText.postInvalidate();
                // Changing the transformation can move the cursor, so it is set back to the end of
                // the text.
                CharSequence charSequence = pwdEditText.getText();
                if (charSequence instanceof Spannable) {
                    Spannable spanText = (Spannable) charSequence;
                    Selection.setSelection(spanText, charSequence.length());
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Set the name and password");
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.confirm), null);
        builder.setView(dialog);
        final AlertDialog alertDialog = builder.show();
        // Replacing the button's listener after show() stops the automatic dismiss, so the dialog
        // stays open when validation fails.
        Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = "Gemstone" + nameEditText.getText().toString().trim();
                String pwd = pwdEditText.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                if (TextUtils.isEmpty(pwd)) {
                    ToastUtil.showShortToast(SetControllerActivity.this, "Please enter a 6-digit password");
                    return;
                }
                // Exactly six characters are required; the empty case gets the same message.
                if (pwd.length() != 6) {
                    ToastUtil.showShortToast(SetControllerActivity.this, "Please enter a 6-digit password");
                    return;
                }
                Logger.w("SetControllerActivity/onSetNamePwd-->" + name);

                byte[] names = name.getBytes();
                byte[] pwds = pwd.getBytes();
                // A 32-byte buffer: the full name from offset 0 and the password from offset 16,
                // so the name must fit in 16 bytes to stay out of the password slot.
                byte[] data = mApplication.ledcom_tempbyte(32);
                int len = names.length;
                for (int i = 0; i < len; i++) {
                    data[i] = names[i];
                }
                len = pwds.length;
                for (int i = 0; i < len; i++) {
                    data[i + 16] = pwds[i];
                }
                Logger.w("SetControllerActivity/onSetNamePwd-->" + data.length);
                // 32 bytes split into 16 give two chunks, each queued as its own task.
                final Object[] cmdAry = DigitalTrans.splitAry(data, 16);
                Logger.w("SetControllerActivity/onSetNamePwd-->" + cmdAry.length);
                if (singleThreadExecutor == null) {
                    singleThreadExecutor = Executors.newSingleThreadExecutor();
                }
                len = cmdAry.length;
                // Each task sends one packet and sleeps 200 ms, so packets leave in index order at
                // least 200 ms apart.
                for (int i = 0; i < len; i++) {
                    final int index = i;
                    singleThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                byte[] paramHelp = mApplication.ledcom_tempbyte(18);
                                paramHelp[0] = (byte) 0x10;
                                paramHelp[1] = Integer.valueOf(index).byteValue();
                                byte[] subAry = (byte[]) cmdAry[index];
                                byte[] bytes = new byte[subAry.length];
                                for (int j = 0; j < subAry.length; j++) {
                                    bytes[j] = subAry[j];
                                }
                                for (int k = 0; k < bytes.length; k++) {
                                    paramHelp[k + 2] = bytes[k];
                                }
                                mApplication.sendData(paramHelp);
                                // After the final packet, handler code 3 opens the reconnect
                                // notice 250 ms later.
                                if (index == cmdAry.length - 1) {
                                    mHandler.sendEmptyMessageDelayed(3, 250);
                                }
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Streams mFirmware over the OTA channel in 20-byte frames with a chunk number and CRC,
     * updating progress per frame and stopping if the connection drops.
     */
    private void loadOTA() {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 16-byte chunks; frame building copies exactly 16 bytes from each, so every chunk must
        // hold at least 16.
        final Object[] cmdAry = DigitalTrans.splitAry(mFirmware, 16);
        Logger.w("SetControllerActivity/onUpdateFirmware-->" + cmdAry.length);
        // Percent per frame, e.g. 200 frames give 0.5.
        final float progress = 100 / (float) cmdAry.length;
        Logger.w("SetControllerActivity/onUpdateFirmware-->" + progress);
        if (singleThreadExecutor == null) {
            singleThreadExecutor = Executors.newSingleThreadExecutor();
        }
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.CustomDialog);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.show();
        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.common_loading_dialoging_rel, null);
        int w = getResources().getDimensionPixelOffset(R.dimen.x148);
        int h = getResources().getDimensionPixelOffset(R.dimen.x132);
        mProgressDialog.setContentView(relativeLayout, new RelativeLayout.LayoutParams(w, h));
        progressTextView = relativeLayout.findViewById(R.id.progress_textView);
        final TextView tipTextView = relativeLayout.findViewById(R.id.tip_textView);
        progressTextView.setText("0%");
        tipTextView.setText("Loading data");
        int len = cmdAry.length;
        Logger.w("SetControllerActivity/OTA ---->一共" + len);
        Object[] cmdAry2 = new Object[len];
        for (int i = 0; i < len; i++) {
            byte[] paramHelp = mApplication.ledcom_tempbyte(20);
            // The frame number is little-endian in bytes 0 and 1: frame 300 gives 0x2C then 0x01.
            paramHelp[1] = (byte) (i >> 8 & 0xff);
            paramHelp[0] = (byte) (i & 0xff);
            byte[] subAry = (byte[]) cmdAry[i];
            // Bytes 2 to 17 carry the data and bytes 18 and 19 are left for the CRC.
            for (int k = 0; k < 16; k++) {
                paramHelp[k + 2] = subAry[k];
            }
            // The CRC covers bytes 0 to 17 and is stored little-endian, low byte at 18 and high
            // byte at 19.
            int crc = crc16(paramHelp);
            paramHelp[19] = (byte) (crc >> 8 & 0xff);
            paramHelp[18] = (byte) (crc & 0xff);

            cmdAry2[i] = paramHelp;
        }

        final int finalLen = len;
        final Object[] finalCmdAry = cmdAry2;
        // An empty packet is sent before the first frame and again after the last one.
        mApplication.sendOTA(new byte[]{});
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < finalLen; i++) {
                        mApplication.sendOTA((byte[]) finalCmdAry[i]);
                        Thread.sleep(10);
                        // The connection is checked after every frame; on a drop the dialog closes
                        // through code 10 and the stream stops.
                        if (!mApplication.bleConnected) {
                            mHandler.sendEmptyMessageDelayed(10, 0);//发送指定消息
                            return;
                        }
                        // On the last frame code 0 shows 100% and closes the dialog, then after 10
                        // ms the closing empty packet goes out.
                        if (i == cmdAry.length - 1) {
                            mHandler.sendEmptyMessageDelayed(0, 0);//发送指定消息
                            Logger.w("SetControllerActivity/OTA ---->发送完毕 ");
                            Thread.sleep(10);
                            mApplication.sendOTA(new byte[]{});
                        } else {
                            Message message = new Message();
                            message.what = 2;
                            message.obj = i * progress;
                            mHandler.sendMessageDelayed(message, 0);//发送指定消息
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts an OTA with the current mFirmware once the device is connected and reports an OTA
     * service.
     */
    public void onUpDateOAT(View view) {
        Logger.w("SetControllerActivity/onUpdate_OTA");
        if (!mApplication.bleConnected) {
            ToastUtil.showShortToast(this, getString(R.string.bluetooth_not_connected));
            return;
        }
        if (mApplication.getOtaService() == null) {
            ToastUtil.showShortToast(this, "This controller has no OTA service");
            return;
        }
        new AlertDialog.Builder(mContext)
                .setTitle("UpDate Bluetooth")
                .setMessage("It will take about five minutes to updade the firmware of the bluetooth," +
                        "the Bluetooth will be damaged if you disconnect before the update finished.")
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadOTA();
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Copies a stream one byte at a time until read returns -1 and returns the collected bytes.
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
     * CRC-16 with reflected polynomial 0xA001, start value 0xFFFF and no final XOR, over every
     * byte except the last two, which hold the result.
     */
    public int crc16(byte data[]) {
        int i, j;
        int len = data.length - 2;
        // The low bit of crc ^ data selects 0 or 0xA001 to XOR in, replacing a branch.
        short[] poly = {0x0000, (short) 0xA001};
        int crc = 0xFFFF;
        for (j = 0; j < len; j++) {
            int ds = data[j];
            for (i = 0; i < 8; i++) {
                // First step with crc 0xFFFF and data 0x00: the low bit is 1, so crc becomes
                // 0x7FFF ^ 0xA001 = 0xDFFE; sign-extended bytes give the same result because only
                // the low bit is used at each step.
                crc = ((crc >> 1) ^ (poly[(crc ^ (ds)) & 0x01] & 0xffff)) & 0xffff;
                ds = ds >> 1;
            }
        }
        return crc;
    }

    /**
     * Sends hex-text firmware as 18-byte packets on the shared executor, one queued task per
     * 16-value chunk, with progress shown in the shared dialog.
     */
    private void updateFirmware(String string) {
        if (string.isEmpty()) { // nothing was read from the file
            Toast.makeText(this, "Read file failed", Toast.LENGTH_SHORT).show();
            return;
        }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String[] strs = string.split(" ");
        Logger.w("SetControllerActivity/onUpdateFirmware-->" + strs.length);
        int len = strs.length;
        final int[] integers = new int[len];
        for (int i = 0; i < len; i++) {
            integers[i] = Integer.valueOf(strs[i], 16);
        }
        Logger.w("SetControllerActivity/onUpdateFirmware-->" + integers.length);
        final Object[] cmdAry = DigitalTrans.splitAry(integers, 16);
        Logger.w("SetControllerActivity/onUpdateFirmware-->" + cmdAry.length);
        final float progress = 100 / (float) cmdAry.length;
        Logger.w("SetControllerActivity/onUpdateFirmware-->" + progress);
        if (singleThreadExecutor == null) {
            singleThreadExecutor = Executors.newSingleThreadExecutor();
        }
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.CustomDialog);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.show();
        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.common_loading_dialoging_rel, null);
        int w = getResources().getDimensionPixelOffset(R.dimen.x148);
        int h = getResources().getDimensionPixelOffset(R.dimen.x132);
        mProgressDialog.setContentView(relativeLayout, new RelativeLayout.LayoutParams(w, h));
        progressTextView = relativeLayout.findViewById(R.id.progress_textView);
        final TextView tipTextView = relativeLayout.findViewById(R.id.tip_textView);
        progressTextView.setText("0%");
        tipTextView.setText("Loading firmware data");
        len = cmdAry.length;

        // All chunk tasks are queued at once; the single thread runs them in index order with a
        // 250 ms sleep after each.
        for (int i = 0; i < len; i++) {
            final int index = i;
            singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] paramHelp = mApplication.ledcom_tempbyte(18);
                        paramHelp[0] = (byte) 0x0d;
                        // The chunk index is truncated to one byte, so chunk 256 carries 0 again.
                        paramHelp[1] = Integer.valueOf(index).byteValue();
                        int[] subAry = (int[]) cmdAry[index];
                        byte[] bytes = new byte[subAry.length];
                        for (int j = 0; j < subAry.length; j++) {
                            bytes[j] = Integer.valueOf(subAry[j]).byteValue();
                        }
                        for (int k = 0; k < bytes.length; k++) {
                            paramHelp[k + 2] = bytes[k];
                        }
                        Logger.w("SetControllerActivity/onUpdateFirmware-->" + index);
                        mApplication.sendData(paramHelp);
                        // The last chunk schedules code 0 to end the transfer; earlier ones
                        // schedule progress, each delayed 250 ms.
                        if (index == cmdAry.length - 1) {
                            mHandler.sendEmptyMessageDelayed(0, 250);//发送指定消息
                        } else {
                            Message message = new Message();
                            message.what = 2;
                            message.obj = index * progress;
                            mHandler.sendMessageDelayed(message, 250);//发送指定消息
                        }
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Lists the bundled firmware first and the files in the Firmwares folder after it, so choice
     * which maps to files[which - 1].
     */
    private void chooseFirmware() {
        if (!mApplication.bleConnected) {
            ToastUtil.showShortToast(this, getString(R.string.bluetooth_not_connected));
            return;
        }
        final File[] files = getFirmwareTab();
        // One extra slot for the bundled entry, which keeps the list non-empty when the folder has
        // no files.
        String[] items = new String[files.length + 1];
        items[0] = firmwareName;
        for (int i = 0; i < files.length; i++) {
            items[i + 1] = files[i].getName();
        }
        new AlertDialog.Builder(this).setTitle("Device current Version :"+GlobalVariable.version).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    showUpdateHint(getFromAssets(firmwareName), firmwareName);
                } else {
                    // Files from storage go through replaceBlank, matching the single-line text
                    // getFromAssets returns for the bundled entry.
                    showUpdateHint(replaceBlank(getStrForPath(files[which - 1])), files[which - 1].getName());
                }

            }
        }).setCancelable(true).show();
    }

    /**
     * Confirms before updateFirmware runs; the text was already read when the item was chosen.
     */
    private void showUpdateHint(final String string, String name) {
        new AlertDialog.Builder(this).setTitle("Update Firmare").setMessage("The update will take about five minutes,Update for " + name).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateFirmware(string);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    private File[] getFirmwareTab() {
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File pix_file = new File(externalStoragePublicDirectory.getAbsolutePath(), "GemstoneLights_Data/Firmwares");
        File[] files = pix_file.listFiles();
        // A missing folder yields an empty array, so chooseFirmware needs no null check.
        return files != null ? files : new File[0];
    }

    /**
     * Reloads mode, pixel and RGB from the stored config each time the screen comes to the front,
     * so an unsaved pick is replaced by the saved one, e.g. after returning from the file chooser.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final ConfigModelDB configModelDB = new ConfigModelDB(this);
        ConfigModel configModel = configModelDB.getConfigModel();
        modePosition = configModel.getModel();
        pixel = configModel.getPixel();
        rgbPosition = configModel.getRgb();
        modeAdapter.setPosition(modePosition);
        // The stored model and RGB values index straight into modes and rgbModes, so they must
        // stay within 0 to 7 and 0 to 5.
        modeTextView.setText(modes.get(modePosition));

        pixelTextView.setText(String.valueOf(pixel));

        colorTextView.setText(rgbModes.get(rgbPosition));
    }
}
