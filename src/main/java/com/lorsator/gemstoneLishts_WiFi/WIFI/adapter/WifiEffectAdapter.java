/*
 * Draws each effect entry, a comma-separated string of color values, as a solid-colored bitmap
 * strip, and outlines the entry at mPosition with a black stroke. Cell width is the given total
 * width minus two stroke widths, split evenly among the entries, and is recomputed when the list
 * changes; cell height comes from a fixed dimension. setList replaces the list, the highlighted
 * index and the socket together, then rebinds.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;

import java.util.List;

public class WifiEffectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<String> mList;

    /**
     * Stays 0 while the list is empty, which causes no bitmap to be created because no row is
     * bound then.
     */
    private int width =0;
    private int height = 0;
    private int totalWidth = 0;

    private DeviceSocket deviceSocket;

    private Paint mPaint;
    /**
     * -1 matches no row, so nothing is outlined until setList supplies an index.
     */
    private int mPosition = -1;

    public WifiEffectAdapter(Context context, List<String> list,int width, int height, DeviceSocket deviceSocket) {
        mContext = context;
        this.deviceSocket = deviceSocket;
        mList = list;
        totalWidth = width;
        if (mList.size() != 0){
            // Example: a total width of 1000 px, an x2 dimension of 4 px and 5 entries give (1000
            // - 8) / 5 = 198 px. The remainder is dropped by integer division.
            this.width = (totalWidth-mContext.getResources().getDimensionPixelOffset(R.dimen.x2)*2)/mList.size();
        }

        this.height = mContext.getResources().getDimensionPixelOffset(R.dimen.x30);

        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke uses the same x2 dimension that is subtracted twice from the total width.
        mPaint.setStrokeWidth(mContext.getResources().getDimensionPixelOffset(R.dimen.x2));
    }

    /**
     * If the new list is empty, the width from the previous list is kept.
     */
    public void setList(List<String> list, int position, DeviceSocket deviceSocket) {
        if (list.size() != 0){
            width = (totalWidth-mContext.getResources().getDimensionPixelOffset(R.dimen.x2)*2)/list.size();
        }
        mList = list;
        mPosition = position;
        this.deviceSocket = deviceSocket;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.effect_recyclerview_item_view, null);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String str = mList.get(position);
        // Every entry needs at least three integer fields, and a fourth whenever modes 5 or 6 meet
        // an all-zero RGB. Integer.valueOf throws on a missing, blank or non-numeric field.
        String[] strs = str.split(",");
        // A new bitmap of the current cell size is allocated on every bind.
        Bitmap bitmap = Bitmap.createBitmap(width , height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // modes 5 and 6: an entry with no RGB part is drawn from its white value
        if (deviceSocket.getDevice_mode() == 6 || deviceSocket.getDevice_mode() == 5) {
            // Example: "0,0,0,180" in mode 5 fills gray (180, 180, 180), while "255,0,0,180" fills
            // pure red. No brightness scaling is applied here.
            if (Integer.valueOf(strs[0])==0 && Integer.valueOf(strs[1])==0 && Integer.valueOf(strs[2])==0){
                canvas.drawColor(Color.rgb(Integer.valueOf(strs[3]), Integer.valueOf(strs[3]), Integer.valueOf(strs[3])));
            }else {
                canvas.drawColor(Color.rgb(Integer.valueOf(strs[0]), Integer.valueOf(strs[1]), Integer.valueOf(strs[2])));
            }
        }else {
            canvas.drawColor(Color.rgb(Integer.valueOf(strs[0]), Integer.valueOf(strs[1]), Integer.valueOf(strs[2])));
        }
        if (position == mPosition){
            // A STROKE paint is centered on the rectangle's edges, so only the inner half of the
            // stroke falls inside the bitmap.
            canvas.drawRect(0,0,width,height,mPaint);
        }
        MyHolder myHolder = (MyHolder) holder;
        myHolder.mImageView.setImageBitmap(bitmap);
    }

    class MyHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;

        public MyHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.effect_imageview);
        }
    }
}
