// Stand-in of UC Gism's com.gism.sdk.GismConfig (ad service, not served): the settings GismSDK.init gets.
package com.gism.sdk;

import android.app.Application;

public class GismConfig {

    final Application application;
    String appID;
    String appName;
    String appChannel;

    private GismConfig(Application application) {
        this.application = application;
    }

    public static Builder newBuilder(Application application) {
        return new Builder(new GismConfig(application));
    }

    public static class Builder {

        private final GismConfig config;

        Builder(GismConfig config) {
            this.config = config;
        }

        public Builder appID(String appID) {
            config.appID = appID;
            return this;
        }

        public Builder appName(String appName) {
            config.appName = appName;
            return this;
        }

        public Builder appChannel(String appChannel) {
            config.appChannel = appChannel;
            return this;
        }

        public GismConfig build() {
            return config;
        }
    }
}
