/*
 * Takes a scroll view together with its new and old x and y offsets.
 */
package listeners;

import com.dranotia.fentevio.views.ScrollViewExt;

public interface ScrollViewListener {
    void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldX, int oldY);
}
