package com.melrolor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolor.sdk.api.ui.activity.BaseActivity;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.stub.StubServer;

import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Waits for the network and the main looper in Robolectric tests. */
public final class TestSupport {
    private TestSupport() {}

    public static StubServer server() {
        return StubServer.get();
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Finishes an SDK window an earlier test left open (SdkUiManager.login would reuse it). */
    public static void finishWindow() {
        if (BaseActivity.getCurrent() != null) {
            BaseActivity.getCurrent().finish();
        }
    }

    /** Taps v once 400 ms have passed since the last tap CommonUtils.isFastClick let through (it ignores faster ones). */
    public static void tap(View v) {
        waitFor(() -> System.currentTimeMillis() - ReflectionHelpers.<Long>getStaticField(CommonUtils.class, "lastClickTime") >= 400);
        v.performClick();
    }

    /** Clicks the first text view under root that shows text, then lets the main looper run. */
    public static void click(View root, String text) {
        View found = find(root, text);
        assertNotNull(text, found);
        found.performClick();
        waitFor(() -> true);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
