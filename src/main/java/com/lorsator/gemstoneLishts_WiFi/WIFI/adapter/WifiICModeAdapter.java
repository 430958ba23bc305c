package com.lorsator.gemstoneLishts_WiFi.WIFI.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the IC / colour-order drop-down list: one TextView per name. The row at the position
 * given to {@link #setPosition(int)} is marked: activated, tinted background and bold accent text.
 */
public class WifiICModeAdapter extends BaseAdapter {

    private static final int COLOR_NORMAL_BACKGROUND = Color.WHITE;
    private static final int COLOR_SELECTED_BACKGROUND = 0xFFD8ECFF;
    private static final int COLOR_NORMAL_TEXT = Color.BLACK;
    private static final int COLOR_SELECTED_TEXT = 0xFF1E88E5;

    private Context mContext;
    private List<String> mList;
    /** The marked row; -1 marks none. */
    private int mPosition = -1;

    public WifiICModeAdapter(Context context, List<String> list) {
        mContext = context;
        mList = list;
    }

    /**
     * Marks the row at position as the chosen one and redraws the list.
     */
    public void setPosition(int position) {
        mPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else {
            float density = mContext.getResources().getDisplayMetrics().density;
            int padding = Math.round(12 * density);
            textView = new TextView(mContext);
            textView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            textView.setMinHeight(Math.round(44 * density));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(padding, 0, padding, 0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        boolean selected = position == mPosition;
        textView.setText(mList.get(position));
        textView.setActivated(selected);
        textView.setBackgroundColor(selected ? COLOR_SELECTED_BACKGROUND : COLOR_NORMAL_BACKGROUND);
        textView.setTextColor(selected ? COLOR_SELECTED_TEXT : COLOR_NORMAL_TEXT);
        textView.getPaint().setFakeBoldText(selected);
        return textView;
    }
}
