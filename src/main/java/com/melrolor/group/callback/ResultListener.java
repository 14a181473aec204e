package com.melrolor.group.callback;

import org.json.JSONObject;

/**
 * Callback listener
 */
public interface ResultListener {

    /**Success*/
    void onSuccess(int code);

    void onSuccessWithData(int code, JSONObject data);

    /**Failure*/
    void onFailure(int code);

    /**With data and failure*/
    void onFailureWithData(int code, JSONObject data);

    /**Cancel*/
    void onCancel(int code, JSONObject data);

    /**Error*/
    void onError(int code, JSONObject data);
}
