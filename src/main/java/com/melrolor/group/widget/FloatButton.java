/*
 * Shows a draggable label in its own window stacked on an Activity, added through the
 * WindowManager as a child dialog window of that activity. It starts at the left edge, a quarter
 * of the screen height down. onTouch moves the window while the finger is more than 10px from the
 * press point and reports a click on release otherwise; dismiss removes the window.
 */
package com.melrolor.group.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FloatButton extends FrameLayout implements View.OnTouchListener {
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private boolean isClick;
    private View.OnClickListener clickListener;
    /**
     * Raw screen coordinates of the press; they are not updated during a move, so the 10px test
     * always measures from the press point.
     */
    private int lastX, lastY;

    public FloatButton(Activity activity, View.OnClickListener clickListener) {
        super(activity);
        this.clickListener = clickListener;
        TextView txt = new TextView(activity);
        LayoutParams txtParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        txt.setLayoutParams(txtParams);
        txt.setText("");
        txt.setAlpha(0.8f);
        txt.setTextSize(18);
        txt.setTextColor(getResources().getColor(android.R.color.white));
        txt.setPadding(6, 20, 6, 20);
        txt.setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
        addView(txt);
        setOnTouchListener(this);

        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so the activity keeps key input; not touch modal, so touches outside
        // reach the windows behind; no layout limits, so the window may extend past the screen
        // edges.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.x = 0;
        layoutParams.y = metrics.heightPixels / 4;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        // Taken from the activity's decor view, so that view must already be attached to its
        // window when this is built.
        layoutParams.token = activity.getWindow().getDecorView().getWindowToken();
        windowManager.addView(this, layoutParams);
    }

    public void dismiss() {
        try {
            windowManager.removeViewImmediate(this);
            // Cleared after removal; a second call then fails inside the try and only prints the
            // error.
            windowManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) ev.getRawX();
                lastY = (int) ev.getRawY();
                isClick = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // staying within 10px of the press point still counts as a click
                int x = (int) ev.getRawX();
                int y = (int) ev.getRawY();
                if (Math.abs(lastX - x) > 10 || Math.abs(lastY - y) > 10) {
                    // Places the window so its bottom-right corner sits under the finger: at raw
                    // (500, 800) with a 60x100 button the window moves to (440, 700).
                    layoutParams.x = (int) ev.getRawX() - getWidth();
                    layoutParams.y = (int) ev.getRawY() - getHeight();
                    windowManager.updateViewLayout(this, layoutParams);
                    isClick = false;
                } else {
                    // Coming back within 10px of the press point makes the gesture a click again.
                    isClick = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastX = (int) ev.getRawX();
                lastY = (int) ev.getRawY();
                // A cancel only records the position; only a real release fires the listener.
                if (isClick && ev.getAction() == MotionEvent.ACTION_UP) {
                    clickListener.onClick(FloatButton.this);
                }
                break;
        }
        // Returning false leaves the event unconsumed for the view's own handling.
        return false;
    }
}
