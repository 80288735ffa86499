/*
 * Lets another object follow the scrolling: after the ScrollView handles each change of position,
 * onScrollChanged forwards the new and old offsets to the one registered listener.
 */
package com.solbenix.myaero.obj;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

// A ScrollView that reports each change of its scroll position to a listener.
public class ObservableScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    /**
     * One listener at most: a later set replaces it, and null stops the reports.
     */
    private ScrollViewListener scrollViewListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // With no listener, it behaves as a plain ScrollView.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
