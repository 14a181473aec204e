/*
 * isInstalled and openApp both split a launch path with packageOf, so "com.game/com.game.Main"
 * gives package "com.game" and activity "com.game.Main". install builds an ACTION_VIEW intent for
 * the archive: a FileProvider content URI plus a read grant from Android 7 on, a file URI before.
 * Null or empty input makes each method return early, and failures to start an activity are only
 * printed. isValidApk and installApk simply forward to canInstall and install.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Installs downloaded APK files (through GZFileProvider from Android 7 on) and opens installed
 * games. A launch path is a package name, optionally followed by "/" and an activity name.
 */
public class ApkInstaller {
    /** Authority of com.melrolor.sdk.GZFileProvider in the manifest. */
    public static final String AUTHORITY = "com.melrolor.group.demo.gzfileprovider";

    public static boolean isInstalled(Context context, String launchPath) {
        if (context == null || TextUtils.isEmpty(launchPath)) return false;
        try {
            // Only the package part is looked up, so an activity named after the slash is not
            // checked.
            context.getPackageManager().getPackageInfo(packageOf(launchPath), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when the file is a complete APK the package manager can read. */
    public static boolean canInstall(Context context, File file) {
        // getPackageArchiveInfo yields null for a file it cannot parse, such as a download that
        // stopped partway, so such a file counts as not installable.
        return context != null && file != null && file.isFile()
                && context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0) != null;
    }

    public static boolean isValidApk(Context context, File file) {
        return canInstall(context, file);
    }

    public static void install(Context context, File file) {
        if (context == null || file == null || !file.exists()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the context may be an Application or Service rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, AUTHORITY, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            // If no activity handles the intent, the exception is printed and the install is
            // silently skipped.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void installApk(Context context, File file) {
        install(context, file);
    }

    public static void openApp(Context context, String launchPath) {
        if (context == null || TextUtils.isEmpty(launchPath)) return;
        Intent intent;
        int slash = launchPath.indexOf('/');
        // slash > 0 excludes a leading slash, so "/x" is treated as a plain package name and goes
        // to getLaunchIntentForPackage.
        if (slash > 0) {
            intent = new Intent(Intent.ACTION_MAIN);
            // The text after the slash is used as the class name exactly as given, so it must be
            // the full class name.
            intent.setClassName(packageOf(launchPath), launchPath.substring(slash + 1));
        } else {
            // Yields null for a package that is not installed or has no launcher activity, which
            // the null check below turns into a no-op.
            intent = context.getPackageManager().getLaunchIntentForPackage(launchPath);
        }
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String packageOf(String launchPath) {
        int slash = launchPath.indexOf('/');
        return slash > 0 ? launchPath.substring(0, slash) : launchPath;
    }
}
