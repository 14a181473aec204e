/*
 * Initializes the device identifier library only while TYSDK.API holds no OAID; OaidListener then
 * stores one when it arrives, and later calls just log that it exists.
 */
package com.melrolor.plugin.oaid;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.JLibrary;
import com.melrolor.group.api.TYSDK;

public class MsaSDK {


    public void initApp(Application application) {
        try {
            if (TextUtils.isEmpty(TYSDK.API.getOAID())) {
                JLibrary.InitEntry(application);
                new OaidListener().logInitResult(application.getApplicationContext());
            } else {
                Log.d("gzyx_sdk", "-oaid----已成功获取-----");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
