/*
 * Tracks the install report through the key_install entry in CacheStore. A successful response
 * sets it as a flag, and a rejected array or an error removes it. The response array itself is
 * never stored.
 */
package com.melrolor.group.net;

import com.melrolor.group.cache.CacheStore;

import org.json.JSONArray;

final class InstallCallback extends JsonCallback {

    InstallCallback(JSONArray... groups) {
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
        cacheInstall((JSONArray) result);
    }

    @Override
    public void onArray(JSONArray array) {
        CacheStore.CACHE.remove("key_install");
    }

    @Override
    public void onError(String error) {
        CacheStore.CACHE.remove("key_install");
    }

    public JSONArray passThrough(JSONArray array) {
        return array;
    }

    public void cacheInstall(JSONArray results) {
        // The key string is also used as the stored value.
        CacheStore.CACHE.putFlag("key_install", "key_install");
    }

}
