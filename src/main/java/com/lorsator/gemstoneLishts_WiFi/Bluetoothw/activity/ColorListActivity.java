/*
 * Shows the saved colour-list modes from a database and sends a chosen mode to a Bluetooth LED
 * device. Add, edit and delete go through ColorEditActivity, and onActivityResult applies the
 * result to the in-memory list, the adapter and the database together. mPosition carries the
 * long-clicked row from the click handler to onActivityResult. Checking a row turns that mode's
 * colours into scaled integers and splits them into chunks. A single-thread executor sends one
 * chunk every 250 ms and posts progress messages to mHandler, which updates and then closes a
 * progress dialog.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.example.easypermissions.EasyPermissions;
import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter.ColorListAdapter;
import com.lorsator.gemstoneLishts_WiFi.FileService;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.db.ColorListModeDB;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;
import com.lorsator.gemstoneLishts_WiFi.util.DigitalTrans;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.util.ToastUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every edit keeps mColorListModeList, the adapter and ColorListModeDB in step, so row positions
 * and list indexes mean the same thing.
 */
public class ColorListActivity extends BaseActivity {

    private ColorListAdapter mAdapter;
    private ColorListModeDB mColorListModeDB;
    private List<ColorListMode> mColorListModeList;
    /**
     * -1 means no row has been long-clicked. It is read as an index in onActivityResult for
     * request code 1.
     */
    private int mPosition = -1;
    private ConfigModelDB mConfigModelDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_list);
        // Restores the row chosen before recreation, so the edit result still lands on the right
        // entry.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("position", -1);
        }
        mConfigModelDB = new ConfigModelDB(this);
        mColorListModeDB = new ColorListModeDB(this);
        // This first load is replaced again in onResume, which runs after onCreate.
        mColorListModeList = mColorListModeDB.getAll();
        mAdapter = new ColorListAdapter(this, mColorListModeList, false);
        RecyclerView recyclerView = findViewById(R.id.color_recyclerView);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ImageView imageView = findViewById(R.id.add_imageview);
        TextView deleteTV = findViewById(R.id.delete_all_textview);
        // Runs before any listener is set. When permission is already held, the folders exist
        // before the first savePix call.
        initPermission();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 0 marks a new mode. onActivityResult appends it with a fresh id.
                startActivityForResult(new Intent(ColorListActivity.this, ColorEditActivity.class), 0);
            }
        });
        mAdapter.setOnItemClickListener(new ColorListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Logger.w("ColorListActivity/onItemClick-->" + position);
            }

            @Override
            public void onItemLongClick(int position) {
                Logger.w("ColorListActivity/onItemLongClick-->" + position);
                // Saved first, because onActivityResult gets only the returned mode and not the
                // row it came from.
                mPosition = position;
                Intent intent = new Intent(ColorListActivity.this, ColorEditActivity.class);
                intent.putExtra("mode", mColorListModeList.get(position));
                // Request code 1 marks an edit of the row at mPosition.
                startActivityForResult(intent, 1);
            }

            @Override
            public void onItemSelect(boolean isChecked, int position) {

            }

            @Override
            public void onItemCheckedChanged(boolean checked, int position) {
                // Without a link, the checkbox is undone by clearing the selection and nothing is
                // sent.
                if (!mApplication.bleConnected) {
                    mAdapter.setSelectedPosition(-1);
                    ToastUtil.showShortToast(ColorListActivity.this, getString(R.string.bluetooth_not_connected));
                    return;
                }
                if (checked) {
                    mAdapter.setSelectedPosition(position);
                    ColorListMode colorListMode = mColorListModeList.get(position);
                    String colors = colorListMode.getColors();
                    // Collects one "r,g,b,w&" group for each non-empty section, after brightness
                    // scaling.
                    String strings = "";
                    String[] splitSection = colors.split("&");
                    // 255 leaves values unscaled. For example, section "255,0,0,0,128" sets
                    // brightness to 128, so red becomes 255*128/255 = 128.
                    int brightness = 255;
                    for (int i = 0, length = splitSection.length; i < length; i++) {
                        String s = splitSection[i];
                        if (TextUtils.isEmpty(s)) {
                            continue; // an empty list splits into one empty piece
                        }
                        String[] item = s.split(",");
                        // A brightness field carries over to later sections that lack one, because
                        // brightness is not reset inside the loop.
                        if (item.length == 5) {
                            brightness = Integer.valueOf(item[4]);
                        }
                        // Integer division rounds down, so 100 at brightness 128 gives 12800/255 =
                        // 50.
                        int red = Integer.valueOf(item[0]) * brightness / 255;
                        int green = Integer.valueOf(item[1]) * brightness / 255;
                        int blue = Integer.valueOf(item[2]) * brightness / 255;
                        int white = Integer.valueOf(item[3]) * brightness / 255;
                        strings +=
                                "" + red + "," + green + "," +
                                        "" + blue + ","
                                        + white + "&";
                    }
                    // With no usable section, a single group is sent instead of an empty payload.
                    if (TextUtils.isEmpty(strings)) {
                        strings = "0,0,0,255&";
                    }
                    // Both separators become spaces. "128,0,0,0&0,128,0,0&" turns into "128 0 0 0
                    // 0 128 0 0 ".
                    strings = strings.replace("&", ",");
                    strings = strings.replace(",", " ");
                    // String.split drops trailing empty strings, so the final space adds no entry.
                    // The example gives 8 values.
                    String[] s = strings.split(" ");
                    int length = s.length;
                    int[] elements = new int[length];
                    int offset = 0;
                    // Models other than 5 and 6 skip every fourth value (the white channel)
                    for (int i = 0; i < length; i++) {
                        // Models 5 and 6 copy all four channels as they are.
                        if (mConfigModelDB.getConfigModel().getModel() == 5 || mConfigModelDB.getConfigModel().getModel() == 6) {
                            elements[i] = Integer.valueOf(s[i]);
                            continue;
                        }
                        // Index 3 is the first white value. Later whites sit at i - 3 == offset *
                        // 4, that is 7, 11 and so on. The 8 values above pack to 128,0,0,0,128,0
                        // with i = 3 and i = 7 skipped.
                        if (i == 3) {
                            offset++;
                            continue;
                        }
                        if (i <= 3 || i - 3 != offset * 4) {
                            elements[i - offset] = Integer.valueOf(s[i]);
                            continue;
                        }
                        offset++;
                    }
                    // Each entry of the result is treated as an int[] chunk. The sender casts it
                    // back and uses its index as the sequence number.
                    final Object[] subAry = DigitalTrans.splitAry(elements, 16);
                    Logger.w("ColorListActivity/onItemCheckedChanged-->" + subAry.length);
                    // Percentage for each chunk. With 4 chunks, n = 25.
                    final float n = 100.0f / subAry.length;
                    Logger.w("ColorListActivity/onItemCheckedChanged-->" + n);
                    int len = subAry.length;
                    // Created once and reused. onDestroy shuts it down and clears it.
                    if (singleThreadExecutor == null) {
                        singleThreadExecutor = Executors.newSingleThreadExecutor();
                    }
                    // The dialog is built once and cannot be dismissed by the user. Only the final
                    // handler message closes it.
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(ColorListActivity.this, R.style.CustomDialog);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                    }
                    mProgressDialog.show();
                    RelativeLayout rel = (RelativeLayout) LayoutInflater.from(ColorListActivity.this).inflate(R.layout.common_loading_dialoging_rel, null);
                    int width = getResources().getDimensionPixelOffset(R.dimen.x148);
                    int height = getResources().getDimensionPixelOffset(R.dimen.x132);
                    // The content view is set again on every send, so progressTextView always
                    // points at the current layout.
                    mProgressDialog.setContentView(rel, new RelativeLayout.LayoutParams(width, height));
                    progressTextView = rel.findViewById(R.id.progress_textView);
                    TextView tipTextView = rel.findViewById(R.id.tip_textView);
                    progressTextView.setText("0%");
                    tipTextView.setText("send data...");
                    len = subAry.length;
                    // Keeps the display on during the timed sends. Handler case 0 clears the flag.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Each chunk becomes its own task. A single thread runs them in submission
                    // order, so chunks go out in index order.
                    for (int i = 0; i < len; i++) {
                        final int index = i;
                        singleThreadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Byte 0 holds a command code chosen by model, byte 1 holds
                                    // the chunk index, and the chunk values follow from byte 2.
                                    byte[] bytes = mApplication.ledcom_tempbyte(18);
                                    if (mConfigModelDB.getConfigModel().getModel() == 5 || mConfigModelDB.getConfigModel().getModel() == 6) {
                                        bytes[0] = 49;
                                    } else {
                                        bytes[0] = 14;
                                    }
                                    bytes[1] = ((Integer) index).byteValue();
                                    int[] subAryItem = (int[]) subAry[index];
                                    byte[] itemBytes = new byte[subAryItem.length];
                                    // byteValue keeps the low 8 bits, so a channel of 200 is sent
                                    // as the byte pattern of 200.
                                    for (int i = 0; i < subAryItem.length; i++)
                                        itemBytes[i] = Integer.valueOf(subAryItem[i]).byteValue();

                                    for (int i = 0; i < itemBytes.length; i++)
                                        bytes[i + 2] = itemBytes[i];

                                    mApplication.sendData(bytes);
                                    // Only the last chunk posts message 0. Every other chunk
                                    // reports its start percentage, so with 4 chunks the display
                                    // reads 0, 25, 50, then 100.
                                    if (index == subAry.length - 1) {
                                        mHandler.sendEmptyMessageDelayed(0, 250);
                                    } else {
                                        Message message = new Message();
                                        message.what = 2;
                                        message.obj = index * n;
                                        mHandler.sendMessageDelayed(message, 250);
                                    }
                                    // Because the thread sleeps 250 ms, consecutive sends are at
                                    // least that far apart.
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else {
                    // Unchecking clears the selection and sends a single fixed command instead of
                    // colour data.
                    mAdapter.setSelectedPosition(-1);
                    mApplication.sendData(mApplication.ledcom_realdata(new int[]{0x0f}));
                }
            }

            @Override
            public void onItemDeleteClick(int position) {
                Logger.w("ColorListActivity/onItemDeleteClick-->" + position);
                // Removing from the list first gives the entity whose id is used for the database
                // delete.
                ColorListMode colorListMode = mColorListModeList.remove(position);
                mAdapter.setColorListModeList(mColorListModeList, false);
                mColorListModeDB.delete(String.valueOf(colorListMode.getId()));
                Logger.w("ColorListActivity/onActivityResult-->" + colorListMode);
            }
        });
        deleteTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All modes are removed only after confirmation. Cancel does nothing.
                new AlertDialog.Builder(ColorListActivity.this).setMessage(getString(R.string.delete_all_sections)).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mColorListModeList.clear();
                        mAdapter.setColorListModeList(mColorListModeList, false);
                        mColorListModeDB.deleteAll();
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
            }
        });
    }

    private ProgressDialog mProgressDialog;
    private TextView progressTextView;
    private ExecutorService singleThreadExecutor;
    /**
     * Built during field initialisation on the UI thread, so the worker's messages are handled on
     * the UI thread where views may be touched.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Sets 100% just before closing the dialog, after the last chunk's delay.
                    progressTextView.setText("100%");
                    mProgressDialog.dismiss();
                    break;
                case 1:
                    mApplication.sendData(mApplication.ledcom_tempbyte(1));
                    break;
                case 2:
                    // obj is the Float index*n from the worker. The cast to int drops the
                    // fraction, so 33.3 shows as 33%.
                    float progress = (Float) message.obj;
                    progressTextView.setText((int) (progress) + "%");
                    break;
            }
            // Returning false lets the Handler's own handleMessage also run, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shutdown lets already queued chunks finish, and clearing the field makes a later send
        // build a new executor. The dialog closes with the screen, so the dismiss that the last
        // chunk posts later does nothing.
        if (singleThreadExecutor != null) {
            singleThreadExecutor.shutdown();
            singleThreadExecutor = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /** The long-clicked row outlives a recreation while the editor is open. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.w("ColorListActivity/onActivityResult-->" + requestCode);
        Logger.w("ColorListActivity/onActivityResult-->" + resultCode);
        // A cancelled add gives no data, and this branch is skipped.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            ColorListMode mode = (ColorListMode) data.getSerializableExtra("mode");
            // The new id is one more than the current database maximum, so ids stay unique among
            // stored rows.
            mode.setId(mColorListModeDB.getMaxId() + 1);
            mColorListModeList.add(mode);
            mAdapter.setColorListModeList(mColorListModeList, false);
            mColorListModeDB.insert(mode);
            new FileService().savePix(mode);
        }
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                ColorListMode mode = (ColorListMode) data.getSerializableExtra("mode");
                // Replaces the row long-clicked before the editor opened, using the saved
                // mPosition.
                mColorListModeList.set(mPosition, mode);
                mAdapter.setColorListModeList(mColorListModeList, false);
                mColorListModeDB.update(mode);
                new FileService().savePix(mode);
            } else if (resultCode == 2) {
                ColorListMode colorListMode = mColorListModeList.remove(mPosition);
                mAdapter.setColorListModeList(mColorListModeList, false);
                mColorListModeDB.delete(String.valueOf(colorListMode.getId()));
                Logger.w("ColorListActivity/onActivityResult-->" + colorListMode);
            }
        }

    }


    private void initPermission() {
        // Folders are created right away only when write access is already granted.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new FileService().createFolders();
        } else {
            // If permission is not yet granted, createFolders is not called here.
            EasyPermissions.requestPermissions(this, "", 200, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so this reload reads the database after any add,
        // edit or delete made there.
        setModeData();
    }

    private void setModeData() {
        // Replaces the list reference. Later clicks and results index this new list, which matches
        // what the adapter shows.
        mColorListModeList = mColorListModeDB.getAll();
        mAdapter.setColorListModeList(mColorListModeList, false);
    }
}
