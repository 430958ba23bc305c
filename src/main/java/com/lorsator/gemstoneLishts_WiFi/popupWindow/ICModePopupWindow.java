/*
 * Shows a popup sized to its content that lists entries from a caller-supplied ICModeAdapter. The
 * constructor inflates the shared mode list layout and attaches the adapter and the item-click
 * listener to its ListView. Handling a pick, including any dismissal afterwards, is left to that
 * listener.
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

import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter.ICModeAdapter;
import com.lorsator.gemstoneLishts_WiFi.R;

public class ICModePopupWindow extends PopupWindow {

	public ICModePopupWindow(Context context, ICModeAdapter icModeAdapter, AdapterView.OnItemClickListener onItemClickListener) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.mode_popupwindow_listview, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// Color value 0 is fully transparent, so around the list only what the inflated layout
		// draws itself is visible.
		ColorDrawable dw = new ColorDrawable(0b00000000);
		setBackgroundDrawable(dw);

		ListView lv = view.findViewById(R.id.mode_listview);
		lv.setAdapter(icModeAdapter);
		lv.setOnItemClickListener(onItemClickListener);
	}
}
