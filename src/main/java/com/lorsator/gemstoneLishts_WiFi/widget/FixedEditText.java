package com.lorsator.gemstoneLishts_WiFi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText with a fixed prefix drawn before the editable text. The prefix is not part of the
 * text: getText() and setText() see only the part after it, and the user cannot delete it.
 */
public class FixedEditText extends EditText {

    private String mFixedText = "";
    /** Left padding before any prefix was added; -1 until setFixedText is first called. */
    private int mBasePaddingLeft = -1;

    public FixedEditText(Context context) {
        super(context);
    }

    public FixedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the prefix shown before the editable text, e.g. "Gemstone"; the left padding grows by
     * the prefix width so the text starts right after it.
     */
    public void setFixedText(String fixedText) {
        // The base is captured only once, so later calls replace the prefix width instead of
        // adding to it.
        if (mBasePaddingLeft < 0) {
            mBasePaddingLeft = getPaddingLeft();
        }
        // null clears the prefix, and the padding returns to the base.
        mFixedText = fixedText == null ? "" : fixedText;
        // Rounded up so the padding is never narrower than the drawn prefix.
        int prefixWidth = (int) Math.ceil(getPaint().measureText(mFixedText));
        setPadding(mBasePaddingLeft + prefixWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mFixedText stays empty until setFixedText is called, so mBasePaddingLeft is never -1
        // when the prefix is drawn.
        if (!TextUtils.isEmpty(mFixedText)) {
            Paint paint = getPaint();
            // The prefix takes the current text colour, so it matches the text in every state.
            paint.setColor(getCurrentTextColor());
            // The canvas follows the text's horizontal scroll; adding it back keeps the prefix still.
            canvas.drawText(mFixedText, mBasePaddingLeft + getScrollX(), getBaseline(), paint);
        }
    }
}
