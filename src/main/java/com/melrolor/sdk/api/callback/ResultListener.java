/*
 * Callback interface through which an operation reports its stages. Each call carries an int pid,
 * and four of the six stages also carry a JSONObject of details.
 */
package com.melrolor.sdk.api.callback;

import org.json.JSONObject;

public interface ResultListener {
    /**
     * loading过程
     */
    void onLoad(int pid);

    /**
     * 成功
     */
    void onSuccessWithData(int pid, JSONObject bundle);

    /**
     * 失败
     */
    void onFail(int pid);

    /**
     * 过程
     */
    void onProgress(int pid, JSONObject bundle);

    /**
     * 完成
     */
    void onComplete(int pid, JSONObject bundle);

    /**
     * 异常
     */
    void onError(int pid, JSONObject bundle);
}
