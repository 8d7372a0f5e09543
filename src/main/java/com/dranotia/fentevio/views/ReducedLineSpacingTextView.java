/*
 * Measures like a TextView, then adds back any amount by which the paint's font line spacing
 * exceeds the view's line height; for example, 40 px against 32 px adds 8 px to the measured
 * height.
 */
package com.dranotia.fentevio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ReducedLineSpacingTextView extends TextView {

    public ReducedLineSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int lineHeightFromPaint = this.getPaint().getFontMetricsInt(null);
        int actLineHeight = this.getLineHeight();

        int diff = lineHeightFromPaint - actLineHeight;
        if (diff > 0) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + diff);
        }
    }
}
