package com.lorsator.gemstoneLishts_WiFi.WIFI.adapter;

import android.content.Context;

import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter.ICModeAdapter;

import java.util.List;

/**
 * The IC / colour-order drop-down list of the Wi-Fi screens (WifiICModePopupWindow); the rows are
 * the Bluetooth side's ICModeAdapter rows.
 */
public class WifiICModeAdapter extends ICModeAdapter {

    /**
     * Adds nothing of its own; the list goes straight to ICModeAdapter, which builds and binds
     * every row.
     */
    public WifiICModeAdapter(Context context, List<String> list) {
        super(context, list);
    }
}
