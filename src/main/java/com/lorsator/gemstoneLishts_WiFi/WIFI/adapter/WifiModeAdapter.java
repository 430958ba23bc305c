package com.lorsator.gemstoneLishts_WiFi.WIFI.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Rows of the mode drop-down list (WifiModePopupWindow): one image per row, given as drawable or
 * mipmap resource ids such as the other_m* mode pictures.
 */
public class WifiModeAdapter extends BaseAdapter {

    private Context mContext;
    private int[] mImageIds;

    public WifiModeAdapter(Context context, int[] imageIds) {
        mContext = context;
        mImageIds = imageIds;
    }

    @Override
    public int getCount() {
        return mImageIds.length;
    }

    /**
     * Returns the image resource id of the row.
     */
    @Override
    public Object getItem(int position) {
        return mImageIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            float density = mContext.getResources().getDisplayMetrics().density;
            int padding = Math.round(6 * density);
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, Math.round(44 * density)));
            imageView.setMinimumWidth(Math.round(160 * density));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(padding, padding, padding, padding);
        }
        imageView.setImageResource(mImageIds[position]);
        return imageView;
    }
}
