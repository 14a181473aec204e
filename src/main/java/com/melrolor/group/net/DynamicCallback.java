/*
 * Handles the dynamic-data response. On success the array text is cached under key_dynamic and
 * passed to the caller's ResultCallback, and then a follow-up ApiRequest.requestData call starts,
 * whose JSONObject result goes to the SDK core's handleResult. A rejected array or an error is
 * reported to the caller as failure code -1.
 */
package com.melrolor.group.net;

import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.callback.ResultCallback;
import com.melrolor.group.context.SdkCore;

import org.json.JSONArray;
import org.json.JSONObject;

final class DynamicCallback extends JsonCallback {

    final ResultCallback callback;

    DynamicCallback(JSONArray[] groups, ResultCallback callback) {
        super(groups);
        this.callback = callback;
    }

    @Override
    public Object parseResult(JSONArray array) {
        return passThrough(array);
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSuccess(Object result) {
        cacheDynamic((JSONArray) result);
    }

    @Override
    public void onArray(JSONArray array) {
        callback.onFailure(-1, array.toString());
    }

    @Override
    public void onError(String error) {
        callback.onFailure(-1, error);
    }

    public JSONArray passThrough(JSONArray array) {
        return array;
    }

    public void cacheDynamic(JSONArray array) {
        try {
            // The same key and text go to both put and store; what each keeps is defined in
            // CacheStore.
            CacheStore.CACHE.put("key_dynamic", array.toString());
            CacheStore.CACHE.store("key_dynamic", array.toString());
            callback.onSuccess(array);

            // This starts only after the caller has been told of success, and any failure of this
            // follow-up request is ignored.
            ApiRequest.requestData(new ResultCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    SdkCore.getInstance.getImpl().handleResult(null, result);
                }

                @Override
                public void onFailure(int errorCode, String error) {

                }
            });
        } catch (Exception e) {
            // An exception raised in or after the caller's onSuccess also lands here, so the
            // caller can see onSuccess followed by onFailure with code -1.
            e.printStackTrace();
            callback.onFailure(-1, e.getMessage());
        }
    }

}
