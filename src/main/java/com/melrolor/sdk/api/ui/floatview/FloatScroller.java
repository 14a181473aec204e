/*
 * Drives a linear scroll animation for a FloatLayout. startScroll primes an Android Scroller and
 * posts this Runnable to the layout. run then re-posts itself on each turn and hands the layout
 * the previous and current offsets. When the Scroller finishes, run calls onScrollFinished.
 */
package com.melrolor.sdk.api.ui.floatview;

import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

public class FloatScroller implements Runnable {

    private int lastX;
    private int lastY;

    private int duration = 250;

    private FloatLayout layout;
    private Scroller scroller;
    
    public FloatScroller(FloatLayout layout) {
        this.layout = layout;
        scroller = new Scroller(layout.getContext(), new LinearInterpolator());
    }

    public void startScrollFromOrigin(int toX, int toY, int duration) {
        startScroll(0, 0, toX, toY, duration);
    }

    public void startScroll(int fromX, int fromY, int toX, int toY, int duration) {
        this.duration = duration;

        // Scroller takes distances here, so the end point is fromX + toX: starting from 10 with a
        // toX of 30 ends at 40.
        scroller.startScroll(fromX, fromY, toX, toY, duration);

        // Drops any pending run, so only one update chain is posted at a time.
        layout.removeCallbacks(this);
        layout.post(this);

        lastX = fromX;
        lastY = fromY;
    }

    public boolean isScrolling() {
        return !scroller.isFinished();
    }

    @Override
    public void run() {
        if (scroller.computeScrollOffset()) {
            int currentX = scroller.getCurrX();
            int currentY = scroller.getCurrY();
            
            layout.onScrollUpdate(lastX, lastY, currentX, currentY);
                    
            // The final frame still returns true, so the finish branch runs on the call after it.
            layout.post(this);

            lastX = currentX;
            lastY = currentY;
        } else {
            layout.removeCallbacks(this);
            layout.onScrollFinished();
        }
    }    
}
