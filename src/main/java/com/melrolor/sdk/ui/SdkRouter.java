/*
 * Reaches the optional alipay, weixin and QQ plugins by class name through Reflector, so the SDK
 * can run without them. Each method fetches its plugin object first. When the lookup gives null,
 * it reports failure -1 through the callback, or, for activity results, does nothing. Otherwise it
 * invokes the named plugin method with the parameter types listed.
 */
package com.melrolor.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melrolor.group.callback.ResultCallback;
import com.melrolor.group.util.Reflector;

import org.json.JSONObject;

/**
 * 通过反射调用可选的支付宝、微信、QQ插件
 */
public class SdkRouter {

    private static Object getAlipaySdk() {
        // The alipay plugin is fetched with createInstance by class name, while weixin and QQ go
        // through invokeGetInstance.
        return Reflector.createInstance("com.melrolor.plugin.alipay.AlipaySDK");
    }

    private static Object getWeixinSdk() {
        return Reflector.invokeGetInstance("com.melrolor.plugin.weixin.WeixinSDK");
    }

    private static Object getQqSdk() {
        return Reflector.invokeGetInstance("com.melrolor.plugin.qq.QQSDK");
    }

    public static void payWithAlipay(Activity activity, String data, ResultCallback callback) {
        Object sdk = getAlipaySdk();
        if (sdk == null) {
            // The callback is told right away, so callers need no separate check for the plugin.
            callback.onFailure(-1, "不支持此功能，请联系客服");
            return;
        }
        // The types array names the signature the call is made with: pay(Activity, String,
        // ResultCallback).
        Reflector.invokeMethod(sdk, "pay",
                new Class[] { Activity.class, String.class, ResultCallback.class },
                new Object[] { activity, data, callback });
    }

    public static void payWithWeixin(Context context, JSONObject data, ResultCallback<String> callback) {
        Object sdk = getWeixinSdk();
        if (sdk == null) {
            callback.onFailure(-1, "不支持此功能，请联系客服");
            return;
        }
        Reflector.invokeMethod(sdk, "pay",
                new Class[] { Context.class, JSONObject.class, ResultCallback.class },
                new Object[] {  context, data, callback});
    }

    public static void loginWithWeixin(Context context, JSONObject args, ResultCallback<String> callback) {
        Object sdk = getWeixinSdk();
        if (sdk == null) {
            callback.onFailure(-1, "不支持此功能，请联系客服");
            return;
        }
        Reflector.invokeMethod(sdk, "login",
                new Class[] { Context.class, JSONObject.class, ResultCallback.class },
                new Object[] { context, args, callback});
    }

    public static void loginWithQq(Activity activity, String appId, ResultCallback<JSONObject> callback) {
        Object sdk = getQqSdk();
        if (sdk == null) {
            callback.onFailure(-1, "不支持此功能，请联系客服");
            return;
        }
        Reflector.invokeMethod(sdk, "login",
                new Class[] { Activity.class, String.class, ResultCallback.class },
                new Object[] { activity, appId, callback });
    }

    /**
     * Integer.class is the parameter type passed, so the plugin's onActivityResult is matched with
     * boxed parameters; the int arguments from GZYXActivity are autoboxed.
     */
    public static void dispatchActivityResult(Integer requestCode, Integer resultCode, Intent data) {
        Object sdk = getQqSdk();
        if (sdk == null) {
            // Without the QQ plugin, the result is dropped quietly.
            return;
        }
        Reflector.invokeMethod(sdk, "onActivityResult",
                new Class[] { Integer.class, Integer.class, Intent.class },
                new Object[] { requestCode, resultCode, data });
    }
}
