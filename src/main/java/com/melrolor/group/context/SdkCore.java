/*
 * Holds the SDK's process-wide state in a single enum instance. It picks a channel implementation
 * when the enum is first touched. init, called with the Application, stores the context and then
 * sets up the cache, the channel, the loader and the crash handler, in that order, skipping
 * processes other than the main one. Activities report themselves through onActivityCreated, and
 * other code reads the stored context and the chosen channel.
 */
package com.melrolor.group.context;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.melrolor.group.base.AccountChannel;
import com.melrolor.group.base.BaseChannel;
import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.loader.Loader;
import com.melrolor.group.util.CrashHandler;
import com.melrolor.group.util.Logger;
import com.melrolor.group.util.Reflector;

import java.util.List;

public enum SdkCore {
    getInstance;

    /**
     * Chosen once in the constructor, so it exists before init runs; createImpl always falls back
     * to a new AccountChannel, so getImpl never returns null.
     */
    private BaseChannel impl;

    /**
     * Stays null until init gets past the process check.
     */
    private Context context;

    SdkCore() {
        impl = createImpl();
    }
    public void init(Application application){
        // Only the main process continues with initialization
        String processName = getProcessName(application);
        // An unknown (null) process name does not stop initialization; only a known name that
        // differs from the package name does, e.g. "com.game:remote" against "com.game" returns
        // early.
        if (null != processName) {
            Logger.logDebug("" + processName);
            Context ctx = application.getApplicationContext();
            String packageName = ctx.getPackageName();
            Logger.logDebug("" + packageName);
            if (!processName.equals(packageName)) {
                return;
            }
        }
        Logger.logDebug("" + application.getApplicationContext().getPackageName());
        context = application.getApplicationContext();
        CacheStore.CACHE.init(context);
        getImpl().init(application);
        Loader.getInstance.init(application);
        CrashHandler.getInstance().init(application);
    }

    /**
     * Matches this process's pid against the running-process list; returns null when the list is
     * missing, when no entry with a name matches, or when any lookup throws.
     */
    private String getProcessName(Context context){
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService("");
            List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
            if (list == null) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo appProcess : list) {
                if (appProcess.pid == pid) {
                    if (null != appProcess.processName) {
                        return appProcess.processName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void onActivityCreated(Activity activity) {
        Loader.getInstance.attach(activity);
    }

    /**
     * Tries the two class names in order and keeps the first object that is a BaseChannel; a null
     * result or an object of another type falls through to the next choice.
     */
    private BaseChannel createImpl() {
        Object obj = Reflector.createInstance("com.melrolor.group.GZPermissionsProject");
        if (obj instanceof BaseChannel) {
            return (BaseChannel) obj;
        }
        obj = Reflector.createInstance("com.melrolor.group.GZChannel");
        if (obj instanceof BaseChannel) {
            return (BaseChannel) obj;
        }
        // Fall back to the default channel
        return new AccountChannel();
    }


    public Context getContext() {
        return context;
    }

    public void track(String channel) {
        getImpl().track(channel);
    }

    public BaseChannel getImpl() {
        return impl;
    }
}
