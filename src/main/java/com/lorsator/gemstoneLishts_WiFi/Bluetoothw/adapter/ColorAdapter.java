/*
 * Shows a numbered list of colour entries as swatches, each scaled by its brightness, and passes
 * long presses and checkbox changes to a single listener. The owner supplies the list and a select
 * flag through setColorModeList, which rebinds every row. In select mode each row shows a checkbox
 * instead of a number label. Listeners are attached once per view holder in onCreateViewHolder and
 * find their row through the position stored as a view tag at bind time. Swatch colours depend on
 * the model number read from ConfigModelDB on each bind.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorMode;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.widget.CircleView;

import java.util.List;

/**
 * 颜色调节适配器
 */

public class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, held as given, so changes made to it elsewhere show only after
     * notifyDataSetChanged or setColorModeList.
     */
    private List<ColorMode> mColorModeList;
    private Context mContext;
    /**
     * When true, rows show a checkbox; when false, they show a plain number label. It stays false
     * until setColorModeList sets it.
     */
    private boolean mSelect;

    /**
     * Queried on every bind for the current model number, which chooses between white-based and
     * RGB-based swatch colours.
     */
    ConfigModelDB mConfigModelDB;

    /**
     * Replaces the list and the select flag together and redraws all rows, since either change can
     * alter every row.
     */
    public void setColorModeList(List<ColorMode> colorModeList, boolean b) {
        mColorModeList = colorModeList;
        mSelect = b;
        notifyDataSetChanged();
    }

    public ColorAdapter(Context context, List<ColorMode> colorModeList) {
        mContext = context;
        mColorModeList = colorModeList;
        mConfigModelDB = new ConfigModelDB(context);
    }

    @Override
    public int getItemCount() {
        return mColorModeList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.color_edit_recyclerview_item_lin, null);
        MyHolder mHolder = new MyHolder(view);
        // The long-press handlers on the swatch and on the checkbox both report true as the select
        // argument, plus the tagged position. They return true to consume the press, so no click
        // follows.
        mHolder.mCircleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mListener != null) {
                    mListener.onLongItemClick(true, (int) view.getTag());
                }
                return true;
            }
        });
        // Fires for user taps, and also for the setChecked call in onBindViewHolder whenever that
        // call actually changes the state.
        mHolder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (mListener != null) {
                    mListener.onCheckedChanged(b, (int) compoundButton.getTag());
                }
            }
        });
        mHolder.mCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mListener != null) {
                    mListener.onLongItemClick(true, (int) view.getTag());
                }
                return true;
            }
        });
        return mHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        MyHolder mHolder = (MyHolder) holder;
        // The tags are set before setChecked below, so a listener fired during binding reads this
        // row's position rather than the one a recycled view held before.
        mHolder.mCircleView.setTag(position);
        mHolder.mCheckBox.setTag(position);
        ColorMode mColorMode = mColorModeList.get(position);
        Logger.w("改变颜色====>" + mColorMode.getRed() + "/" + mColorMode.getGreen()
                + "/" + mColorMode.getBlue() + "/" + mColorMode.getWhite() + "/" + mColorMode.getBrightness());
        // In model 5 or 6, an entry whose three RGB channels are all zero is drawn as grey from
        // its white channel; every other case uses RGB.
        if ((mConfigModelDB.getConfigModel().getModel() == 5 || mConfigModelDB.getConfigModel().getModel() == 6)
                && mColorMode.getRed() == 0 && mColorMode.getGreen() == 0 && mColorMode.getBlue() == 0) {
            // Each channel is scaled by brightness/255 with integer division. For example, white
            // 200 at brightness 128 gives 200*128/255 = 100; brightness 255 keeps the value and
            // brightness 0 gives black.
            mHolder.mCircleView.setColor(Color.rgb(mColorMode.getWhite() * mColorMode.getBrightness() / 255,
                    mColorMode.getWhite() * mColorMode.getBrightness() / 255,
                    mColorMode.getWhite() * mColorMode.getBrightness() / 255));
        } else {
            mHolder.mCircleView.setColor(Color.rgb(mColorMode.getRed() * mColorMode.getBrightness() / 255,
                    mColorMode.getGreen() * mColorMode.getBrightness() / 255,
                    mColorMode.getBlue() * mColorMode.getBrightness() / 255));
        }
        // Labels are one-based: position 0 shows "1".
        mHolder.mTextView.setText(String.valueOf(position + 1));
        mHolder.mCheckBox.setText(String.valueOf(position + 1));
        if (mSelect) {
            mHolder.mTextView.setVisibility(View.GONE);
            mHolder.mCheckBox.setVisibility(View.VISIBLE);
        } else {
            mHolder.mTextView.setVisibility(View.VISIBLE);
            mHolder.mCheckBox.setVisibility(View.GONE);
        }
        // Status 1 means checked, and any other value unchecks. Because the listener is already
        // attached, a state change here reaches mListener.onCheckedChanged for this position.
        mHolder.mCheckBox.setChecked(mColorMode.getStatus() == 1);
    }

    class MyHolder extends RecyclerView.ViewHolder {
        private CircleView mCircleView;
        private TextView mTextView;
        private AppCompatCheckBox mCheckBox;

        public MyHolder(View view) {
            super(view);
            mCircleView = view.findViewById(R.id.circle_view);
            mTextView = view.findViewById(R.id.pixels_textview);
            mCheckBox = view.findViewById(R.id.color_checkBox);
        }

    }

    /**
     * Single callback target; while it is null, every handler above does nothing.
     */
    private OnCheckedChangeListener mListener;

    public void setListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean select, int position);

        void onItemClick(boolean select, int position);

        void onLongItemClick(boolean select, int position);
    }
}
