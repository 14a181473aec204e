/* Stand-in of the host framework (Chameleon channel framework) that loads GuoziChannelAPI; only the members GuoziChannelAPI uses. */
package com.ijunhai.sdk.common.util;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;

public final class PostParamUtil {
    private PostParamUtil() {}

    /** The map as a JSON object, URL-encoded (UTF-8). */
    public static String mapJsonURLEncodeString(HashMap<String, Object> map) {
        try {
            return URLEncoder.encode(new JSONObject(map).toString(), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
