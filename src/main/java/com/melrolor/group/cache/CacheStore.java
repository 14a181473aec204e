/*
 * Keeps the SDK's key/value strings and its saved accounts. put keeps a value in memory for this
 * run only. store and its other names write to the SharedPreferences file gzsdk_cache, and fall
 * back to memory when no context is known yet. Reads look in memory first. Accounts are JSON
 * strings saved by user id in gzsdk_accounts, next to a JSON array of the ids, latest first, which
 * order rebuilds on each change.
 */
package com.melrolor.group.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrolor.group.context.SdkCore;
import com.melrolor.group.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's store: put keeps a value for this run, the other writes are saved in SharedPreferences.
 * Saved accounts are kept by user_id, the latest saved first.
 */
public enum CacheStore {
    CACHE;

    private static final String KEY_ACCOUNT_ORDER = "key_account_order";

    /**
     * Checked before the saved values, so a key put for this run hides the saved one. The
     * concurrent map lets any thread use it, and put turns a null value into the text "null".
     */
    private final Map<String, Object> memory = new ConcurrentHashMap<>();
    private Context context;

    /**
     * Keeps the application context so that no Activity is held. Debug logging turns on when the
     * stored key_debug is "1".
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        if ("1".equals(getString("key_debug"))) {
            Logger.setDebugEnabled(true);
        }
    }

    private SharedPreferences prefs(String name) {
        // Before init, the SDK core's context is used. With neither context there is no store, and
        // callers either fall back to memory or return nothing.
        Context ctx = context != null ? context : SdkCore.getInstance.getContext();
        return ctx == null ? null : ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private SharedPreferences valueStore() {
        return prefs("gzsdk_cache");
    }

    private SharedPreferences accounts() {
        return prefs("gzsdk_accounts");
    }

    //------------------------------- VALUES -------------------------------

    public void put(String key, Object value) {
        memory.put(key, String.valueOf(value));
    }

    public void store(String key, String value) {
        SharedPreferences sp = valueStore();
        if (sp != null) {
            // commit writes before it returns. Without a store the value goes to memory, where it
            // lasts only this run.
            sp.edit().putString(key, value).commit();
        } else {
            memory.put(key, value);
        }
    }

    public void putString(String key, String value) {
        store(key, value);
    }

    public void putValue(String key, Object value) {
        store(key, String.valueOf(value));
    }

    public void putFlag(String key, String value) {
        store(key, value);
    }

    public String getString(String key) {
        Object value = memory.get(key);
        if (value != null) {
            return value.toString();
        }
        SharedPreferences sp = valueStore();
        return sp == null ? null : sp.getString(key, null);
    }

    public String getValue(String key) {
        return getString(key);
    }

    public String getFlag(String key) {
        return getString(key);
    }

    /**
     * Missing or non-numeric values give 0: "12" gives 12, but null or "x" gives 0.
     */
    public int getInt(String key) {
        try {
            return Integer.parseInt(getString(key));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The config the server sent at start (DynamicCallback, key_dynamic), or null
     */
    public JSONArray getConfig() {
        String config = getString("key_dynamic");
        if (config == null) {
            return null;
        }
        try {
            return new JSONArray(config);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Drops the value and the saved account of that key
     */
    public void remove(String key) {
        // The memory copy is dropped too, so a value put for this run does not keep hiding the
        // removal.
        memory.remove(key);
        SharedPreferences sp = valueStore();
        if (sp != null) {
            sp.edit().remove(key).commit();
        }
        SharedPreferences ac = accounts();
        if (ac != null && ac.contains(key)) {
            // The id is taken out of the order array in the same commit, so getAccounts never
            // lists it.
            ac.edit().remove(key).putString(KEY_ACCOUNT_ORDER, order(key, false).toString()).commit();
        }
    }

    /**
     * Clears what is saved; the values put for this run stay
     */
    public void clear() {
        // Clearing gzsdk_accounts also removes the order array, so getAccounts returns an empty
        // list afterwards.
        SharedPreferences sp = valueStore();
        if (sp != null) {
            sp.edit().clear().commit();
        }
        SharedPreferences ac = accounts();
        if (ac != null) {
            ac.edit().clear().commit();
        }
    }

    //------------------------------- ACCOUNTS -------------------------------

    public void putUser(String userId, String account) {
        SharedPreferences ac = accounts();
        if (ac != null) {
            // The id moves to the front of the order, so getLoginInfo returns the account saved
            // last. Saving an id again replaces its account without adding a duplicate to the
            // order.
            ac.edit().putString(userId, account).putString(KEY_ACCOUNT_ORDER, order(userId, true).toString()).commit();
        }
    }

    public void saveAccount(String userId, String account) {
        putUser(userId, account);
    }

    public ArrayList<JSONObject> getAccounts() {
        ArrayList<JSONObject> list = new ArrayList<>();
        SharedPreferences ac = accounts();
        if (ac == null) {
            return list;
        }
        // Ids whose entry is not valid JSON are logged and skipped, so the list can be shorter
        // than the order.
        JSONArray order = order(null, false);
        for (int i = 0; i < order.length(); i++) {
            try {
                list.add(new JSONObject(ac.getString(order.optString(i), "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public ArrayList<JSONObject> getAccountList() {
        return getAccounts();
    }

    /**
     * The saved account of the current user (the one saved last), or null
     */
    public JSONObject getLoginInfo() {
        ArrayList<JSONObject> list = getAccounts();
        return list.isEmpty() ? null : list.get(0);
    }

    public JSONObject getAuthInfo() {
        return getLoginInfo();
    }

    /**
     * The user ids, latest first; userId is moved to the front (first) or dropped
     */
    private JSONArray order(String userId, boolean first) {
        // With the order [a,b,c], order("b", true) gives [b,a,c] and order("b", false) gives
        // [a,c]. Ids that are no longer saved are dropped either way, and order(null, false) only
        // cleans the list. Callers check the accounts store for null first, since ac is used
        // directly.
        JSONArray result = new JSONArray();
        SharedPreferences ac = accounts();
        if (userId != null && first) {
            result.put(userId);
        }
        try {
            // If the order array is broken, it is logged and the result keeps only the id put
            // first, if there is one.
            JSONArray old = new JSONArray(ac.getString(KEY_ACCOUNT_ORDER, "[]"));
            for (int i = 0; i < old.length(); i++) {
                if (!old.optString(i).equals(userId) && ac.contains(old.optString(i))) {
                    result.put(old.optString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
