/*
 * Shows preset colours as swatches, one ImageView per entry, and gives the entry at a chosen
 * position a different background. An entry whose red, green and blue are all -1 is shown as an
 * add icon on white instead of a colour. setStaticColors replaces the list and the highlighted
 * position together and rebinds every row. Swatch colours depend on the model number fetched from
 * ConfigModelDB on each bind.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.StaticColor;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;

import java.util.List;

/**
 * 预置颜色适配器
 */

public class StaticColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<StaticColor> mStaticColors;
    private Context mContext;

    /**
     * The default -1 highlights nothing, since positions start at 0.
     */
    private int mPosition = -1;
    private ConfigModelDB mConfigModelDB;

    public StaticColorAdapter(Context context, List<StaticColor> staticColors) {
        mContext = context;
        mStaticColors = staticColors;
        mConfigModelDB = new ConfigModelDB(context);
    }

    public void setStaticColors(List<StaticColor> staticColors, int position) {
        mStaticColors = staticColors;
        mPosition=position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mStaticColors.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.static_color_recyclerview_item_rel, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder mHolder = (MyViewHolder) holder;
        StaticColor mStaticColor = mStaticColors.get(position);
        // Masking with 0xff maps a signed value into 0..255, so -1 becomes 255 and -56 becomes
        // 200. Brightness is not masked.
        int red = (mStaticColor.getRed() & 0xff);
        int green = (mStaticColor.getGreen() & 0xff);
        int blue = (mStaticColor.getBlue() & 0xff);
        int white = (mStaticColor.getWhite() & 0xff);
        int brightness = mStaticColor.getBrightness();
        // The -1 check uses the raw getter values, before masking. This is how it detects the
        // add-slot marker, which the masked values would show as 255.
        if (mStaticColor.getRed() == -1 && mStaticColor.getGreen() == -1 && mStaticColor.getBlue() == -1) {
            mHolder.mImageView.setImageResource(R.mipmap.add);
            mHolder.mImageView.setBackgroundColor(Color.rgb(255, 255, 255));
        } else {
            mHolder.mImageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.transparent_shape1));
            if ((mConfigModelDB.getConfigModel().getModel() == 5 || mConfigModelDB.getConfigModel().getModel() == 6)
                    && red == 0 && green == 0 && blue == 0) {
                // The white channel is scaled by brightness/255 with integer division. For
                // example, white 255 at brightness 100 gives 100 on each channel, a grey.
                mHolder.mImageView.setBackgroundColor(Color.rgb(white * brightness / 255, white * brightness / 255, white * brightness / 255));
            } else {
                mHolder.mImageView.setBackgroundColor(Color.rgb(red * brightness / 255, green * brightness / 255, blue * brightness / 255));
            }
        }
        // Both branches set a background, so a recycled row never keeps the highlight from its
        // previous position.
        if(mPosition==position){
            mHolder.mRelativeLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext,R.drawable.transparent_shape2));
        }else {
            mHolder.mRelativeLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext,R.drawable.transparent_shape1));
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mRelativeLayout;
        private ImageView mImageView;

        public MyViewHolder(View view) {
            super(view);
            mRelativeLayout = view.findViewById(R.id.custom_color_container_lin);
            mImageView = view.findViewById(R.id.custom_color_imageview);
        }
    }
}
