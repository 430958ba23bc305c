/*
 * Shows named ColorListMode entries as swipeable rows with a delete button, plus a switch in
 * normal mode or a checkbox in select mode. One selectedPosition, set from outside, decides which
 * row's switch is on and which row's checkbox may be checked. Listeners are installed once per
 * holder and read the row index from tags set during binding. They forward body taps, long
 * presses, delete presses and switch taps to OnItemClickListener.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI.adapter;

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

public class WifiColorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context mContext;
    private List<ColorListMode> mColorListModeList;
    private OnItemClickListener mOnItemClickListener;

    private boolean mSelect;
    private boolean mBoolean;

    /**
     * -1 matches no row, so every switch and checkbox binds unchecked.
     */
    private int selectedPosition = -1;//选中的位置

    /**
     * A full rebind is needed because both the previously selected row and the new one change
     * state.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public WifiColorListAdapter(Context context, List<ColorListMode> colorListModeList, boolean select) {
        mContext = context;
        mSelect = select;
        mColorListModeList = colorListModeList;
    }


    /**
     * selectedPosition is kept as is, so it now indexes into the new list.
     */
    public void setColorListModeList(List<ColorListMode> colorListModeList, boolean b) {
        mColorListModeList = colorListModeList;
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
        MyHolder myHolder = new MyHolder(view);
        myHolder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick((Integer) view.getTag());
                }

            }
        });
        myHolder.mRelativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemLongClick((Integer) view.getTag());
                }
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                return true;
            }
        });
        myHolder.mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The position comes from the button's own tag, which is set alongside the
                    // row's tag on each bind.
                    mOnItemClickListener.onItemDeleteClick((Integer) v.getTag());

                }

            }
        });

        // A click listener is used rather than a check-change listener, so the setChecked call
        // during binding reports nothing. The switch has already toggled when onClick runs, so
        // isChecked gives the new state.
        myHolder.mSwitchCompat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.w("ColorListActivity/onClick-->" + view);
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemCheckedChanged(((SwitchCompat) view).isChecked(), (Integer) view.getTag());

                }
            }
        });
        return myHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyHolder myHolder = (MyHolder) holder;
        // Track and thumb drawables are fetched and set again on every bind.
        myHolder.mSwitchCompat.setTrackDrawable(ContextCompat.getDrawable(mContext, R.drawable.common_switchcompat_track_selector));
        myHolder.mSwitchCompat.setThumbDrawable(ContextCompat.getDrawable(mContext, R.drawable.common_switchcompat_thumb_shape));

        // Swiping is off in select mode and on otherwise, so a recycled holder swipes again after
        // leaving select mode.
        myHolder.mSwipeMenuLayout.setSwipeEnable(!mSelect);
        myHolder.mRelativeLayout.setTag(position);
        myHolder.mButton.setTag(position);
        myHolder.mSwitchCompat.setTag(position);
        myHolder.mTextView1.setText(mColorListModeList.get(position).getName());
        // Exactly one of the switch and the checkbox is visible, depending on select mode.
        myHolder.mSwitchCompat.setVisibility(mSelect ? View.GONE : View.VISIBLE);
        myHolder.mCheckBox.setVisibility(mSelect ? View.VISIBLE : View.GONE);
        // The switch shows only what selectedPosition says. A user toggle lasts until the next
        // rebind unless the caller updates selectedPosition to match.
        myHolder.mSwitchCompat.setChecked(position == selectedPosition ? true : false);
        // The selected row's checkbox shows its mode's status, so a tap that deselects it clears
        // the check and a rebind keeps it.
        myHolder.mCheckBox.setChecked(position == selectedPosition && mColorListModeList.get(position).isStatus() ? true : false);

    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    class MyHolder extends RecyclerView.ViewHolder {

        private SwipeMenuLayout mSwipeMenuLayout;
        private RelativeLayout mRelativeLayout;
        private TextView mTextView1, mTextView2;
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

    public interface OnItemClickListener {

        void onItemSelect(boolean select, int position);

        void onItemClick(int position);

        void onItemCheckedChanged(boolean check, int position);

        void onItemLongClick(int position);

        void onItemDeleteClick(int pos);
    }
}
