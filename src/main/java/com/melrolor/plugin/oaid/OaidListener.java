/*
 * Starts the MSA identifier SDK with this object as its listener and copies the OAID it reports
 * into TYSDK.API. logInitResult triggers the start and logs the returned code, and OnSupport later
 * receives the supplier.
 */
package com.melrolor.plugin.oaid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.melrolor.group.api.TYSDK;

public class OaidListener implements IIdentifierListener {


    public void logInitResult(Context context) {
        int result = initSdk(context);
        Log.d("gzyx_sdk", "-oaid----" + result);
    }


    private int initSdk(Context context) {
        return MdidSdkHelper.InitSdk(context, true, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        // A null supplier or an empty OAID leaves the stored value unchanged, and isSupport is not
        // consulted.
        if (supplier == null) {
            return;
        }
        try {
            String oaid = supplier.getOAID();
            if (!TextUtils.isEmpty(oaid)) {
                Log.d("gzyx_sdk", "oaid=" + oaid);
                TYSDK.API.setOAID(oaid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
