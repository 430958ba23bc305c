/*
 * Lets the user edit a row of per-cell colors, each holding red, green, blue, white and
 * brightness, in a five-column grid, and hands the result back to the calling activity. onCreate
 * builds mColorModeList from the ColorListMode in the "mode" extra or, failing that, from the
 * configured pixel count, and the adapter shows that same list. A long press sends one cell to
 * ChooseColorActivity, and onActivityResult writes the picked color into that cell and into every
 * checked cell. The menu behind the save icon runs a Copy, Paste, Select, Undo and Cancel
 * workflow: copyStatus chooses which menu appears, and originalColorModeList holds the undo
 * snapshot. The back icon asks for a name, packs the list into an "&"-separated string and returns
 * it with RESULT_OK.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity;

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

import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter.ColorAdapter;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorMode;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.widget.GridLayoutItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ColorEditActivity extends BaseActivity {

    /**
     * Items shown outside copy mode; their indexes 0 to 3 are the which values that
     * editAlertDialog treats as Select, Copy, Undo and Cancel.
     */
    private static final String[] ITEMS_NORMAL = {"Select", "Copy", "Undo", "Cancel"};
    /**
     * Items shown in copy mode; index 0 reaches the Paste branch and index 1 the cancel-paste
     * branch of the same switch cases used for Select and Copy.
     */
    private static final String[] ITEMS_PASTE = {"Paste", "Cancel"};
    private static final String[] ITEMS = {"One", "Rest of all", "Cancel"};
    private boolean isPaste = false;
    private boolean isDelete = false;
    private ColorAdapter mAdapter;
    /**
     * Working list of cells; the adapter is built on this same list, and every edit changes its
     * elements in place before the adapter is refreshed.
     */
    private List<ColorMode> mColorModeList;
    /**
     * Undo snapshot taken by Copy; it holds copies of colors only, so restoring it does not bring
     * back check states.
     */
    private List<ColorMode> originalColorModeList;
    /**
     * Refilled on each Paste from the checked cells, then tiled across the list.
     */
    private List<ColorMode> copyColorModeList;
    private List<ColorMode> selectColorModeList;
    private List<ColorMode> offColorModeList;
    private ColorListMode mColorListMode;
    private int max = 0;
    /**
     * Index of the cell sent to the color chooser; it is -1 until a long press, and it is restored
     * from saved state so onActivityResult can still find that cell.
     */
    private int mPosition = -1;
    /**
     * True from Copy until Paste or a cancel; it switches the menu to ITEMS_PASTE and stops long
     * presses from opening the chooser.
     */
    private boolean copyStatus = false;
    /**
     * Kept so the list click handler can dismiss the dialog it belongs to.
     */
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_edit);
        // The saved position matters only for a chooser result that arrives after the activity was
        // recreated.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("position", -1);
        }
        Intent intent = getIntent();
        // Without this extra the activity starts a new pattern, and mColorListMode stays null
        // until a name is confirmed.
        if (intent.hasExtra("mode")) {
            mColorListMode = (ColorListMode) intent.getSerializableExtra("mode");
        }
        ImageView backImageView = findViewById(R.id.back_imageview);
        ImageView saveImageView = findViewById(R.id.save_imageView);
        // Leaving through the back icon always asks whether to save; the text field starts with
        // the current name, or "unnamed" for a new pattern.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText editText = new EditText(ColorEditActivity.this);
                if (mColorListMode != null) {
                    editText.setText(mColorListMode.getName());
                } else {
                    editText.setText("unnamed");
                }
                editText.setSingleLine(true);
                editText.setMaxLines(1);
                new AlertDialog.Builder(ColorEditActivity.this).setMessage(getString(R.string.whether_save_data)).setView(editText, 16, 16, 16, 16).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String name = editText.getText().toString().trim();
                        // A blank name does nothing here, so the dialog closes and the user stays
                        // in the editor; the negative button finishes without setting a result.
                        if (!TextUtils.isEmpty(name)) {
                            Logger.w("ColorEditActivity/onCreate-->" + name);
                            String colors = "";
                            for (ColorMode colorMode : mColorModeList) {
                                // Each cell becomes "r,g,b,w,brightness&", so a red cell and a
                                // blue cell at full brightness give
                                // "255,0,0,0,255&0,0,255,0,255&", the same form parsed in
                                // onCreate.
                                String temp = colorMode.getRed() + "," + colorMode.getGreen() + "," + colorMode.getBlue() + "," + colorMode.getWhite() + "," + colorMode.getBrightness();
                                temp += "&";
                                colors += temp;
                            }
                            // A new pattern gets its ColorListMode only at this point, so the
                            // caller receives the edited name and colors in the "mode" extra.
                            if (mColorListMode == null) {
                                mColorListMode = new ColorListMode();
                            }
                            mColorListMode.setName(name);
                            mColorListMode.setColors(colors);
                            Intent intent = new Intent();
                            intent.putExtra("mode", mColorListMode);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
            }
        });
        saveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editAlertDialog();
            }
        });
        // The configured pixel count sets the grid size only for a new pattern; a loaded pattern
        // gets one cell per stored segment instead.
        int pixel = new ConfigModelDB(this).getConfigModel().getPixel();
        mColorModeList = new ArrayList<>();
        originalColorModeList = new ArrayList<>();
        copyColorModeList = new ArrayList<>();

        if (mColorListMode == null) {

        }
        String colors = "0,0,0,0,255&";
        if (mColorListMode != null) {
            colors = mColorListMode.getColors();
        }
        // String.split drops trailing empty strings, so the final "&" adds no segment:
        // "1,2,3,4,255&5,6,7,8,255&" splits into exactly two.
        String[] colorStrings = colors.split("&");
        // Both branches first fill every cell with black at brightness 255, and the parse loop
        // below then overwrites each cell that has a segment.
        if (mColorListMode == null) {
            for (int i = 0; i < pixel; i++) {
                ColorMode colorMode = new ColorMode();
                colorMode.setRed(0);
                colorMode.setGreen(0);
                colorMode.setBlue(0);
                colorMode.setWhite(0);
                colorMode.setBrightness(255);
                mColorModeList.add(colorMode);
            }
        } else {
            for (int i = 0; i < colorStrings.length; i++) {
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
            // For a new pattern the default string gives one segment of zeros and 255, so only
            // cell 0 is written, and it matches the defaults anyway.
            if (i < colorStrings.length) {
                String[] rgb = colorStrings[i].split(",");
                colorMode.setRed(Integer.valueOf(rgb[0]));
                colorMode.setGreen(Integer.valueOf(rgb[1]));
                colorMode.setBlue(Integer.valueOf(rgb[2]));
                colorMode.setWhite(Integer.valueOf(rgb[3]));
                // A segment with only four values keeps the default brightness of 255.
                if (rgb.length == 5) {
                    colorMode.setBrightness(Integer.valueOf(rgb[4]));
                }

            }
        }
        Logger.w("ColorEditActivity/onCreate-->" + mColorModeList.size());
        mAdapter = new ColorAdapter(this, mColorModeList);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Five columns, matching the span passed to the item decoration below.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new GridLayoutItemDecoration(5, getResources().getDimensionPixelOffset(R.dimen.x3), true));
        mAdapter.setListener(new ColorAdapter.OnCheckedChangeListener() {
            @Override
            public void onItemClick(boolean isChecked, int position) {
                Logger.w("ColorEditActivity/onItemClick-->" + position);
            }

            @Override
            public void onLongItemClick(boolean isChecked, int position) {
                Logger.w("ColorEditActivity/onLongItemClick-->" + position);
                // In copy mode a long press does nothing, so the chooser cannot disturb the cells
                // checked for pasting.
                if (!copyStatus) {
                    mPosition = position;
                    ColorMode colorMode = mColorModeList.get(mPosition);
                    Intent intent = new Intent(ColorEditActivity.this, ChooseColorActivity.class);
                    // Request code 1 is what onActivityResult checks; the current values are sent
                    // so the chooser opens on this cell's color.
                    intent.putExtra("type", 4);
                    intent.putExtra("red", colorMode.getRed());
                    intent.putExtra("green", colorMode.getGreen());
                    intent.putExtra("blue", colorMode.getBlue());
                    intent.putExtra("white", colorMode.getWhite());
                    intent.putExtra("brightness", colorMode.getBrightness());
                    Logger.w("ColorEditActivity/onLongItemClick-->" + colorMode.toString());
                    startActivityForResult(intent, 1);
                }

            }

            @Override
            public void onCheckedChanged(boolean isChecked, int position) {
                // Status 1 marks a checked cell; Paste copies from these cells, and a chooser
                // result also recolors them.
                ColorMode colorMode = mColorModeList.get(position);
                colorMode.setStatus(isChecked ? 1 : 0);
            }
        });
    }

    private void editAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The menu shown depends on copyStatus, so the same which value means different actions,
        // and the switch checks copyStatus again to tell them apart.
        ListAdapter catalogsAdapter = new ArrayAdapter<String>(this, R.layout.mode_dialog_lin, copyStatus ? ITEMS_PASTE : ITEMS_NORMAL);
        builder.setAdapter(catalogsAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
                switch (which) {
                    case 0:
                        // Paste: the checked cells, in list order, become the pattern to repeat,
                        // and copy mode ends.
                        if (copyStatus) {
                            copyStatus = false;
                            copyColorModeList.clear();
                            for (ColorMode colorMode : mColorModeList) {
                                if (colorMode.getStatus() == 1) {
                                    ColorMode copy = new ColorMode();
                                    copy.setRed(colorMode.getRed());
                                    copy.setGreen(colorMode.getGreen());
                                    copy.setBlue(colorMode.getBlue());
                                    copy.setWhite(colorMode.getWhite());
                                    copy.setBrightness(colorMode.getBrightness());
                                    copyColorModeList.add(copy);
                                }
                            }
                            if (copyColorModeList.size() > 0) {
                                // Repeat the copied colors across the whole list
                                for (int i = 0, len = mColorModeList.size(); i < len; i++) {
                                    ColorMode colorMode = mColorModeList.get(i);
                                    // With checked cells A and B in a list of five, i % 2 gives
                                    // sources A, B, A, B, A; with nothing checked this loop is
                                    // skipped and the list stays as it is.
                                    ColorMode source = copyColorModeList.get(i % copyColorModeList.size());
                                    colorMode.setRed(source.getRed());
                                    colorMode.setGreen(source.getGreen());
                                    colorMode.setBlue(source.getBlue());
                                    colorMode.setWhite(source.getWhite());
                                    colorMode.setStatus(0);
                                    colorMode.setBrightness(source.getBrightness());
                                }
                            }
                            // The adapter flag is true only when entering Select or Copy, and
                            // false on every other branch.
                            mAdapter.setColorModeList(mColorModeList, false);
                        } else {
                            // Select: drops any copied cells and the undo snapshot, so a later
                            // Undo leaves the list unchanged.
                            copyColorModeList.clear();
                            originalColorModeList.clear();
                            mAdapter.setColorModeList(mColorModeList, true);
                        }
                        break;
                    case 1:
                        if (copyStatus) {
                            // Cancel in the paste menu clears checks but keeps the undo snapshot,
                            // so Undo can still restore the colors from before Copy.
                            copyStatus = false;
                            for (ColorMode colorMode : mColorModeList) {
                                colorMode.setStatus(0);
                            }
                            mAdapter.setColorModeList(mColorModeList, false);
                            copyColorModeList.clear();
                        } else {
                            // Copy: snapshots every cell's colors for Undo, then enters copy mode
                            // so the user can check cells and paste.
                            copyStatus = true;
                            originalColorModeList.clear();
                            for (ColorMode colorMode : mColorModeList) {
                                ColorMode copy = new ColorMode();
                                copy.setRed(colorMode.getRed());
                                copy.setGreen(colorMode.getGreen());
                                copy.setBlue(colorMode.getBlue());
                                copy.setWhite(colorMode.getWhite());
                                copy.setBrightness(colorMode.getBrightness());
                                originalColorModeList.add(copy);
                            }
                            mAdapter.setColorModeList(mColorModeList, true);
                        }
                        break;
                    // Undo is reachable only from the normal menu; it rebuilds the list from the
                    // snapshot with new objects, and clearing the snapshot afterwards makes a
                    // second Undo do nothing.
                    case 2:
                        copyStatus = false;
                        if (originalColorModeList.size() > 0) {
                            mColorModeList.clear();
                            for (ColorMode colorMode : originalColorModeList) {
                                ColorMode copy = new ColorMode();
                                copy.setRed(colorMode.getRed());
                                copy.setGreen(colorMode.getGreen());
                                copy.setBlue(colorMode.getBlue());
                                copy.setWhite(colorMode.getWhite());
                                copy.setBrightness(colorMode.getBrightness());
                                mColorModeList.add(copy);
                            }
                        }
                        mAdapter.setColorModeList(mColorModeList, false);
                        originalColorModeList.clear();
                        break;
                    case 3:
                        // Cancel in the normal menu clears checks and also discards the undo
                        // snapshot.
                        copyStatus = false;
                        for (ColorMode colorMode : mColorModeList) {
                            colorMode.setStatus(0);
                        }
                        mAdapter.setColorModeList(mColorModeList, false);
                        originalColorModeList.clear();
                        break;
                    default:
                        break;
                }
            }
        });
        // show() returns before any item can be clicked, so mAlertDialog is set by the time the
        // click handler runs.
        mAlertDialog = builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.w("ColorEditActivity/onResume-->");
    }

    /** The pressed cell outlives a recreation while the color chooser is open. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.w("ColorEditActivity/onActivityResult-->" + requestCode);
        Logger.w("ColorEditActivity/onActivityResult-->" + resultCode);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // A cancelled chooser changes nothing; on success the long-pressed cell and every
            // checked cell take the picked color, with missing extras falling back to 0 and
            // brightness to 255.
            ColorMode colorMode = mColorModeList.get(mPosition);
            colorMode.setRed(data.getIntExtra("red", 0));
            colorMode.setGreen(data.getIntExtra("green", 0));
            colorMode.setBlue(data.getIntExtra("blue", 0));
            colorMode.setWhite(data.getIntExtra("white", 0));
            colorMode.setBrightness(data.getIntExtra("brightness", 255));
            mColorModeList.set(mPosition, colorMode);
            for (ColorMode item : mColorModeList) {
                if (item.getStatus() == 1) {
                    item.setRed(data.getIntExtra("red", 0));
                    item.setGreen(data.getIntExtra("green", 0));
                    item.setBlue(data.getIntExtra("blue", 0));
                    item.setWhite(data.getIntExtra("white", 0));
                    item.setBrightness(data.getIntExtra("brightness", 255));
                }
            }
            mAdapter.setColorModeList(mColorModeList, false);
            // Checks are cleared after the refresh, so each chooser result recolors the checked
            // cells once, and the next long press starts with no cell checked.
            for (ColorMode item : mColorModeList) {
                item.setStatus(0);
            }
        }
    }

}
