/*
 * Carries out third-party login and payment through the optional plugins reached via SdkRouter,
 * and reports the results to BaseActivity's handlers. Each login method runs BaseActivity's
 * version when it gets data, and otherwise starts the plugin flow. Each pay method runs
 * BaseActivity's version first and then starts the plugin. Success results are rebuilt as JSON for
 * onThirdPartyLogin or for onPayResult with code 0. Failures pass the plugin's message to
 * onLoginFailed or onPayFailed.
 */
package com.melrolor.sdk.ui;

import android.content.Intent;

import com.melrolor.group.callback.ResultCallback;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.ui.activity.BaseActivity;
import com.melrolor.sdk.api.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GZYXActivity extends BaseActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The QQ plugin, when present, gets every activity result, whatever its request code.
        SdkRouter.dispatchActivityResult(requestCode, resultCode, data);
    }

    /**
     * QQ登录
     */
    @Override
    public void qqLogin(JSONObject data) {
        if (data != null) {
            super.qqLogin(data);
            return;
        }
        
        // Passes this activity, not the application context, together with the QQ app id from
        // NetworkConfig.
        SdkRouter.loginWithQq(this, NetworkConfig.getQqAppId(), new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtils.logDebug("QQ登录结果" + data.optString("openid"));
                JSONObject result = new JSONObject();
                try {
                    // getString throws when openid or access_token is missing; the catch below
                    // then lets the partly filled result through to onThirdPartyLogin.
                    result.put("openid", data.getString("openid"));
                    result.put("access_token", data.getString("access_token"));
                    result.put("nickname", data.optString("nickname"));

                    String sex = data.optString("gender");
                    // The gender text becomes a code: male gives "1", female gives "2", and
                    // anything else, including an absent value, gives "0".
                    result.put("sex", "男".equals(sex)?"1":("女".equals(sex)?"2":"0"));
                    result.put("province", data.optString("province"));
                    result.put("headimgurl", data.optString("figureurl_qq_2"));
                    result.put("source", "QQ");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // GZYXActivity.super calls BaseActivity's onThirdPartyLogin from inside the
                // anonymous callback.
                GZYXActivity.super.onThirdPartyLogin(result);
            }

            @Override
            public void onFailure(int codeId, String msg) {
                GZYXActivity.this.onLoginFailed(msg);
            }
        });
    }

    /**
     * 微信登录
     */
    @Override
    public void weixinLogin(JSONObject data) {
        if (data != null) {
            super.weixinLogin(data);
            return;
        }
        
        JSONObject config = new JSONObject();
        try {
            config.put("appid", NetworkConfig.getWeixinAppId());
            config.put("appsecret", NetworkConfig.getWeixinAppSecret());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The weixin plugin gets the application context and a config holding the app id and
        // secret from NetworkConfig.
        SdkRouter.loginWithWeixin(getApplicationContext(), config, new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                LogUtils.logDebug("微信登录结果" + data);
                JSONObject result = new JSONObject();
                try {
                    // The plugin result is a JSON string; if it fails to parse, an empty result is
                    // still passed on.
                    JSONObject obj = new JSONObject(data);
                    result.put("openid", obj.getString("openid"));
                    // unionid is required as well as openid; the optString fields default to an
                    // empty string.
                    result.put("unionid", obj.getString("unionid"));
                    result.put("nickname", obj.optString("nickname"));
                    result.put("sex", obj.optString("sex"));
                    result.put("country", obj.optString("country"));
                    result.put("province", obj.optString("province"));
                    result.put("headimgurl", obj.optString("headimgurl"));
                    result.put("source", "WX");
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                GZYXActivity.super.onThirdPartyLogin(result);
            }
            @Override
            public void onFailure(int codeId, String msg) {
                GZYXActivity.this.onLoginFailed(msg);
            }
        });

    }

    /**
     * 微信支付操作
     */
    @Override
    public void weixinPay(String data) {
        super.weixinPay(data);

        // If data is not valid JSON, the catch below logs it and no payment starts, so neither
        // onPayResult nor onPayFailed runs.
        try {
            final JSONObject order = new JSONObject(data);
            
            SdkRouter.payWithWeixin(getApplicationContext(), order, new ResultCallback<String>() {
                @Override
                public void onSuccess(String data) {

                    JSONObject result = new JSONObject();
                    try {
                        // totalFee is read when the payment succeeds, not when it starts.
                        result.put("total_fee", totalFee);
                        // order_id is copied only when it is present and not JSON null.
                        if (!order.isNull("order_id")) {
                            result.put("order_id", order.getString("order_id"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GZYXActivity.this.onPayResult(0, result.toString());
                }
                @Override
                public void onFailure(int codeId, String msg) {
                    GZYXActivity.this.onPayFailed(msg);
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 支付宝支付操作
     */
    @Override
    public void alipayPay(String data) {
        super.alipayPay(data);
        
        // The order string goes to the alipay plugin as given, along with this activity.
        SdkRouter.payWithAlipay(this, data, new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                JSONObject result = new JSONObject();
                try {
                    result.put("total_fee", totalFee);
                    // The string the plugin returns on success is reported as the order id.
                    result.put("order_id", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                GZYXActivity.this.onPayResult(0, result.toString());
            }

            @Override
            public void onFailure(int codeId, String msg) {
                GZYXActivity.this.onPayFailed(msg);
            }
        });
    }
}
