/*
 * Parses a login response into the same fields as the basic user info plus phone_status, then
 * records the user before notifying the caller. The supplied user JSONObject receives unionid, a
 * formatted time and user_id, and its text is stored in CacheStore under the user id. Failures are
 * passed on with code -1, using the second array element or the error text.
 */
package com.melrolor.group.net;

import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.callback.ResultCallback;
import com.melrolor.group.util.HashUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UserCallback extends JsonCallback {

    /**
     * Mutated in place by saveUser, so the object passed to the constructor gains these fields
     * too.
     */
    final JSONObject user;
    final ResultCallback callback;

    public JSONObject toUserInfo(JSONArray array) {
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
            obj.put("phone_status", array.optString(11));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public void saveUser(JSONObject results) {
        try {
            // toUserInfo always stores unionid as a string, possibly empty, so for parsed results
            // this branch runs and copies even an empty value.
            if (!results.isNull("unionid")) {
                user.put("unionid", results.optString("unionid"));
            }
            user.put("time", HashUtil.getFormattedTime());
            user.put("user_id", results.optString("user_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Caching happens before the success callback, so the record is already stored when the
        // caller is told. If a JSONException stops the puts above, the fields set so far are still
        // cached.
        CacheStore.CACHE.putUser(results.optString("user_id"), user.toString());
        callback.onSuccess(results);
    }

    @Override
    public Object parseResult(JSONArray array) {
        return toUserInfo(array);
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSuccess(Object result) {
        saveUser((JSONObject) result);
    }

    @Override
    public void onArray(JSONArray array) {
        callback.onFailure(-1, array.optString(1));
    }

    @Override
    public void onError(String error) {
        callback.onFailure(-1, error);
    }

    UserCallback(JSONArray[] groups, JSONObject user, ResultCallback callback) {
        super(groups);
        this.user = user;
        this.callback = callback;
    }

}
