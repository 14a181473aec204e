/*
 * Converts an update-check response array into a JSONObject with force_update, download_url,
 * update_content and version for the caller's ResultCallback. A rejected array is passed on as its
 * full text, and an error as its message, both with failure code -1.
 */
package com.melrolor.group.net;

import com.melrolor.group.callback.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UpdateCallback extends JsonCallback {

    final ResultCallback callback;

    /**
     * Index 0 is skipped and indices 1 to 4 map in order. All values are read as strings, so a
     * numeric 1 for force_update arrives as "1", and missing indices become empty strings.
     */
    public JSONObject toUpdateInfo(JSONArray array) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("force_update", array.optString(1));
            obj.put("download_url", array.optString(2));
            obj.put("update_content", array.optString(3));
            obj.put("version", array.optString(4));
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
        return toUpdateInfo(array);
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
        callback.onFailure(-1, array.toString());
    }

    @Override
    public void onError(String error) {
        callback.onFailure(-1, error);
    }

    UpdateCallback(JSONArray[] groups, ResultCallback callback) {
        super(groups);
        this.callback = callback;
    }

}
