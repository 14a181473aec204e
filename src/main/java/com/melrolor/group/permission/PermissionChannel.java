/*
 * Puts a permission step before the network start of a GZChannel. onCreate keeps the activity and
 * runs hasPermissions, which passes the missing permissions to requestPermissions. Either
 * requestPermissions or checkPermissions sets finished, tells the ad Loader, and calls proceed,
 * which asks ApiRequest.init for the config and the install report. On failure showRetryDialog is
 * called, and its onSuccess runs proceed again; here the dialog does nothing, so a retry happens
 * only when a subclass supplies it.
 */
package com.melrolor.group.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.melrolor.group.GZChannel;
import com.melrolor.group.callback.ResultCallback;
import com.melrolor.group.loader.Loader;
import com.melrolor.group.net.ApiRequest;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK channel that first asks the game's user for the permissions it needs
 */
public abstract class PermissionChannel extends GZChannel {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    /**
     * Set to true once either permission outcome has run; nothing in this class resets it.
     */
    protected boolean finished;

    private Activity activity;

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        // Kept before hasPermissions runs, since getPermissions checks against this field.
        this.activity = activity;
        hasPermissions(activity);
    }

    /**
     * The permissions still missing
     */
    protected String[] getPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // Without an activity every permission counts as missing. When all are granted the
            // array is empty, and the outcome still runs.
            if (activity == null || ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    protected boolean hasPermissions(Activity activity) {
        // The missing permissions go straight to requestPermissions, so the network start runs
        // during onCreate.
        requestPermissions(activity, getPermissions());
        return true;
    }

    /**
     * Granted, go on
     */
    @Override
    public void requestPermissions(Activity activity, String[] permissions) {
        finished = true;
        Loader.getInstance.onPermissionGranted(activity, permissions);
        proceed(activity);
    }

    /**
     * Denied, go on without them
     */
    @Override
    public void checkPermissions(Activity activity, String[] permissions) {
        finished = true;
        Loader.getInstance.onPermissionDenied(activity, permissions);
        proceed(activity);
    }

    /**
     * The network start: the config and the install report; a failure offers a retry
     */
    private void proceed(final Activity activity) {
        ApiRequest.init(activity, new ResultCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray result) {
            }

            @Override
            public void onFailure(int code, String msg) {
                // Each retry runs proceed again with a fresh callback, so repeated failures can
                // offer the dialog again and again.
                showRetryDialog(activity, new ResultCallback<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        proceed(activity);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                    }
                });
            }
        });
    }

    protected void showRetryDialog(Activity activity, ResultCallback callback) {
    }
}
