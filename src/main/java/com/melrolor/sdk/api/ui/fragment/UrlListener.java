package com.melrolor.sdk.api.ui.fragment;

/**
 * Events of a web page (WebFragment): calls of the page's script through JsBridge ("JSModel") and
 * links ProgressWebView does not load itself (openUrl). Called on the main thread.
 */
public interface UrlListener {
    void onPageEvent(String url, boolean isLogin);

    void onCloseAction();

    void onShowLoading();

    void onHideLoading();

    void onNavigate(int unreadCount);

    void onOpenWeb(String title, String url);

    void onRefresh();

    void onFinish();

    void onOpenScheme(String scheme);

    void onOpenTarget(String target);

    void onSaveData(String data);

    void onReportEvent(String event);

    void onSendRequest(String payOrderId);

    boolean onCheckAction(String url, boolean showToast);

    void setTitle(String title);

    void onJsonMessage(String json);

    void openUrl(String url, boolean isAppScheme);
}
