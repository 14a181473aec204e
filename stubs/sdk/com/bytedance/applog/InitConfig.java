// Stand-in of Toutiao's com.bytedance.applog.InitConfig (ad service, not served): the settings AppLog.init gets.
package com.bytedance.applog;

public class InitConfig {

    final String aid;
    final String channel;
    int uriConfig;
    boolean enablePlay;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public void setUriConfig(int uriConfig) {
        this.uriConfig = uriConfig;
    }

    public void setEnablePlay(boolean enablePlay) {
        this.enablePlay = enablePlay;
    }
}
