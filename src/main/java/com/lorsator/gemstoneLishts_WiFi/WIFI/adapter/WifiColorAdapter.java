/*
 * Shows ColorMode entries as numbered circles, each tinted with its RGB values scaled by
 * brightness. In select mode the number label is swapped for a checkbox. setColorModeList replaces
 * the list, the select flag and the DeviceSocket together, then rebinds every row. Listeners are
 * attached once per holder in onCreateViewHolder and read the row index from the view tags that
 * onBindViewHolder sets, so each event reports the position last bound to that holder.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI.adapter;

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
import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;
import com.lorsator.gemstoneLishts_WiFi.bean.ColorMode;
import com.lorsator.gemstoneLishts_WiFi.widget.CircleView;

import java.util.List;

public class WifiColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<ColorMode> mColorModeList;
    private OnCheckedChangeListener mListener;
    /**
     * When true, each row shows its checkbox instead of its text label; the constructor leaves it
     * false until setColorModeList sets it.
     */
    private boolean mSelect;
    private DeviceSocket deviceSocket;


    /**
     * The socket is replaced here too, because its device mode decides how all-zero RGB colors are
     * drawn during the rebind.
     */
    public void setColorModeList(List<ColorMode> colorModeList, boolean b, DeviceSocket deviceSocket) {
        mColorModeList = colorModeList;
        mSelect = b;
        this.deviceSocket = deviceSocket;
        notifyDataSetChanged();
    }

    public WifiColorAdapter(Context context, List<ColorMode> colorModeList, DeviceSocket deviceSocket) {
        mContext = context;
        mColorModeList = colorModeList;
        this.deviceSocket = deviceSocket;
    }

    @Override
    public int getItemCount() {
        // The list is never null-checked, so a null list passed to the constructor or setter fails
        // here.
        return mColorModeList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.color_edit_recyclerview_item_lin, null);
        MyHolder myHolder = new MyHolder(view);
        myHolder.mCircleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mListener != null) {
                    // The Integer tag is the adapter position stored during binding, and select is
                    // always passed as true. Returning true consumes the long press, so no
                    // ordinary click follows it.
                    mListener.onLongItemClick(true, (Integer) view.getTag());
                }
                return true;
            }
        });
        myHolder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mListener != null) {
                    // CompoundButton calls this listener on any state change, including the
                    // setChecked call in onBindViewHolder, so the listener also hears changes made
                    // while binding a recycled holder.
                    mListener.onCheckedChanged(isChecked, (Integer) buttonView.getTag());
                }
            }
        });

        myHolder.mCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mListener != null) {
                    mListener.onLongItemClick(true, (Integer) view.getTag());
                }
                return true;
            }
        });
        return myHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyHolder myHolder = (MyHolder) holder;
        // Tags are refreshed on every bind so that listeners created once per holder read the
        // current position and not the one the holder was created for.
        myHolder.mCircleView.setTag(position);
        myHolder.mCheckBox.setTag(position);
        ColorMode colorMode = mColorModeList.get(position);
        // modes 5 and 6: a color with no RGB part is shown from its white channel
        if ((deviceSocket.getDevice_mode() == 6 || deviceSocket.getDevice_mode() == 5)
                && colorMode.getRed() == 0 && colorMode.getGreen() == 0 && colorMode.getBlue() == 0) {
            // Example: white 200 and brightness 128 give 200*128/255 = 100 after integer division,
            // so the circle is gray (100, 100, 100).
            myHolder.mCircleView.setColor(Color.rgb(colorMode.getWhite() * colorMode.getBrightness() / 255, colorMode.getWhite() * colorMode.getBrightness() / 255, colorMode.getWhite() * colorMode.getBrightness() / 255));
        } else {
            // Each channel is scaled by brightness/255 with truncation. For example, red 255 at
            // brightness 128 gives 128, and brightness 0 gives black.
            myHolder.mCircleView.setColor(Color.rgb(colorMode.getRed() * colorMode.getBrightness() / 255, colorMode.getGreen() * colorMode.getBrightness() / 255, colorMode.getBlue() * colorMode.getBrightness() / 255));
        }
        // Labels are 1-based, so position 0 shows "1".
        myHolder.mTextView.setText(String.valueOf(position + 1));
        myHolder.mCheckBox.setText(String.valueOf(position + 1));
        if (mSelect) {
            myHolder.mTextView.setVisibility(View.GONE);
            myHolder.mCheckBox.setVisibility(View.VISIBLE);
        } else {
            myHolder.mTextView.setVisibility(View.VISIBLE);
            myHolder.mCheckBox.setVisibility(View.GONE);
        }
        // Only a status of exactly 1 checks the box; any other value clears it.
        myHolder.mCheckBox.setChecked(colorMode.getStatus() == 1 ? true : false);
    }

    public void setListener(OnCheckedChangeListener listener) {
        mListener = listener;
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

    public interface OnCheckedChangeListener {
        void onLongItemClick(boolean select, int position);

        void onItemClick(boolean select, int position);

        void onCheckedChanged(boolean check, int position);
    }

}
