/*
 * Reads typed settings from the configuration array cached in CacheStore and from the cached
 * user-info reply. In the cached config, index 1 holds the main section (app ids and secret) and
 * index 2 holds the extra option flags. Each getter reads one position of a section as a string
 * and compares it with "1" or "2". When the cache or a section is missing, the section readers
 * return null and each getter falls back to its own default: null for strings, true or false for
 * flags. The class also stores the pay order id and turns the reply saved by
 * AccountRequests.fetchUserInfo into an ApiInfo.
 */
package com.melrolor.sdk.api.network;

import android.text.TextUtils;

import com.melrolor.group.cache.CacheStore;
import com.melrolor.sdk.api.model.ApiInfo;
import com.melrolor.sdk.api.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class NetworkConfig {

    /**
     * getJSONArray throws when the index is absent or not an array; returning null turns that into
     * the same case as a missing cache.
     */
    public static JSONArray getMainConfig() {
        JSONArray jsa = CacheStore.CACHE.getConfig();
        if (jsa != null) {
            try {
                return jsa.getJSONArray(1);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    public static JSONArray getExtraConfig() {
        JSONArray jsa = CacheStore.CACHE.getConfig();
        if (jsa != null) {
            try {
                return jsa.getJSONArray(2);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    //------------------------------- MAIN CONFIG -------------------------------

    public static String getQqAppId() {
        JSONArray jsa = getMainConfig();
        if (jsa != null) {
            // optString yields "" when the position is absent, so callers get null only when the
            // whole section is missing.
            return jsa.optString(0);
        }
        return null;
    }

    public static String getWeixinAppId() {
        JSONArray jsa = getMainConfig();
        if (jsa != null) {
            return jsa.optString(1);
        }
        return null;
    }

    public static String getWeixinAppSecret() {
        JSONArray jsa = getMainConfig();
        if (jsa != null) {
            return jsa.optString(2);
        }
        return null;
    }

    //=============================== EXTRA CONFIG ===============================

    //选项2
    public static boolean shouldShowNotice() {
        // A cached flag of exactly "1" forces true before the config is consulted.
        String showNotice = CacheStore.CACHE.getFlag("");
        if (!TextUtils.isEmpty(showNotice) && showNotice.equals("1")) {
            LogUtils.logDebug("---已确定显示了-----");
            return true;
        }

        JSONArray extraJsa = getExtraConfig();
        if (extraJsa != null) {
            String option = extraJsa.optString(2);
            // Only an option of exactly "2" hides the notice. For example, "0", "" or a missing
            // config all give true, while "2" gives false.
            return TextUtils.isEmpty(option) || !option.equals("2");
        }
        return true;
    }

    //选项3
    public static boolean isOptionThreeEnabled() {
        JSONArray extraJsa = getExtraConfig();
        if (extraJsa != null) {
            String option = extraJsa.optString(3);
            // Opt-in: only exactly "1" enables, and a missing config gives false, the reverse of
            // the default used for option four.
            return !TextUtils.isEmpty(option) && option.equals("1");
        }
        return false;
    }

    //选项4
    public static boolean isOptionFourAllowed() {
        JSONArray extraJsa = getExtraConfig();
        if (extraJsa != null) {
            String option = extraJsa.optString(4);
            // Opt-out: the flag is allowed unless the value is exactly "2".
            return TextUtils.isEmpty(option) || !option.equals("2");
        }
        return true;
    }

    //选项5
    public static String getExtraValue() {
        JSONArray extraJsa = getExtraConfig();
        if (extraJsa != null) {
            // Gives "" when position 5 is absent, and null only when the extra section is missing.
            return extraJsa.optString(5);
        }
        return null;
    }

    //选项6: the option is read, but the result is always false
    public static boolean isOptionSixActive() {
        JSONArray extraJsa = getExtraConfig();
        if (extraJsa != null) {
            String option = extraJsa.optString(6);
            if (!TextUtils.isEmpty(option) && option.equals("1")) {
            }
        }
        return false;
    }

    //选项7
    public static boolean isOptionSevenActive() {
        JSONArray extraJsa = getExtraConfig();
        if (extraJsa != null) {
            String option = extraJsa.optString(7);
            // Only the value "2" activates; any other value or a missing config gives false.
            return !TextUtils.isEmpty(option) && option.equals("2");
        }
        return false;
    }

    //=============================== ORDER ID ===============================

    public static void savePayOrderId(String orderId) {
        // savePayOrderId and getPayOrderId share this key, so the last saved id is the one read
        // back.
        CacheStore.CACHE.putString("key_pay_orderid", orderId);
    }

    public static String getPayOrderId() {
        return CacheStore.CACHE.getString("key_pay_orderid");
    }

    /*==================================== ACCOUNT ========================================*/

    public static ApiInfo getUserInfo() {
        // Always returns a non-null ApiInfo. It reads the sub-array at index 1 of the cached reply
        // by position and skips positions 2 and 6. Only the JSONArray constructor and getJSONArray
        // can throw, and both run before the first setter, so the result is either fully filled or
        // left empty. For example, a cached reply of [x,["a","b",...]] sets appId "a" and appKey
        // "b".
        ApiInfo info = new ApiInfo();
        String userInfo = CacheStore.CACHE.getValue("account_userinfo");
        if (!TextUtils.isEmpty(userInfo)) {
            try {
                JSONArray sub = new JSONArray(userInfo).getJSONArray(1);
                info.setAppId(sub.optString(0));
                info.setAppKey(sub.optString(1));
                info.setChannel(sub.optString(3));
                info.setUserId(sub.optString(4));
                info.setToken(sub.optString(5));
                info.setSessionId(sub.optString(7));
                info.setDeviceId(sub.optString(8));
                info.setRemark(sub.optString(9));
                info.setAvatar(sub.optString(10));
                info.setPhone(sub.optString(11));
                info.setEmail(sub.optString(12));
                info.setAddress(sub.optString(13));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

}
