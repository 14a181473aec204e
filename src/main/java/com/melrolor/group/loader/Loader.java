/*
 * Loads the ad plug-in class named by the setting ad_plugin, built by reflection as
 * com.melrolor.plugin.ad.<name>Plugin, and passes it the application, activity, permission, role,
 * login, payment and exit events. With no setting, an unreadable settings file, or a class that is
 * not an AdPlugin, plugin stays null and every event is ignored. init must therefore follow
 * SdkCore having a context, or no plug-in loads.
 */
package com.melrolor.group.loader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.melrolor.group.net.HttpClient;
import com.melrolor.group.plugin.AdPlugin;
import com.melrolor.group.util.Reflector;

import org.json.JSONObject;

/**
 * Starts the ad plug-in named by the setting ad_plugin and hands it the events
 */
public enum Loader {
    getInstance;

    private AdPlugin plugin;

    public void init(Application application) {
        // Cleared first, so a second init that finds no setting or loads nothing leaves no earlier
        // plug-in behind.
        plugin = null;
        String name = HttpClient.API.getSetting("ad_plugin");
        if (TextUtils.isEmpty(name)) {
            return;
        }
        Object obj = Reflector.createInstance("com.melrolor.plugin.ad." + name + "Plugin");
        if (obj instanceof AdPlugin) {
            plugin = (AdPlugin) obj;
            // The plug-in gets the game id from the settings along with the application.
            plugin.onApplicationCreate(application, HttpClient.API.getGameId());
        }
    }

    public void attach(Activity activity) {
        if (plugin != null) {
            plugin.onActivityCreate(activity);
        }
    }

    public void onResume(Activity activity) {
        if (plugin != null) {
            plugin.onActivityResume(activity);
        }
    }

    public void onPause(Activity activity) {
        if (plugin != null) {
            plugin.onActivityPause(activity);
        }
    }

    public void onPermissionGranted(Activity activity, String[] permissions) {
        if (plugin != null) {
            plugin.onPermissionGranted(activity, permissions);
        }
    }

    public void onPermissionDenied(Activity activity, String[] permissions) {
        if (plugin != null) {
            plugin.onPermissionDenied(activity, permissions);
        }
    }

    public void onRoleEvent(Context context, JSONObject role) {
        if (plugin != null) {
            plugin.onRoleEvent(context, role);
        }
    }

    public void onLoginResult(int code, JSONObject user) {
        if (plugin != null) {
            plugin.onLoginResult(code, user);
        }
    }

    /**
     * Only a paid order (code 0) goes to the plug-in, which reports it as a purchase
     */
    public void onPayResult(int code, JSONObject pay) {
        if (plugin != null && code == 0) {
            plugin.onPayResult(code, pay);
        }
    }

    public void onExit(int code) {
        if (plugin != null) {
            plugin.onExit(code);
        }
    }
}
