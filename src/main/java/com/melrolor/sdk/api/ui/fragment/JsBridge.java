/*
 * Every bridge method funnels through post, which drops the call when there is no listener and
 * otherwise runs the matching UrlListener method on the main thread. If the caller is already on
 * the main thread the listener runs inline, before the bridge method returns. From any other
 * thread it is queued, and the bridge method returns first. The void methods give the page nothing
 * back. onCheckAction is the only one that blocks its caller until the main thread has produced an
 * answer.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The "JSModel" object of ProgressWebView. The page's script calls arrive on the WebView's bridge
 * thread; each one is posted to the main thread and handed to the UrlListener method of the same
 * name. Calls are dropped when there is no listener.
 */
public class JsBridge {
    /**
     * May be null. Each bridge method then does nothing, and onCheckAction answers false.
     */
    private final UrlListener listener;
    /**
     * Bound to the main looper when the bridge is built, so posts from any thread run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public JsBridge(UrlListener listener) {
        this.listener = listener;
    }

    /**
     * Runs inline on the main thread so the call keeps its place relative to the caller's own
     * work. Elsewhere it only queues, so the bridge method returns before the listener has run.
     */
    private void post(Runnable action) {
        if (listener == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            handler.post(action);
        }
    }

    @JavascriptInterface
    public void onPageEvent(final String url, final boolean isLogin) {
        // The arguments are final captures, so the queued lambda sees the values of this call even
        // when it runs later.
        post(() -> listener.onPageEvent(url, isLogin));
    }

    @JavascriptInterface
    public void onCloseAction() {
        post(() -> listener.onCloseAction());
    }

    @JavascriptInterface
    public void onShowLoading() {
        post(() -> listener.onShowLoading());
    }

    @JavascriptInterface
    public void onHideLoading() {
        post(() -> listener.onHideLoading());
    }

    @JavascriptInterface
    public void onNavigate(final int unreadCount) {
        post(() -> listener.onNavigate(unreadCount));
    }

    @JavascriptInterface
    public void onOpenWeb(final String title, final String url) {
        post(() -> listener.onOpenWeb(title, url));
    }

    @JavascriptInterface
    public void onRefresh() {
        post(() -> listener.onRefresh());
    }

    @JavascriptInterface
    public void onFinish() {
        post(() -> listener.onFinish());
    }

    @JavascriptInterface
    public void onOpenScheme(final String scheme) {
        post(() -> listener.onOpenScheme(scheme));
    }

    @JavascriptInterface
    public void onOpenTarget(final String target) {
        post(() -> listener.onOpenTarget(target));
    }

    @JavascriptInterface
    public void onSaveData(final String data) {
        post(() -> listener.onSaveData(data));
    }

    @JavascriptInterface
    public void onReportEvent(final String event) {
        post(() -> listener.onReportEvent(event));
    }

    @JavascriptInterface
    public void onSendRequest(final String payOrderId) {
        post(() -> listener.onSendRequest(payOrderId));
    }

    /** The page waits for the answer: the main thread runs the check, at most 3 s. */
    @JavascriptInterface
    public boolean onCheckAction(final String url, final boolean showToast) {
        if (listener == null) return false;
        // The FutureTask is itself a Runnable, so post can run or queue it while this thread waits
        // on its result.
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.onCheckAction(url, showToast);
            }
        });
        // When this runs on the main thread, post executes the task at once, so the get below
        // returns without waiting.
        post(task);
        try {
            // A timeout, an interruption, or an exception thrown by the listener (wrapped in
            // ExecutionException) all end in false. A check that finishes after the 3 s still
            // runs, but its result is lost.
            return task.get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public void setTitle(final String title) {
        post(() -> listener.setTitle(title));
    }

    @JavascriptInterface
    public void onJsonMessage(final String json) {
        post(() -> listener.onJsonMessage(json));
    }

    @JavascriptInterface
    public void openUrl(final String url, final boolean isAppScheme) {
        post(() -> listener.openUrl(url, isAppScheme));
    }
}
