/*
 * Lets the user edit the colour of each pixel in a light-strip colour mode and hands the edited
 * mode back to the caller. One ColorMode per pixel is built from the "mode" extra's "&"-separated
 * "red,green,blue,white,brightness" groups, or from the current device's pixel count when no mode
 * is passed. The grid adapter shows that list, and every handler edits the same list in place. A
 * long press opens the colour picker for one pixel, and the picked colour goes to that pixel and
 * to every checked pixel. The edit menu copies and pastes the checked pixels' colours across the
 * strip, and saving writes the list back into the same string format and returns it with
 * RESULT_OK.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.WIFI.adapter.WifiColorAdapter;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorMode;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.widget.GridLayoutItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class WifiColorEditActivity extends BaseActivity {
    private WifiColorAdapter mAdapter;
    /**
     * One entry per pixel, in strip order. The adapter receives this same list object, so setter
     * calls here change what it shows on its next setColorModeList call.
     */
    private List<ColorMode> mColorModeList;
    /**
     * Mode being edited, or null when none was passed in; the save dialog creates one in that
     * case.
     */
    private ColorListMode mColorListMode;
    private boolean isPaste = false;
    private boolean isDelete = false;
    /**
     * Current device; its pixel count sizes a new mode, and it is passed to the adapter on each
     * refresh.
     */
    private DeviceSocket deviceSocket;
    private int max = 0;
    /**
     * Index of the pixel last long-pressed, -1 until then; onActivityResult writes the picked
     * colour there.
     */
    private int mPosition = -1;
    /**
     * True from Copy until Paste or Cancel; while true, a long press does not open the picker.
     */
    private boolean copyStatus = false;
    private List<ColorMode> offColorModeList;
    private List<ColorMode> selectColorModeList;
    /**
     * Snapshot of every pixel taken on Copy; Paste and Cancel clear it.
     */
    private List<ColorMode> originalColorModeList;
    /**
     * Colours of the checked pixels, gathered on Paste and tiled over the strip.
     */
    private List<ColorMode> copyColorModeList;
    private static final String[] ITEMS = {"One", "Rest of all", "Cancel"};
    /**
     * Kept so the list's click handler can dismiss the dialog that builder.show() returned.
     */
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_color_edit);
        Intent intent = getIntent();
        if (intent.hasExtra("mode"))
            mColorListMode = (ColorListMode) intent.getSerializableExtra("mode");
        // Fetched before the pixel list is built, because a new mode takes its size from the
        // device's pixel count.
        deviceSocket = mApplication.getCurrentDevice();
        TextView save = findViewById(R.id.save_Custem);
        ImageView imageView2 = findViewById(R.id.save_imageView);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final EditText editText = new EditText(WifiColorEditActivity.this);
                // The name field starts with the existing name, or with the unnamed label for a
                // new mode.
                if (mColorListMode != null)
                    editText.setText(mColorListMode.getName());
                else
                    editText.setText(getString(R.string.未命名));
                editText.setSingleLine(true);
                editText.setMaxLines(1);
                new AlertDialog.Builder(WifiColorEditActivity.this).setMessage(getString(R.string.保存)).setView(editText, 16, 16, 16, 16)
                        .setPositiveButton(getString(R.string.确定), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String name = editText.getText().toString().trim();
                        // With a blank or all-space name nothing is saved; the dialog closes and
                        // the activity stays open.
                        if (!TextUtils.isEmpty(name)) {
                            Logger.w("ColorEditActivity/onCreate-->" + name);

                            // Each pixel becomes one group with a trailing "&", e.g. two pixels
                            // give "255,0,0,0,255&0,0,255,0,128&", which the parser below reads
                            // back.
                            String colors = "";
                            for (ColorMode colorMode : mColorModeList) {
                                String temp;
                                temp = colorMode.getRed() + "," + colorMode.getGreen() + "," + colorMode.getBlue() + "," + colorMode.getWhite() + "," + colorMode.getBrightness();
                                temp += "&";
                                colors += temp;
                            }
                            if (mColorListMode == null)
                                mColorListMode = new ColorListMode();
                            mColorListMode.setName(name);
                            mColorListMode.setColors(colors);
                            Intent intent = new Intent();
                            intent.putExtra("mode", mColorListMode);
                            // The caller reads the mode from the "mode" extra, the same key this
                            // activity reads on start.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }).setNegativeButton(getString(R.string.取消), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Finishing without setResult gives the caller RESULT_CANCELED, so edits
                        // are dropped.
                        finish();
                    }
                }).show();

            }
        });
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAlertDialog();
            }
        });
        mColorModeList = new ArrayList<>();
        originalColorModeList = new ArrayList<ColorMode>();
        copyColorModeList = new ArrayList<ColorMode>();
        // Default for a new mode: one black group at brightness 255.
        String colors = "0,0,0,0,255&";
        if (mColorListMode != null)
            colors = mColorListMode.getColors();

        // split drops trailing empty strings, so "a&b&" yields two groups, not three.
        String[] colorss = colors.split("&");
        // A new mode gets one pixel per device pixel; an existing mode gets one pixel per stored
        // group. Each starts black (red, green, blue and white 0) at brightness 255.
        if (mColorListMode == null) {
            for (int i = 0; i < deviceSocket.getDevice_pixels(); i++) {
                ColorMode colorMode = new ColorMode();
                colorMode.setRed(0);
                colorMode.setGreen(0);
                colorMode.setBlue(0);
                colorMode.setWhite(0);
                colorMode.setBrightness(255);
                mColorModeList.add(colorMode);
            }
        } else {
            for (int i = 0; i < colorss.length; i++) {
                ColorMode colorMode = new ColorMode();
                colorMode.setRed(0);
                colorMode.setGreen(0);
                colorMode.setBlue(0);
                colorMode.setWhite(0);
                colorMode.setBrightness(255);
                mColorModeList.add(colorMode);
            }
        }
        for (int i = 0, len = mColorModeList.size(); i < len; i++) {
            ColorMode colorMode = mColorModeList.get(i);
            // For a new mode, only the first pixel is overwritten from the default string
            // "0,0,0,0,255&", and the rest keep the values set above. For an existing mode, every
            // pixel is overwritten from its own group; an empty colour string gives one empty
            // group, which leaves its one pixel black.
            if (i < colorss.length && !colorss[i].isEmpty()) {
                String[] rgb = colorss[i].split(",");
                colorMode.setRed(Integer.valueOf(rgb[0]));
                colorMode.setGreen(Integer.valueOf(rgb[1]));
                colorMode.setBlue(Integer.valueOf(rgb[2]));
                colorMode.setWhite(Integer.valueOf(rgb[3]));
                // A group with only four fields keeps the brightness of 255 set above.
                if (rgb.length == 5)
                    colorMode.setBrightness(Integer.valueOf(rgb[4]));
            }
        }
        // Recreated (the screen turned while the picker was open): the edited pixels and the
        // long-pressed one come back from the saved state.
        if (savedInstanceState != null) {
            // Replaces the freshly parsed list before the adapter is built, so the grid shows the
            // edits made before recreation.
            mColorModeList = (List<ColorMode>) savedInstanceState.getSerializable("pixels");
            mPosition = savedInstanceState.getInt("position", -1);
        }
        Logger.w(("ColorEditActivity/onCreate-->" + mColorModeList.size()));
        mAdapter = new WifiColorAdapter(this, mColorModeList, deviceSocket);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Five pixels per row, matching the five-column spacing decoration below.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new GridLayoutItemDecoration(5, getResources().getDimensionPixelOffset(R.dimen.x3), true));
        mAdapter.setColorModeList(mColorModeList, true, deviceSocket);
        mAdapter.setListener(new WifiColorAdapter.OnCheckedChangeListener() {
            @Override
            public void onItemClick(boolean isLongCheck, int position) {
                Logger.w(("ColorEditActivity/onItemClick-->" + position));

            }

            @Override
            public void onLongItemClick(boolean isLongCheck, int position) {
                Logger.w(("ColorEditActivity/onLongItemClick-->" + position));
                // Ignored while a copy is pending, so picking pixels to copy does not open the
                // picker.
                if (!copyStatus) {
                    // Stored before launching, so the result can find its pixel; it is also saved
                    // across recreation.
                    mPosition = position;
                    ColorMode colorMode = mColorModeList.get(mPosition);
                    Intent intent = new Intent(WifiColorEditActivity.this, WifiChooseColorActivity.class);
                    // Type 4 and the pixel's current channel values are sent so the picker starts
                    // from this colour.
                    intent.putExtra("type", 4);
                    intent.putExtra("red", colorMode.getRed());
                    intent.putExtra("green", colorMode.getGreen());
                    intent.putExtra("blue", colorMode.getBlue());
                    intent.putExtra("white", colorMode.getWhite());
                    intent.putExtra("brightness", colorMode.getBrightness());
                    Logger.w(("ColorEditActivity/onLongItemClick-->" + colorMode.toString()));
                    // Request code 1 is the only one onActivityResult acts on.
                    startActivityForResult(intent, 1);
                }

            }

            @Override
            public void onCheckedChanged(boolean isChecked, int position) {
                ColorMode colorMode = mColorModeList.get(position);
                // Status 1 marks a pixel as checked; Paste and the picker result both act on
                // checked pixels only.
                colorMode.setStatus(isChecked ? 1 : 0);
            }
        });

    }

    private void editAlertDialog() {

        // This local array, not the static field of the same name, supplies the menu labels.
        final String[] ITEMS = {getString(R.string.复制), getString(R.string.粘贴), getString(R.string.取消)};
        // 创建对话框构建器
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ListAdapter catalogsAdapter = new ArrayAdapter<>(this, R.layout.mode_dialog_lin, ITEMS);
        // 设置列表显示，注意设置了列表显示就不要设置builder.setMessage()了，否则列表不起作用。
        builder.setAdapter(catalogsAdapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                // mAlertDialog is always set by builder.show() below before any item can be
                // clicked.
                mAlertDialog.dismiss();
                // Item index follows the labels: 0 Copy, 1 Paste, 2 Cancel.
                switch (arg1) {
                    case 0:
                        copyStatus = true;
                        originalColorModeList.clear();
                        // Copies are new objects, so later edits to the pixels do not change this
                        // snapshot.
                        for (ColorMode colorMode : mColorModeList) {
                            ColorMode colorMode1 = new ColorMode();
                            colorMode1.setRed(colorMode.getRed());
                            colorMode1.setGreen(colorMode.getGreen());
                            colorMode1.setBlue(colorMode.getBlue());
                            colorMode1.setWhite(colorMode.getWhite());
                            colorMode1.setBrightness(colorMode.getBrightness());
                            originalColorModeList.add(colorMode1);
                        }
                        mAdapter.setColorModeList(mColorModeList, true, deviceSocket);
                        break;
                    case 1:
                        // Paste without a prior Copy does nothing.
                        if (copyStatus) {
                            copyStatus = false;
                            copyColorModeList.clear();
                            for (ColorMode colorMode : mColorModeList) {
                                // Checked pixels are gathered in strip order.
                                if (colorMode.getStatus() == 1) {
                                    ColorMode colorMode1 = new ColorMode();
                                    colorMode1.setRed(colorMode.getRed());
                                    colorMode1.setGreen(colorMode.getGreen());
                                    colorMode1.setBlue(colorMode.getBlue());
                                    colorMode1.setWhite(colorMode.getWhite());
                                    colorMode1.setBrightness(colorMode.getBrightness());
                                    copyColorModeList.add(colorMode1);
                                }
                            }
                            if (copyColorModeList.size() > 0) {
                                for (int i = 0, len = mColorModeList.size(); i < len; i++) {
                                    ColorMode colorMode = mColorModeList.get(i);
                                    // The checked colours repeat from pixel 0: with checked
                                    // colours A and B on a six-pixel strip, pixels become A, B, A,
                                    // B, A, B, whatever positions A and B came from.
                                    ColorMode colorMode1 = copyColorModeList.get(i % copyColorModeList.size());
                                    colorMode.setRed(colorMode1.getRed());
                                    colorMode.setGreen(colorMode1.getGreen());
                                    colorMode.setBlue(colorMode1.getBlue());
                                    colorMode.setWhite(colorMode1.getWhite());
                                    colorMode.setStatus(0);
                                    colorMode.setBrightness(colorMode1.getBrightness());
                                }
                            }
                            // Checks are cleared even when nothing was checked, which simply ends
                            // copy mode.
                            for (ColorMode colorMode : mColorModeList) {
                                colorMode.setStatus(0);
                            }
                            copyColorModeList.clear();
                            originalColorModeList.clear();
                            mAdapter.setColorModeList(mColorModeList, true, deviceSocket);
                        }
                        break;
                    case 2:
                        // Cancel ends copy mode, clears checks and leaves every colour as it is.
                        copyStatus = false;
                        for (ColorMode colorMode : mColorModeList) {
                            colorMode.setStatus(0);
                        }
                        copyColorModeList.clear();
                        originalColorModeList.clear();
                        mAdapter.setColorModeList(mColorModeList, true, deviceSocket);
                        break;
                }
            }
        });
        mAlertDialog = builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.w(("ColorEditActivity/onResume-->"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because the list is built as an ArrayList in onCreate, and a restored
        // list is the one saved here.
        outState.putSerializable("pixels", (ArrayList<ColorMode>) mColorModeList);
        // Saved so a picker result that arrives after recreation still updates the pixel that was
        // long-pressed.
        outState.putInt("position", mPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.w(("ColorEditActivity/onActivityResult-->" + requestCode));
        Logger.w(("ColorEditActivity/onActivityResult-->" + resultCode));
        // A cancelled picker leaves the pixels and checks untouched.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // mPosition comes from the last long press or from saved state, since the picker only
            // opens after one.
            ColorMode colorMode = mColorModeList.get(mPosition);
            colorMode.setRed(data.getIntExtra("red", 0));
            colorMode.setGreen(data.getIntExtra("green", 0));
            colorMode.setBlue(data.getIntExtra("blue", 0));
            colorMode.setWhite(data.getIntExtra("white", 0));
            // A missing extra gives 0 for each colour channel and 255 for brightness, the same
            // defaults a new pixel gets.
            colorMode.setBrightness(data.getIntExtra("brightness", 255));
            // The object is already at this index; set keeps the list unchanged in identity.
            mColorModeList.set(mPosition, colorMode);

            // Every checked pixel gets the same picked colour as the long-pressed one.
            for (ColorMode colorMode1 : mColorModeList) {
                if (colorMode1.getStatus() == 1) {
                    colorMode1.setRed(data.getIntExtra("red", 0));
                    colorMode1.setGreen(data.getIntExtra("green", 0));
                    colorMode1.setBlue(data.getIntExtra("blue", 0));
                    colorMode1.setWhite(data.getIntExtra("white", 0));
                    colorMode1.setBrightness(data.getIntExtra("brightness", 255));
                }
            }
            // The adapter is refreshed once while the checks are still set, then again after they
            // are cleared below.
            mAdapter.setColorModeList(mColorModeList, false, deviceSocket);
            for (ColorMode colorMode1 : mColorModeList) {
                colorMode1.setStatus(0);
            }
            copyColorModeList.clear();
            originalColorModeList.clear();
            mAdapter.setColorModeList(mColorModeList, true, deviceSocket);

        }
    }
}
