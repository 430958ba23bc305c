/*
 * Lists every saved ColorListMode from ColorListModeDB and lets the user mark one. The same list
 * object backs the adapter, the row-click listener and the save handler, and its status flags are
 * changed in place. Save looks for the marked entry and, after confirmation, returns it to the
 * caller under the key "model".
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.WIFI.adapter.WifiColorListAdapter;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.db.ColorListModeDB;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;

import java.util.List;

public class WifiSelectSectionActivity extends BaseActivity {
    /**
     * Index of the last tapped row, -1 before any tap.
     */
    private int mPosition = -1;
    /**
     * Set only in the save handler, to the entry handed back to the caller.
     */
    private ColorListMode mColorListMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_select_section);
        ImageView backIv = findViewById(R.id.back_imageview);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ColorListModeDB colordb = new ColorListModeDB(WifiSelectSectionActivity.this);
        // Every row-click listener and the save handler read this one list.
        final List<ColorListMode> colorListModeList = colordb.getAll();
        for (ColorListMode colorListMode : colorListModeList) {
            Logger.w("SelectSectionActivity/onCreate-->" + colorListMode.toString());
        }

        final WifiColorListAdapter mAdapter = new WifiColorListAdapter(WifiSelectSectionActivity.this, colorListModeList, true);
        RecyclerView recyclerView = findViewById(R.id.color_recyclerView);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(WifiSelectSectionActivity.this));
        // Only onItemClick changes state; the other callbacks only log their arguments.
        mAdapter.setOnItemClickListener(new WifiColorListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Logger.w("SelectSectionActivity/onItemClick-->" + position);
                mPosition = position;
                // A tap flips the tapped row and clears every other row, so at most one row is
                // marked. Tapping row 2 marks it, and tapping row 2 again leaves none marked.
                // Tapping row 4 next moves the mark from 2 to 4.
                for (int i = 0, len = colorListModeList.size(); i < len; i++) {
                    ColorListMode colorListMode = colorListModeList.get(i);
                    colorListMode.setStatus(i == position ? !colorListMode.isStatus() : false);
                }
                // The adapter gets the tapped index even when the tap unmarked that row.
                mAdapter.setSelectedPosition(position);
            }

            @Override
            public void onItemLongClick(int position) {
                Logger.w("SelectSectionActivity/onItemLongClick-->" + position);
            }

            @Override
            public void onItemCheckedChanged(boolean b, int position) {
                Logger.w("SelectSectionActivity/onItemCheckedChanged-->" + b);
                Logger.w("SelectSectionActivity/onItemCheckedChanged-->" + position);
            }

            @Override
            public void onItemDeleteClick(int position) {
                Logger.w("SelectSectionActivity/onItemDeleteClick-->" + position);
            }

            @Override
            public void onItemSelect(boolean flag, int position) {
                Logger.w("SelectSectionActivity/onItemSelect-->" + flag + "/" + position);
            }
        });
        ImageView saveIV = findViewById(R.id.save_imageView);
        saveIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // If more than one mode were marked, the last marked one would win.
                    // mColorListMode is cleared first, so a row deselected since an earlier save
                    // is not returned.
                    mColorListMode = null;
                    for (ColorListMode colorListMode: colorListModeList) {
                            if (colorListMode.isStatus())
                            mColorListMode = colorListMode;
                            }
                    // With no row marked, pressing save does nothing and the screen stays open.
                    if (mColorListMode != null) {
                            Logger.w("SelectSectionActivity/onClick-->" + mColorListMode.toString());
                                new AlertDialog.Builder(WifiSelectSectionActivity.this).setMessage(getString(R.string.保存定时响应模式))
                                        .setPositiveButton(getString(R.string.确定), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialoginterface, int i) {
                                                Intent intent = new Intent();
                                                // The caller reads the chosen mode under "model",
                                                // the same key WifiSelectModeActivity uses for an
                                                // int.
                                                intent.putExtra("model", mColorListMode);
                                                setResult(Activity.RESULT_OK, intent);
                                                finish();
                                            }
                                        }).setNegativeButton(getString(R.string.取消), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialoginterface, int i) {
                                        // Cancelling closes the screen without setting a result.
                                        finish();
                                    }
                                }).show();
                            }
            }
        });
    }
}
