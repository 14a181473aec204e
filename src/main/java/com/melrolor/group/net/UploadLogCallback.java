/*
 * Logs the outcome of a data report under the tag gzyx_sdk_group, writing the successful array, a
 * rejected array or an error text after the same prefix. No caller is notified and nothing is
 * cached.
 */
package com.melrolor.group.net;

import android.util.Log;

import org.json.JSONArray;

final class UploadLogCallback extends JsonCallback {

    UploadLogCallback(JSONArray... groups) {
        super(groups);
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
        // The cast holds because parseResult returns the array unchanged.
        logUploadResult((JSONArray) result);
    }

    @Override
    public void onArray(JSONArray array) {
        Log.d("gzyx_sdk_group", "数据上报结果：" + array.toString());
    }

    @Override
    public void onError(String error) {
        Log.d("gzyx_sdk_group", "数据上报结果：" + error);
    }

    public JSONArray passThrough(JSONArray array) {
        return array;
    }

    public void logUploadResult(JSONArray results) {
        Log.d("gzyx_sdk_group", "数据上报结果：" + results.toString());
    }

}
