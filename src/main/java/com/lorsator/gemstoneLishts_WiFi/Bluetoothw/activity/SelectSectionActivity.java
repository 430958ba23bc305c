/*
 * Shows every saved colour list from the database in a list, lets the user toggle one entry as
 * selected, and returns that entry to the caller. Each item click rewrites the status flag on
 * every entry so that at most one is set. Saving scans those flags for the selected entry and,
 * after confirmation, puts it in the result intent.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter.ColorListAdapter;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.db.ColorListModeDB;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;

import java.util.List;

public class SelectSectionActivity extends BaseActivity {
    /**
     * Holds -1 until an item is clicked, then the last clicked index.
     */
    private int mPosition = -1;
    /**
     * Set by the save button's scan; the confirm handler reads it when it builds the result.
     */
    private ColorListMode mColorListMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_section);

        ImageView back_imageview = findViewById(R.id.back_imageview);
        back_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectSectionActivity.this.finish();
            }
        });
        // The adapter shares this same list, so the status flags changed on click are the ones the
        // save scan reads.
        final List<ColorListMode> colorListModeList = new ColorListModeDB(SelectSectionActivity.this).getAll();
        for (ColorListMode colorListMode : colorListModeList) {
            Logger.w("SelectSectionActivity/onCreate-->" + colorListMode.toString());
        }
        final ColorListAdapter mAdapter = new ColorListAdapter(SelectSectionActivity.this, colorListModeList, true);
        RecyclerView color_recyclerView = findViewById(R.id.color_recyclerView);
        color_recyclerView.setAdapter(mAdapter);
        color_recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter.setOnItemClickListener(new ColorListAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                Logger.w("SelectSectionActivity/onItemClick-->" + position);
                // The clicked entry flips and every other entry is cleared: with entry 2 selected,
                // clicking 2 again leaves none, and clicking 4 selects only 4.
                mPosition = position;
                final int len = colorListModeList.size();
                for (int i = 0; i < len; i++) {
                    ColorListMode colorListMode = colorListModeList.get(i);
                    colorListMode.setStatus(i == position ? !colorListMode.isStatus() : false);
                }
                mAdapter.setSelectedPosition(position);
            }

            @Override
            public void onItemLongClick(int i) {
                Logger.w("SelectSectionActivity/onItemLongClick-->" + i);
            }

            @Override
            public void onItemCheckedChanged(boolean b, int i) {
                Logger.w("SelectSectionActivity/onItemCheckedChanged-->" + b);
                Logger.w("SelectSectionActivity/onItemCheckedChanged-->" + i);
            }

            @Override
            public void onItemDeleteClick(int i) {
                Logger.w("SelectSectionActivity/onItemDeleteClick-->" + i);
            }

            @Override
            public void onItemSelect(boolean b, int i) {
                Logger.w("SelectSectionActivity/onItemSelect-->" + b + "/" + i);
            }
        });

        final ImageView save_imageView = findViewById(R.id.save_imageView);
        save_imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mColorListMode = null;
                // Keeps the last entry whose flag is set; the click handler allows at most one, so
                // this is the single selection.
                for (ColorListMode colorListMode : colorListModeList) {
                    if (colorListMode.isStatus()) {
                        mColorListMode = colorListMode;
                    }
                }
                // With nothing selected, saving does nothing and no dialog opens.
                if (mColorListMode != null) {
                    Logger.w("SelectSectionActivity/onClick-->" + mColorListMode.toString());
                    new AlertDialog.Builder(SelectSectionActivity.this)
                            .setMessage(getString(R.string.change_timing_mode))
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Passing the object itself as an extra requires ColorListMode
                                    // to be Parcelable or Serializable; the caller reads it under
                                    // the key "model".
                                    Intent intent = new Intent();
                                    intent.putExtra("model", mColorListMode);
                                    setResult(RESULT_OK, intent);
                                    SelectSectionActivity.this.finish();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                // Cancel closes the screen with no result set, so the caller sees
                                // it as cancelled.
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    SelectSectionActivity.this.finish();
                                }
                            })
                            .show();
                }
            }
        });
    }
}
