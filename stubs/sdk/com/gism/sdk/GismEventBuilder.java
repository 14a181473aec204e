// Stand-in of UC Gism's com.gism.sdk.GismEventBuilder (ad service, not served): builds the events GismSDK.onEvent
// logs; build() gives the event's text.
package com.gism.sdk;

public class GismEventBuilder {

    private final StringBuilder text;

    private GismEventBuilder(String name) {
        text = new StringBuilder(name);
    }

    public static GismEventBuilder onRoleEVent() {
        return new GismEventBuilder("role");
    }

    public static GismEventBuilder onUpgradeEvent() {
        return new GismEventBuilder("upgrade");
    }

    public static GismEventBuilder onRegisterEvent() {
        return new GismEventBuilder("register");
    }

    public static GismEventBuilder onPayEvent() {
        return new GismEventBuilder("pay");
    }

    public GismEventBuilder level(int level) {
        text.append(" level=").append(level);
        return this;
    }

    public GismEventBuilder isRegisterSuccess(boolean success) {
        text.append(" success=").append(success);
        return this;
    }

    public GismEventBuilder registerType(String type) {
        text.append(" type=").append(type);
        return this;
    }

    public GismEventBuilder isPaySuccess(boolean success) {
        text.append(" success=").append(success);
        return this;
    }

    public GismEventBuilder payAmount(int amount) {
        text.append(" amount=").append(amount);
        return this;
    }

    public String build() {
        return text.toString();
    }
}
