/*
 * Maps a user-info response array to a JSONObject and hands it to the caller's ResultCallback
 * without caching anything. The object holds the user id, verification sign and time, registration
 * flag, ID-card age, status and forced-verify flag, source, game URL and unionid. A rejected array
 * reports its second element as the message with code -1, and an error reports its text.
 */
package com.melrolor.group.net;

import com.melrolor.group.callback.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

final class UserBasicCallback extends JsonCallback {

    final ResultCallback callback;

    /**
     * Indices 1 to 10 map in order and index 0 is ignored. is_register is read with optBoolean, so
     * a missing or unrecognised value becomes false, while the other fields default to empty
     * strings.
     */
    public JSONObject toUserInfoBasic(JSONArray array) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("user_id", array.optString(1));
            obj.put("verifysign", array.optString(2));
            obj.put("verifytime", array.optString(3));
            obj.put("is_register", array.optBoolean(4));
            obj.put("idcard_age", array.optString(5));
            obj.put("idcard_status", array.optString(6));
            obj.put("idcard_force_verify", array.optString(7));
            obj.put("source", array.optString(8));
            obj.put("game_url", array.optString(9));
            obj.put("unionid", array.optString(10));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public void deliverResult(JSONObject results) {
        callback.onSuccess(results);
    }

    @Override
    public Object parseResult(JSONArray array) {
        return toUserInfoBasic(array);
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
        // Only index 1 is sent, so a rejected array holding a single element gives an empty
        // message.
        callback.onFailure(-1, array.optString(1));
    }

    @Override
    public void onError(String error) {
        callback.onFailure(-1, error);
    }

    UserBasicCallback(JSONArray[] groups, ResultCallback callback) {
        super(groups);
        this.callback = callback;
    }

}
