// Stand-in of UC Gism's com.gism.sdk.callback.onOaidGetCallback (ad service, not served).
package com.gism.sdk.callback;

public interface onOaidGetCallback {

    void onOaidGet(String oaid);
}
