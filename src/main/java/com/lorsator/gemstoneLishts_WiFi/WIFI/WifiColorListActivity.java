/*
 * Lists the colour sets stored in ColorListModeDB and keeps the in-memory list, the adapter and
 * the database in step. Checking a row turns its colours into a byte payload, one
 * brightness-scaled group per colour, and sends it to the current device through the application;
 * unchecking sends a fixed command byte instead. Adding and editing go through
 * WifiColorEditActivity with request codes 0 and 1, and onActivityResult writes their results to
 * the list and the database. mPosition carries the long-pressed row across that round trip, and
 * onResume reloads the list from the database, so the database decides what the screen finally
 * shows.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.example.easypermissions.EasyPermissions;
import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.FileService;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.WIFI.adapter.WifiColorListAdapter;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.db.ColorListModeDB;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class WifiColorListActivity extends BaseActivity {
    private ColorListModeDB mColorListModeDB;
    private List<ColorListMode> mColorListModeList;
    private ExecutorService singleThreadExecutor;
    /**
     * Row being edited through request 1; it stays -1 until a long press sets it, and it is saved
     * across recreation so onActivityResult can still index the list.
     */
    private int mPosition = -1;
    private WifiColorListAdapter mAdapter;
    /**
     * Device taken from the application when the screen is created; every send in this class goes
     * to it, and its device mode picks the payload layout.
     */
    private DeviceSocket deviceSocket;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceSocket=mApplication.getCurrentDevice();
        mContext=this;
        // Recreated while the editor was open: its result still replaces the long-pressed row.
        if (savedInstanceState != null)
            mPosition = savedInstanceState.getInt("position", -1);
        setContentView(R.layout.activity_wifi_color_list);
        mColorListModeDB = new ColorListModeDB(this);
        // Loaded here so the adapter has rows at once; onResume loads the list again and replaces
        // this object.
        mColorListModeList = mColorListModeDB.getAll();

        mAdapter = new WifiColorListAdapter(this, mColorListModeList, false);
        RecyclerView recyclerView = findViewById(R.id.color_recyclerView);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ImageView imageView = findViewById(R.id.add_imageview);
        TextView deleteTV = findViewById(R.id.delete_all_textview);
        initPermission();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 marks a new entry in onActivityResult; the editor is opened
                // without a mode extra.
                startActivityForResult(new Intent(WifiColorListActivity.this, WifiColorEditActivity.class), 0);
            }
        });

        mAdapter.setOnItemClickListener(new WifiColorListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Logger.w("ColorListActivity/onItemClick-->" + position);
            }

            @Override
            public void onItemLongClick(int position) {
                Logger.w("ColorListActivity/onItemLongClick-->" + position);

                mPosition = position;
                Intent intent = new Intent(WifiColorListActivity.this, WifiColorEditActivity.class);
                // The editor gets the row's object as a Serializable extra and returns the edited
                // copy in its result, while the row index waits in mPosition.
                intent.putExtra("mode", mColorListModeList.get(position));
                startActivityForResult(intent, 1);
            }

            @Override
            public void onItemSelect(boolean isChecked, int position) {

            }

            @Override
            public void onItemCheckedChanged(boolean isChecked, int position) {

                if (isChecked) {

                    mAdapter.setSelectedPosition(position);

                    ColorListMode colorListMode = mColorListModeList.get(position);
                    String colorStr = colorListMode.getColors();
                    // Each colour entry is "r,g,b,w" with an optional fifth field for brightness,
                    // and entries are separated by '&'.
                    String[] collArray = colorStr.split("&");
                    String col = "";
                    // Declared outside the loop, so a brightness given by one entry also scales
                    // the later entries that have no fifth field.
                    int brightness = 255;
                    for (String colorchannel : collArray) {
                        if (TextUtils.isEmpty(colorchannel))
                            continue;
                        String[] colors = colorchannel.split(",");
                        if (colors.length == 5) {//有亮度
                            brightness = Integer.valueOf(colors[4]);
                        }
                        // Each channel is scaled by brightness/255 in integer arithmetic. Example:
                        // "255,128,0,0,128" gives r=255*128/255=128 and g=128*128/255=64, so col
                        // gains "128,64,0,0&".
                        int r = Integer.valueOf(colors[0]) * brightness / 255;
                        int g = Integer.valueOf(colors[1]) * brightness / 255;
                        int b = Integer.valueOf(colors[2]) * brightness / 255;
                        int w = Integer.valueOf(colors[3]) * brightness / 255;

                        col += r + "," + g + "," + b + "," + w + "&";
                    }

                    // An empty colour string splits into one empty entry, which the loop skips;
                    // this default only applies if the loop produced nothing.
                    col = TextUtils.isEmpty(col) ? "0,0,0,255&" : col;
                    // Both separators become spaces, so col is one flat list of four numbers per
                    // colour; split then drops the trailing empty string left by the last '&'.
                    col = col.replace("&", ",");
                    col = col.replace(",", " ");
                    String[] command = col.split(" ");

                    // Four bytes a colour for modes 5 and 6; three for the others, which skip white.
                    byte[] hexbyte = new byte[deviceSocket.getDevice_mode()==6||deviceSocket.getDevice_mode()==5 ? command.length : command.length / 4 * 3];
                    // k counts the white values skipped so far: indices 3, 7, 11 and so on are
                    // dropped and every other index i lands at i-k. Example: two colours "1 2 3 4
                    // 5 6 7 8" give the bytes 1,2,3,5,6,7.
                    int k = 0;
                    for (int i = 0; i < command.length; i++) {
                        if(deviceSocket.getDevice_mode()==6||deviceSocket.getDevice_mode()==5) {
                            // byteValue keeps the low eight bits, so 0 to 255 fits in one byte;
                            // values over 127 become negative Java bytes with the same bit
                            // pattern.
                            hexbyte[i]  = Integer.valueOf(command[i]).byteValue();
                        }else {
                            //其他设备跳过白色通道
                            if (i == 3) {
                                k++;
                            } else if (i>3&&i - 3 == k * 4) {
                                k++;
                            } else {
                                hexbyte[i - k] = Integer.valueOf(command[i]).byteValue();
                            }
                        }
                    }

                    if(deviceSocket.getDevice_mode()==6||deviceSocket.getDevice_mode()==5) {
                        mApplication.sendData(hexbyte,deviceSocket,(byte)0x31,mContext,98);
                    }else {
                        mApplication.sendData(hexbyte,deviceSocket,(byte)0x0E,mContext,98);
                    }

                } else {
                    // Clearing the selection sends a buffer from ledcom_tempbyte(100) in which
                    // only the first byte is set before sendDefaultData.
                    mAdapter.setSelectedPosition(-1);
                    byte[] tempbyte=mApplication.ledcom_tempbyte(100);
                    tempbyte[0]=0x0F;
                    mApplication.sendDefaultData(tempbyte,deviceSocket);
                }
            }

            @Override
            public void onItemDeleteClick(int position) {
                Logger.w("ColorListActivity/onItemDeleteClick-->" + position);
                // The list, the adapter and the database change together; the id of the removed
                // object is the key for the database delete.
                ColorListMode colorListMode = mColorListModeList.remove(position);
                mAdapter.setColorListModeList(mColorListModeList, false);
                mColorListModeDB.delete(String.valueOf(colorListMode.getId()));
                Logger.w("ColorListActivity/onActivityResult-->" + colorListMode);
            }
        });

        deleteTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(WifiColorListActivity.this)
                        .setMessage(getString(R.string.删除所有))
                        .setPositiveButton(getString(R.string.确定),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Both the list and the table must be cleared, because
                                        // onResume reloads from the database and would otherwise
                                        // bring the rows back.
                                        mColorListModeList.clear();
                                        mAdapter.setColorListModeList(mColorListModeList, false);
                                        mColorListModeDB.deleteAll();
                                    }
                                }
                        )
                        .setNegativeButton(getString(R.string.取消), null)
                        .show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (singleThreadExecutor != null) {
            singleThreadExecutor.shutdown(); // 退出线程池
            singleThreadExecutor = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back.
        outState.putInt("position", mPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.w("ColorListActivity/onActivityResult-->" + requestCode);
        Logger.w("ColorListActivity/onActivityResult-->" + resultCode);

        if (requestCode == 0 && resultCode == RESULT_OK) {
            // A new entry's id is one past the highest id in the database.
            ColorListMode colorListMode= (ColorListMode) data.getSerializableExtra("mode");
            colorListMode.setId(mColorListModeDB.getMaxId() + 1);
            // The database writes in this method matter: Android delivers this result before
            // onResume, whose setModeData replaces the list with the database contents.
            mColorListModeList.add(colorListMode);
            mAdapter.setColorListModeList(mColorListModeList, false);
            mColorListModeDB.insert(colorListMode);

            FileService fileService = new FileService();
            fileService.savePix(colorListMode);
        }
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                ColorListMode colorListMode = (ColorListMode) data.getSerializableExtra("mode");
                // The row at mPosition is replaced in place, and the database row is updated
                // through the returned object.
                mColorListModeList.set(mPosition, colorListMode);
                mAdapter.setColorListModeList(mColorListModeList, false);
                mColorListModeDB.update(colorListMode);

                FileService fileService = new FileService();
                fileService.savePix(colorListMode);
            } else if (resultCode == 2) {
                ColorListMode colorListMode = mColorListModeList.remove(mPosition);
                mAdapter.setColorListModeList(mColorListModeList, false);
                mColorListModeDB.delete(String.valueOf(colorListMode.getId()));
                Logger.w("ColorListActivity/onActivityResult-->" + colorListMode);
            }
        }
    }

    private void initPermission() {
        //检查存储权限是否被授权
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Files are only prepared once permission is already held; on a first request,
            // createFolders is not called here.
            EasyPermissions.requestPermissions(this, "", 200, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {

            FileService fileService = new FileService();
            fileService.createFolders();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        setModeData();
    }

    private void setModeData() {
        // Replaces the list object. The listeners read this field on every call, so their
        // positions keep matching the rows the adapter now shows.
        mColorListModeList = mColorListModeDB.getAll();

        mAdapter.setColorListModeList(mColorListModeList, false);
    }
}
