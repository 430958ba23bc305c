/*
 * Builds a wrap-content popup whose ListView is filled by the given WifiModeAdapter. Item taps are
 * forwarded unchanged to the caller's listener, which decides what a selection does and whether to
 * dismiss. It reuses the same list layout as the other mode popups.
 */
package com.lorsator.gemstoneLishts_WiFi.popupWindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.WIFI.adapter.WifiModeAdapter;

public class WifiModePopupWindow extends PopupWindow {

	public WifiModePopupWindow(Context context, WifiModeAdapter modeAdapter, AdapterView.OnItemClickListener onItemClickListener) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.mode_popupwindow_listview, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// A transparent zero color is set as the background, so only the list layout itself is
		// visible.
		ColorDrawable dw = new ColorDrawable(0b00000000);
		setBackgroundDrawable(dw);

		ListView lv = view.findViewById(R.id.mode_listview);
		lv.setAdapter(modeAdapter);
		lv.setOnItemClickListener(onItemClickListener);
	}
}
