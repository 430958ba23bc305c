// A small stand-in replacement for WheelView's BaseWheelAdapter (com.wx.wheelview), written for
// this project: the adapter behind a WheelView. Subclasses make one row's view in bindView; this
// class repeats the data when the wheel loops and colours the selected row by the wheel's style.
package com.wx.wheelview.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseWheelAdapter<T> extends BaseAdapter {
    /** Copies of the data in the list when looping; the wheel keeps to the middle one. */
    public static final int LOOP_COPIES = 3;

    protected List<T> mList = new ArrayList<T>();
    private boolean loop;
    private int selected;
    private WheelView.WheelViewStyle style;

    /** Makes the view of data item {@code position} (0 .. data size - 1). */
    protected abstract View bindView(int position, View convertView, ViewGroup parent);

    public final void setData(List<T> list) {
        mList = list != null ? list : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public final int getDataSize() {
        return mList.size();
    }

    public final void setLoop(boolean loop) {
        this.loop = loop;
        notifyDataSetChanged();
    }

    public final void setStyle(WheelView.WheelViewStyle style) {
        this.style = style;
        notifyDataSetChanged();
    }

    public final void setCurrentPosition(int selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return loop ? mList.size() * LOOP_COPIES : mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position % mList.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int index = position % mList.size();
        View v = bindView(index, convertView, parent);
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            boolean sel = index == selected;
            int color = style == null ? -1 : (sel ? style.selectedTextColor : style.textColor);
            int size = style == null ? -1 : (sel ? style.selectedTextSize : style.textSize);
            tv.setTextColor(color != -1 ? color : (sel ? Color.BLACK : Color.GRAY));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size > 0 ? size : 16);
        }
        return v;
    }
}
