/*
 * Draws a strip of colour cells, one per comma-separated colour string, that together fill a given
 * total width, with a black outline on one chosen cell or on all of them. Each cell is a new
 * bitmap painted in onBindViewHolder and set on the row's ImageView. setList replaces the strings,
 * the outlined position and the outline-all flag, then recomputes the cell width from the new
 * count. The config model is read once in the constructor, so a later change to it is not seen by
 * this adapter.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter;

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
import com.lorsator.gemstoneLishts_WiFi.bean.ConfigModel;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;

import java.util.List;

/**
 * 效果颜色列表适配器
 */

public class EffectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<String> mList;
    private ConfigModel mConfigModel;
    private Context mContext;
    private int width = 0;
    private int height = 0;
    private int totalWidth = 0;
    /**
     * The default -1 outlines no cell when isAll is false.
     */
    private int mPosition = -1;
    private boolean isAll = false;
    private Paint mPaint;

    public EffectAdapter(Context context, List<String> list, int x, int y, boolean all) {
        mContext = context;
        mConfigModel = new ConfigModelDB(mContext).getConfigModel();
        mList = list;
        totalWidth = x;
        if (mList.size() != 0) {
            // Each cell gets the total width minus two x2 margins, split evenly with integer
            // division. For example, a total of 1000 px and x2 of 4 px over 5 entries gives
            // (1000-8)/5 = 198. An empty list skips this step to avoid dividing by zero, and it
            // has no rows to bind.
            width = (totalWidth - mContext.getResources().getDimensionPixelOffset(R.dimen.x2) * 2) / mList.size();
        }
        height = mContext.getResources().getDimensionPixelOffset(R.dimen.x30);
        isAll = all;
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke width equals the x2 margin. A stroke is centred on the rectangle edge, so
        // about half of it falls inside the bitmap.
        mPaint.setStrokeWidth(mContext.getResources().getDimensionPixelOffset(R.dimen.x2));
    }

    public void setList(List<String> list, int position, boolean all) {
        if (list.size() != 0) {
            width = (totalWidth - mContext.getResources().getDimensionPixelOffset(R.dimen.x2) * 2) / list.size();
        }
        mList = list;
        isAll = all;
        mPosition = position;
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The fields are red, green, blue and then white. Each must parse as an integer, and at
        // least three fields are needed, four when the white branch is taken.
        String[] s = mList.get(position).split(",");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bitmap);
        // For model 5 and above, an entry with all RGB fields at zero is painted grey from the
        // white field. Otherwise RGB is used directly, without any brightness scaling.
        if (mConfigModel.getModel() >= 5) {
            if (Integer.valueOf(s[0]) == 0 && Integer.valueOf(s[1]) == 0 && Integer.valueOf(s[2]) == 0) {
                mCanvas.drawColor(Color.rgb(Integer.valueOf(s[3]), Integer.valueOf(s[3]), Integer.valueOf(s[3])));
            } else {
                mCanvas.drawColor(Color.rgb(Integer.valueOf(s[0]), Integer.valueOf(s[1]), Integer.valueOf(s[2])));
            }
        } else {
            mCanvas.drawColor(Color.rgb(Integer.valueOf(s[0]), Integer.valueOf(s[1]), Integer.valueOf(s[2])));
        }
        // When isAll is true every cell is outlined; otherwise only the cell at mPosition gets the
        // outline.
        if (isAll) {
            mCanvas.drawRect(0, 0, width, height, mPaint);
        } else {
            if (!isAll && position == mPosition) {
                mCanvas.drawRect(0, 0, width, height, mPaint);
            }
        }
        MyHolder effectHolder = (MyHolder) holder;
        effectHolder.mImageView.setImageBitmap(bitmap);
    }

    class MyHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;

        public MyHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.effect_imageview);
        }
    }
}
