/*
 * A FrameLayout holding a round TextView and a BadgeView, placed over an activity's content view,
 * that takes every touch itself. onTouchEvent tells a tap from a drag using the system touch slop.
 * A drag moves the view with setX and setY; on release, dockToSide starts a FloatScroller scroll
 * toward the nearer side edge. onScrollUpdate applies each scroll step and onScrollFinished
 * records the final position in static fields, which show reads to restore it, even on another
 * instance.
 */
package com.melrolor.sdk.api.ui.floatview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.util.DeviceUtils;

/**
 * The floating ball over the game's content view: drag to move, released it docks to the nearest
 * side (FloatScroller), a tap runs the click listener. A BadgeView shows the unread count.
 */
public class FloatLayout extends FrameLayout {

    /**
     * -1 means no position has been saved yet; show then uses x 0 and y 120 dp.
     */
    private static float savedX = -1;
    private static float savedY = -1;

    private final TextView ball;
    private final BadgeView badge;
    private final FloatScroller scroller;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float startX;
    private float startY;
    private boolean dragging;

    public FloatLayout(Context context) {
        super(context);
        int size = dp(48);
        ball = new TextView(context);
        ball.setText("中心");
        ball.setTextColor(Color.WHITE);
        ball.setGravity(Gravity.CENTER);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(Color.parseColor("#ff8338"));
        ball.setBackground(round);
        addView(ball, new LayoutParams(size, size, Gravity.CENTER));
        // The 15 dp badge has zero margin and sits at the top-right corner of the box, which is
        // larger than the ball.
        badge = new BadgeView(context).setBadgeLayout(15, 15, Gravity.TOP | Gravity.RIGHT, 0).setBadgeTextSize(10).setBadgeStyle(1);
        addView(badge);
        scroller = new FloatScroller(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 6 dp larger than the 48 dp ball, so the centred ball leaves a corner where the badge can
        // overlap its edge.
        setLayoutParams(new LayoutParams(size + dp(6), size + dp(6)));
    }

    private int dp(int value) {
        return DeviceUtils.dipToPx(getResources(), value);
    }

    /**
     * Adds the ball to the activity's content view (once), at its last position.
     */
    public void show(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // When already inside this content view, only the position and visibility are refreshed;
        // otherwise the view is moved over from its previous parent.
        if (getParent() != content) {
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            content.addView(this);
        }
        setX(savedX < 0 ? 0 : savedX);
        setY(savedY < 0 ? dp(120) : savedY);
        setVisibility(View.VISIBLE);
        // Keeps it above views added to the content view after it.
        bringToFront();
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void remove() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public void setBadgeCount(int count) {
        badge.setBadgeCount(count);
    }

    public BadgeView getBadge() {
        return badge;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event means the children never receive touches, so the whole layout
        // acts as one handle.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view itself moves during the drag,
                // which would shift any view-relative reference point.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = getX();
                startY = getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Once dragging starts it stays on for the rest of the gesture. Example: with a
                // slop of 8 px, a 5 px move does not move the view, and releasing then counts as a
                // click.
                if (dragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    dragging = true;
                    setX(startX + dx);
                    setY(startY + dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dockToSide();
                } else {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void dockToSide() {
        View parent = (View) getParent();
        int parentWidth = parent == null ? 0 : parent.getWidth();
        // Example: a parent 1080 wide and a view 162 wide at x 300 has its centre at 381 < 540, so
        // toX is 0 and the scroll is -300. At x 700 the centre is 781, so toX is 918.
        float toX = getX() + getWidth() / 2f < parentWidth / 2f ? 0 : parentWidth - getWidth();
        // Only x is scrolled; y stays where the finger left it, and the scroll lasts 250 ms.
        scroller.startScrollFromOrigin((int) (toX - getX()), 0, 250);
    }

    void onScrollUpdate(int lastX, int lastY, int currX, int currY) {
        // Applies the difference between two successive scroller positions, so each step moves the
        // view relative to where it currently is.
        setX(getX() + currX - lastX);
        setY(getY() + currY - lastY);
    }

    void onScrollFinished() {
        // The position is stored only here, so a tap saves nothing and a drag is kept only once
        // this is called.
        savedX = getX();
        savedY = getY();
    }
}
