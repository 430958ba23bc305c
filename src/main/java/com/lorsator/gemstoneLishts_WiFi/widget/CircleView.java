package com.lorsator.gemstoneLishts_WiFi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round colour swatch: a filled circle in the colour given to {@link #setColor(int)}, centred in
 * the view and as large as the smaller side allows. A thin grey outline keeps white and very light
 * colours visible on a white background.
 */
public class CircleView extends View {

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFillPaint.setStyle(Paint.Style.FILL);
        // The swatch is white until setColor is called.
        mFillPaint.setColor(Color.WHITE);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setColor(Color.LTGRAY);
        // The outline is 1 dp wide, which is density pixels, for example 3 px at density 3.
        mOutlinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the swatch colour (an ARGB int such as Color.rgb(r, g, b)) and redraws.
     */
    public void setColor(int color) {
        mFillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Padding that leaves no room draws nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // The outline is drawn inside the bounds, so the radius leaves room for half its width.
        float radius = Math.min(width, height) / 2f - mOutlinePaint.getStrokeWidth() / 2f;
        // The fill is drawn first, so the outline stays on top of the fill's edge.
        canvas.drawCircle(cx, cy, radius, mFillPaint);
        canvas.drawCircle(cx, cy, radius, mOutlinePaint);
    }
}
