/* Stand-in of the host framework (Chameleon channel framework) that loads GuoziChannelAPI; only the members GuoziChannelAPI uses. */
package com.ijunhai.sdk.common.util;

import com.melrolor.group.net.HttpClient;

public final class UrlInfo {
    private UrlInfo() {}

    /** The host server's extra-info address: here the configured server (settings server_url). */
    public static String getExtraInfoUrl() {
        return HttpClient.API.getSetting("server_url") + "/extra_info";
    }
}
