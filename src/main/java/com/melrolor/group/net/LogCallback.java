/*
 * Writes every outcome of its request to the debug log under the tag gzyx_sdk_group with no
 * prefix, and notifies no caller.
 */
package com.melrolor.group.net;

import android.util.Log;

import org.json.JSONArray;

final class LogCallback extends JsonCallback {

    LogCallback(JSONArray... groups) {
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
        logResult((JSONArray) result);
    }

    @Override
    public void onArray(JSONArray array) {
        // The empty-string concatenation only turns the value into text; in onError a null error
        // is logged as "null".
        Log.d("gzyx_sdk_group", "" + array.toString());
    }

    @Override
    public void onError(String error) {
        Log.d("gzyx_sdk_group", "" + error);
    }

    public JSONArray passThrough(JSONArray array) {
        return array;
    }

    public void logResult(JSONArray results) {
        Log.d("gzyx_sdk_group", "" + results.toString());
    }

}
