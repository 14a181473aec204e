/* Stand-in of the host framework (Chameleon channel framework) that loads GuoziChannelAPI; only the members GuoziChannelAPI uses. */
package com.ijunhai.sdk.common.util;

/** The host's own game id and pay-sign key, set by the host. */
public final class SdkInfo {
    private static final SdkInfo INSTANCE = new SdkInfo();
    public String gameId;
    public String paySign;

    public static SdkInfo getInstance() {
        return INSTANCE;
    }

    public String getGameId() {
        return gameId;
    }

    public String getPaySign() {
        return paySign;
    }
}
