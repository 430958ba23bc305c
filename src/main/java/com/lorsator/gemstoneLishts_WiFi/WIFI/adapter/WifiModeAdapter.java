package com.lorsator.gemstoneLishts_WiFi.WIFI.adapter;

import android.content.Context;

import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter.ModeAdapter;

/**
 * The mode drop-down list of the Wi-Fi screens (WifiModePopupWindow); the rows are the Bluetooth
 * side's ModeAdapter rows.
 */
public class WifiModeAdapter extends ModeAdapter {

    /**
     * Adds nothing of its own; imageIds go straight to ModeAdapter, which builds every row.
     */
    public WifiModeAdapter(Context context, int[] imageIds) {
        super(context, imageIds);
    }
}
