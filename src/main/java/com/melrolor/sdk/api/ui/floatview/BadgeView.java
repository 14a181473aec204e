/*
 * A TextView drawn as a red badge. setBadgeCount writes the text, capped at "99+", and shows or
 * hides the badge, while getBadgeCount parses the number back from that text. The setters return
 * this so they can be chained. bindTarget lays the badge over another view by putting both in a
 * tagged FrameLayout with badgeParams, so setBadgeLayout has to run before binding for its size to
 * take effect.
 */
package com.melrolor.sdk.api.ui.floatview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.util.DeviceUtils;

/**
 * Small count badge laid over a target view. bindTarget wraps the target in a FrameLayout in its
 * parent and adds the badge on top; a count of zero or less hides it.
 */
public class BadgeView extends TextView {

    /**
     * Params used each time the badge is added to a wrapper; by default 16 by 16 dp at the
     * top-right corner.
     */
    private FrameLayout.LayoutParams badgeParams;

    public BadgeView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setIncludeFontPadding(false);
        badgeParams = new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.TOP | Gravity.RIGHT);
        setBadgeStyle(1);
        setVisibility(View.GONE);
    }

    private int dp(int value) {
        return DeviceUtils.dipToPx(getResources(), value);
    }

    public BadgeView setBadgeLayout(int widthDp, int heightDp, int gravity, int marginDp) {
        badgeParams = new FrameLayout.LayoutParams(dp(widthDp), dp(heightDp), gravity);
        badgeParams.setMargins(dp(marginDp), dp(marginDp), dp(marginDp), dp(marginDp));
        // Also set on the view itself, so a plain addView(badge) without params, as FloatLayout
        // does, uses them.
        setLayoutParams(badgeParams);
        return this;
    }

    public BadgeView setBadgeTextSize(int sp) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return this;
    }

    public BadgeView setBadgeCount(int count) {
        // Example: 150 shows "99+" and is visible; 0 or a negative count sets the text but hides
        // the badge.
        setText(count > 99 ? "99+" : String.valueOf(count));
        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        return this;
    }

    public int getBadgeCount() {
        try {
            // "99+" reads back as 99, and a hidden badge reads as 0. Text set by other means that
            // is not a number also gives 0 through the catch.
            return getVisibility() == View.VISIBLE ? Integer.parseInt(getText().toString().replace("+", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Style 1 is a red circle; any other style a red rounded rectangle.
     */
    public BadgeView setBadgeStyle(int style) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        if (style == 1) {
            background.setShape(GradientDrawable.OVAL);
        } else {
            background.setCornerRadius(dp(4));
        }
        setBackground(background);
        return this;
    }

    public BadgeView bindTarget(View target) {
        // Detaches from any earlier host first, since a view may have only one parent.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        // A target that is not attached anywhere cannot be wrapped, so the badge stays detached.
        if (parent == null) {
            return this;
        }
        // The class-object tag marks a wrapper made by an earlier call, so binding to the same
        // target again reuses it instead of nesting another FrameLayout.
        if (parent instanceof FrameLayout && parent.getTag() == BadgeView.class) {
            parent.addView(this, badgeParams);
            return this;
        }
        // The wrapper takes the target's index and layout params so the parent places it exactly
        // where the target was, and the target then fills the wrapper.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout box = new FrameLayout(getContext());
        box.setTag(BadgeView.class);
        parent.addView(box, index, targetParams);
        box.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        box.addView(this, badgeParams);
        return this;
    }
}
