package com.melrolor.group.callback;

/**
 * A request that hands back a page address
 */
public interface RequestCallback {

    void onStart();

    void onUrl(String url);

    void onFinish();

    void onError(int code, String message);
}
