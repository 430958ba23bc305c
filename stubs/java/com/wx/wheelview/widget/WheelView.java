// A small stand-in replacement for WheelView (com.wx.wheelview), written for this project:
// a vertical, optionally looping list of values that reports the selected one. A tap on a row,
// a scroll that comes to rest (the row nearest the middle) or setSelection selects a value and
// calls the OnWheelItemSelectedListener with (position, value).
package com.wx.wheelview.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wx.wheelview.adapter.ArrayWheelAdapter;
import com.wx.wheelview.adapter.BaseWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView<T> extends ListView {

    public enum Skin { Common, Holo, None }

    /** Text colours and sizes (sp); -1 leaves the default. */
    public static class WheelViewStyle {
        public int textColor = -1;
        public int selectedTextColor = -1;
        public int textSize = -1;
        public int selectedTextSize = -1;

        public WheelViewStyle() {
        }
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }

    private BaseWheelAdapter<T> wheelAdapter;
    private List<T> data = new ArrayList<T>();
    private WheelViewStyle style;
    private boolean loop;
    private int selected;
    private OnWheelItemSelectedListener<T> listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVerticalScrollBarEnabled(false);
        setDivider(null);
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(position % data.size(), true);
            }
        });
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && !data.isEmpty()) {
                    int middle = getPositionNearMiddle();
                    if (middle != INVALID_POSITION) select(middle % data.size(), middle % data.size() != selected);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    public void setWheelAdapter(BaseWheelAdapter<T> adapter) {
        wheelAdapter = adapter;
        adapter.setData(data);
        adapter.setLoop(loop);
        adapter.setStyle(style);
        adapter.setCurrentPosition(selected);
        setAdapter(adapter);
        scrollToSelected();
    }

    public void setWheelData(List<T> list) {
        data = list != null ? list : new ArrayList<T>();
        if (wheelAdapter == null) {
            setWheelAdapter(new ArrayWheelAdapter<T>(getContext()));
        } else {
            wheelAdapter.setData(data);
        }
        if (selected >= data.size()) selected = 0;
        scrollToSelected();
    }

    /**
     * In this stub, Holo only adds a one-pixel light-grey divider between every row, and Common
     * and None both just remove the divider; the library's WheelView instead draws a skin
     * background, with Holo marking lines around the selected row and Common drawing a bordered
     * background.
     */
    public void setSkin(Skin skin) {
        if (skin == Skin.Holo) {
            setDivider(new ColorDrawable(Color.LTGRAY));
            setDividerHeight(1);
        } else {
            setDivider(null);
        }
    }

    public void setStyle(WheelViewStyle style) {
        this.style = style;
        if (wheelAdapter != null) wheelAdapter.setStyle(style);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        if (wheelAdapter != null) wheelAdapter.setLoop(loop);
        scrollToSelected();
    }

    /** Selects data item {@code position} as a user's stop on it would, and tells the listener. */
    @Override
    public void setSelection(int position) {
        if (data.isEmpty()) {
            selected = Math.max(0, position);
            return;
        }
        select(((position % data.size()) + data.size()) % data.size(), true);
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        this.listener = listener;
    }

    private void select(int index, boolean notify) {
        selected = index;
        if (wheelAdapter != null) wheelAdapter.setCurrentPosition(index);
        scrollToSelected();
        if (notify && listener != null) listener.onItemSelected(index, data.get(index));
    }

    /** Puts the selected row in the middle (in the middle copy of the data when looping). */
    private void scrollToSelected() {
        if (data.isEmpty() || selected >= data.size()) return;
        int row = loop ? data.size() + selected : selected;
        View child = getChildAt(0);
        int rowHeight = child != null ? child.getHeight() : 0;
        super.setSelectionFromTop(row, Math.max(0, (getHeight() - rowHeight) / 2));
    }

    private int getPositionNearMiddle() {
        int middle = getHeight() / 2;
        int best = INVALID_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            int distance = Math.abs((c.getTop() + c.getBottom()) / 2 - middle);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = getFirstVisiblePosition() + i;
            }
        }
        return best;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                scrollToSelected();
            }
        });
    }
}
