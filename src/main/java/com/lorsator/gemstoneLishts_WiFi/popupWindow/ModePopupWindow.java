/*
 * Builds a wrap-content popup whose ListView shows the given ModeAdapter's entries. Taps on items
 * go straight to the caller's listener, which decides what a choice does and whether the popup
 * closes. The layout is the same one used by the other mode popups.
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

import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter.ModeAdapter;
import com.lorsator.gemstoneLishts_WiFi.R;

public class ModePopupWindow extends PopupWindow {

	public ModePopupWindow(Context context, ModeAdapter modeAdapter, AdapterView.OnItemClickListener onItemClickListener) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.mode_popupwindow_listview, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// A zero color is fully transparent, so the popup adds no visible background of its own
		// behind the list.
		ColorDrawable dw = new ColorDrawable(0b00000000);
		setBackgroundDrawable(dw);

		ListView lv = view.findViewById(R.id.mode_listview);
		lv.setAdapter(modeAdapter);
		lv.setOnItemClickListener(onItemClickListener);
	}
}
