/*
 * Shows saved static colors as swatches. An entry with -1 in all three RGB channels is an add slot
 * and shows an add image on white. Other entries are painted with RGB scaled by brightness, and in
 * device modes 5 and 6 an all-zero RGB is painted as a warm tint scaled by brightness. The entry
 * at mPosition gets a different frame drawable, and setStaticColors replaces the list, the
 * selection and the socket, then rebinds.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI.adapter;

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
import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;
import com.lorsator.gemstoneLishts_WiFi.bean.StaticColor;

import java.util.List;

public class WifiStaticColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<StaticColor> mStaticColors;

    /**
     * -1 matches no row, so every swatch gets the plain frame until setStaticColors supplies an
     * index.
     */
    private int mPosition = -1;

    private DeviceSocket deviceSocket;


    public void setStaticColors(List<StaticColor> staticColors, int position, DeviceSocket deviceSocket) {
        mStaticColors = staticColors;
        mPosition = position;
        this.deviceSocket = deviceSocket;
        notifyDataSetChanged();
    }

    public WifiStaticColorAdapter(Context context, List<StaticColor> staticColors, DeviceSocket deviceSocket) {
        mContext = context;
        mStaticColors = staticColors;
        this.deviceSocket = deviceSocket;
    }

    @Override
    public int getItemCount() {
        // The list is never null-checked, so a null list fails here.
        return mStaticColors.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.static_color_recyclerview_item_rel, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        StaticColor staticColor = mStaticColors.get(position);
        int red = staticColor.getRed();
        int green = staticColor.getGreen();
        int blue = staticColor.getBlue();
        int b = staticColor.getBrightness();
        // All three channels must be -1 for the add slot; an entry with only some channels at -1
        // goes to the painted branch.
        if (red == -1 && green == -1 && blue == -1) {
            myViewHolder.mImageView.setImageResource(R.mipmap.add);
            myViewHolder.mImageView.setBackgroundColor(Color.rgb(255, 255, 255));
        } else {
            // The image is reset on every bind because a recycled holder that last showed the add
            // slot would otherwise keep the add image over a color.
            myViewHolder.mImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.transparent_shape1));
            // modes 5 and 6: a color with no RGB part is shown as a warm white tint
            if ((deviceSocket.getDevice_mode() == 6 || deviceSocket.getDevice_mode() == 5) && red == 0 && green == 0 && blue == 0) {
                // Example: brightness 200 gives (200, 189, 145), since 200*242/255 = 189 and
                // 200*185/255 = 145 after truncation. Full brightness 255 gives (255, 242, 185).
                myViewHolder.mImageView.setBackgroundColor(Color.rgb(b * 255 / 255, b * 242 / 255, b * 185 / 255));
            } else {
                // Example: RGB (255, 128, 0) at brightness 128 gives (128, 64, 0).
                myViewHolder.mImageView.setBackgroundColor(Color.rgb(red * b / 255, green * b / 255, blue * b / 255));
            }
        }

        // Both branches set a frame, so a recycled holder never keeps a highlight from its earlier
        // position.
        if (mPosition == position) {
            myViewHolder.mRelativeLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.transparent_shape2));
        } else {
            myViewHolder.mRelativeLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.transparent_shape1));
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
