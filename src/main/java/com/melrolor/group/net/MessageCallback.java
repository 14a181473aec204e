/*
 * Turns a message response array into a JSONObject with msg, title and type for the caller's
 * ResultCallback. A rejected array whose first element is -2 or -5 is reported as failure code -2
 * with a null message. Any other rejected array, and every error, is dropped, so the caller hears
 * nothing.
 */
package com.melrolor.group.net;

import com.melrolor.group.callback.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MessageCallback extends JsonCallback {

    final ResultCallback callback;

    /**
     * Index 0 is skipped and indices 1 to 3 fill the fields. optString gives an empty string for a
     * missing index, so a short array yields blank fields rather than an exception.
     */
    public JSONObject toMessageObject(JSONArray array) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("msg", array.optString(1));
            obj.put("title", array.optString(2));
            obj.put("type", array.optString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public void deliverResult(JSONObject results) {
        callback.onSuccess(results);
    }

    @Override
    public Object parseResult(JSONArray array) {
        return toMessageObject(array);
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSuccess(Object result) {
        deliverResult((JSONObject) result);
    }

    @Override
    public void onArray(JSONArray array) {
        String code = array.optString(0);
        if ("-2".equals(code) || "-5".equals(code)) {
            callback.onFailure(-2, null);
        }
    }

    @Override
    public void onError(String error) {

    }

    MessageCallback(JSONArray[] groups, ResultCallback callback) {
        super(groups);
        this.callback = callback;
    }

}
