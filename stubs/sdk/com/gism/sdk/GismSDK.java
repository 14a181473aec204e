// Stand-in of UC Gism's com.gism.sdk.GismSDK (ad service, not served): logs what it is told; getOaid answers with
// this device's OAID from the MSA SDK (its stand-in) once init has run.
package com.gism.sdk;

import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.gism.sdk.callback.onOaidGetCallback;

public class GismSDK {

    private static final String TAG = "GismSDK";
    private static GismConfig config;

    public static void init(GismConfig gismConfig) {
        config = gismConfig;
        Log.d(TAG, "init " + config.appID + " " + config.appName + " " + config.appChannel);
    }

    public static void getOaid(final onOaidGetCallback callback) {
        Log.d(TAG, "getOaid");
        if (config != null) {
            MdidSdkHelper.InitSdk(config.application, false, new IIdentifierListener() {
                @Override
                public void OnSupport(boolean isSupport, IdSupplier supplier) {
                    callback.onOaidGet(supplier.getOAID());
                }
            });
        }
    }

    public static void onEvent(String event) {
        Log.d(TAG, "onEvent " + event);
    }

    public static void onLaunchApp() {
        Log.d(TAG, "onLaunchApp");
    }

    public static void onExitApp() {
        Log.d(TAG, "onExitApp");
    }
}
