/*
 * Forwards each scroll position change to an optional listener after the normal ScrollView
 * handling; with no listener set it behaves like a plain ScrollView.
 */
package com.dranotia.fentevio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import listeners.ScrollViewListener;

public class ScrollViewExt extends ScrollView {

    private ScrollViewListener scrollListener = null;

    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    /**
     * Passing null stops the callbacks.
     */
    public void setScrollViewListener(ScrollViewListener scrollListener) {
        this.scrollListener = scrollListener;
    }

}
