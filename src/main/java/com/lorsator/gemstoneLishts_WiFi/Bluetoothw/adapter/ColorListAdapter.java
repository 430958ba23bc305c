/*
 * Lists saved colour sets by name. Each row is a swipe layout with a delete button, a switch
 * marking the single active set and, in select mode, a checkbox. Taps, long presses, delete clicks
 * and switch clicks all go to one OnItemClickListener, each reading the row position from a tag
 * set in onBindViewHolder. Switch states come from selectedPosition, not from the list entries, so
 * a switch click lasts past the next rebind only if the owner calls setSelectedPosition. Checkbox
 * states come from each entry's status.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorListMode;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.widget.SwipeMenuLayout;

import java.util.List;

/**
 *颜色集合列表适配器
 */

public class ColorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ColorListMode> mColorListModeList;
    private Context mContext;
    private boolean mSelect;
    /**
     * The default -1 matches no row, so every switch starts off; only the row equal to this value
     * shows its switch on.
     */
    private int selectedPosition = -1;

    /**
     * The flag b sets select mode: checkboxes are visible, switches are hidden and swiping is
     * disabled.
     */
    public ColorListAdapter(Context context, List<ColorListMode> colorListModes, boolean b) {
        mContext = context;
        mSelect = b;
        mColorListModeList = colorListModes;
    }

    /**
     * Redraws every row because the previously selected switch must be turned off as well.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void setColorListModeList(List<ColorListMode> colorListModes,boolean b){
        mColorListModeList = colorListModes;
        mSelect = b;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mColorListModeList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.color_list_recyclerview_item_rel, null);
        MyHolder mHolder = new MyHolder(view);
        //点击列表项
        mHolder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick((int) view.getTag());
                }
            }
        });
        //长按列表项
        mHolder.mRelativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemLongClick((int) view.getTag());
                }
                // Returning true consumes the long press, so the click handler does not also fire.
                return true;
            }
        });
        //点击删除项
        mHolder.mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemDeleteClick((int) view.getTag());
                }
            }
        });
        //列表项选择器按键
        mHolder.mSwitchCompat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.w("ColorListActivity/onClick-->" + view);
                if (mOnItemClickListener != null) {
                    // A click listener is used rather than a checked-change listener, so
                    // setChecked during binding never reports here. By the time onClick runs,
                    // isChecked already reflects the toggle the click made.
                    mOnItemClickListener.onItemCheckedChanged(((SwitchCompat) view).isChecked(), (int) view.getTag());
                }
            }
        });
        return mHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        MyHolder mHolder = (MyHolder) holder;
        // Track and thumb drawables are fetched from resources and set again on every bind.
        mHolder.mSwitchCompat.setTrackDrawable(ContextCompat.getDrawable(mContext,R.drawable.common_switchcompat_track_selector));
        mHolder.mSwitchCompat.setThumbDrawable(ContextCompat.getDrawable(mContext,R.drawable.common_switchcompat_thumb_shape));
        // Swiping to reveal the delete button is allowed only outside select mode.
        mHolder.mSwipeMenuLayout.setSwipeEnable(!mSelect);
        // The tags must be refreshed here because the handlers were created once per holder, and a
        // recycled holder may now show a different position.
        mHolder.mRelativeLayout.setTag(position);
        mHolder.mButton.setTag(position);
        mHolder.mSwitchCompat.setTag(position);
        mHolder.mTextView1.setText(mColorListModeList.get(position).getName());
        mHolder.mSwitchCompat.setVisibility(mSelect ? View.GONE : View.VISIBLE);
        mHolder.mCheckBox.setVisibility(mSelect ? View.VISIBLE : View.GONE);
        // For example, with selectedPosition 2 only the third row's switch is on, and -1 leaves
        // all of them off.
        mHolder.mSwitchCompat.setChecked(position == selectedPosition);
        // In select mode the checkbox mirrors the entry's status flag.
        mHolder.mCheckBox.setChecked(mColorListModeList.get(position).isStatus());
    }

    class MyHolder extends RecyclerView.ViewHolder {
        private SwipeMenuLayout mSwipeMenuLayout;
        private RelativeLayout mRelativeLayout;
        private TextView mTextView1;
        private TextView mTextView2;
        private SwitchCompat mSwitchCompat;
        private AppCompatCheckBox mCheckBox;
        private Button mButton;

        public MyHolder(View view) {
            super(view);
            mSwipeMenuLayout = view.findViewById(R.id.color_rootview_sml);
            mRelativeLayout = view.findViewById(R.id.color_container_rel);
            mTextView1 = view.findViewById(R.id.name_textview);
            mTextView2 = view.findViewById(R.id.delete_textview);
            mSwitchCompat = view.findViewById(R.id.switchCompat);
            mCheckBox = view.findViewById(R.id.select_checkbox);
            mButton = view.findViewById(R.id.btnDelete);
        }
    }

    //设置点击监听
    private OnItemClickListener mOnItemClickListener;

    /**
     * The listener is null by default, and every handler checks for null, so events before this
     * call are dropped.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemSelect(boolean b, int position);

        void onItemCheckedChanged(boolean b, int position);

        void onItemClick(int position);

        void onItemLongClick(int position);

        void onItemDeleteClick(int position);
    }
}
