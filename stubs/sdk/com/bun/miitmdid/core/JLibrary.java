// Stand-in of the MSA OAID SDK's com.bun.miitmdid.core.JLibrary (device id service, not served).
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

public class JLibrary {

    public static void InitEntry(Context context) {
        Log.d("JLibrary", "InitEntry " + context.getPackageName());
    }
}
