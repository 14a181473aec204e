package com.melrolor.group.callback;

import org.json.JSONObject;

/**
 * Callback listener
 */
public interface ResultListener {

    /**Switch account*/
    void onSwitchAccount(int code);

    void onLoginResult(int code, JSONObject data);

    /**Exit*/
    void onExitResult(int code);

    /**Real name*/
    void onRealNameResult(int code, JSONObject data);

    /**Pay*/
    void onPayResult(int code, JSONObject data);

    /**Error*/
    void onError(int code, JSONObject data);
}
