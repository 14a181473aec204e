// Stand-in of Toutiao's com.bytedance.applog.AppLog (ad service, not served): logs what it is told; the OAID
// observer gets this device's OAID from the MSA SDK (its stand-in) once init has run.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

public class AppLog {

    private static final String TAG = "AppLog";
    private static Context context;

    public static void setEnableLog(boolean enable) {
        Log.d(TAG, "setEnableLog " + enable);
    }

    public static void init(Context ctx, InitConfig config) {
        context = ctx;
        Log.d(TAG, "init " + config.aid + " " + config.channel + " uri=" + config.uriConfig + " play=" + config.enablePlay);
    }

    public static void setOaidObserver(final IOaidObserver observer) {
        Log.d(TAG, "setOaidObserver");
        if (context != null) {
            MdidSdkHelper.InitSdk(context, false, new IIdentifierListener() {
                @Override
                public void OnSupport(boolean isSupport, IdSupplier supplier) {
                    observer.onOaidLoaded(new IOaidObserver.Oaid(supplier.getOAID()));
                }
            });
        }
    }
}
