/*
 * Drives WeChat payment, login and other response handling through one singleton. It keeps a
 * single IWXAPI, the app id and secret, the pending ResultCallback and the login state token. pay
 * and login store the callback and send a request; the reply reaches handleIntent through the
 * entry activities and then onResp, which reports the result and clears the callback. For a
 * successful login, fetchAccessToken exchanges the returned code for a token over HTTP and then
 * fetches the user profile. Only one request can be pending, because each pay or login call
 * replaces the stored callback.
 */
package com.melrolor.plugin.weixin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.melrolor.group.callback.ResultCallback;
import com.melrolor.group.net.HttpClient;
import com.melrolor.group.net.ResponseCallback;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinSDK implements IWXAPIEventHandler {

    /**
     * volatile for the double-checked locking in getInstance.
     */
    private static volatile WeixinSDK instance;

    public static WeixinSDK getInstance() {
        if (instance == null) {
            synchronized (WeixinSDK.class) {
                if (instance == null) {
                    instance = new WeixinSDK();
                }
            }
        }
        return instance;
    }

    private IWXAPI api;
    private String appId;
    private String appSecret;
    /**
     * Callback of the most recent pay or login call. onResp sets it to null once it has reported,
     * so a later response with no pending request is dropped.
     */
    private ResultCallback<String> callback;
    /**
     * Random token sent with the login request and compared with the state in the reply. It is
     * cleared after a match, so it is accepted only once.
     */
    private String authState;

    private WeixinSDK() {
    }

    public void setAppId(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * The IWXAPI is created and registered once, with the appId current at first use. appId values
     * set later, including by pay, reach only the log line and the request fields.
     */
    private synchronized IWXAPI getApi(Context context) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, appId);
            api.registerApp(appId);
        }
        Log.d("gzyx_sdk", "微信API=" + appId);
        return api;
    }

    /**
     * jsonObject must contain appid, partnerid, prepayid, noncestr, timestamp, package and sign;
     * if one is missing, the failure message includes the whole JSON. A false from sendReq reports
     * failure at once; otherwise the result arrives later through onResp.
     */
    public void pay(Context context, JSONObject jsonObject, ResultCallback<String> callback) {
        this.callback = callback;
        try {
            appId = jsonObject.getString("appid");
            PayReq request = new PayReq();
            request.appId = appId;
            request.partnerId = jsonObject.getString("partnerid");
            request.prepayId = jsonObject.getString("prepayid");
            request.nonceStr = jsonObject.getString("noncestr");
            request.timeStamp = jsonObject.getString("timestamp");
            request.packageValue = jsonObject.getString("package");
            request.sign = jsonObject.getString("sign");
            if (!getApi(context).sendReq(request) && callback != null) {
                callback.onFailure(-1, "调用微信失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(-1, "微信支付参数有误" + jsonObject.toString());
        }
    }

    /**
     * Reads appid and appsecret from jsonObject and keeps them for the later token exchange. It
     * then sends an snsapi_userinfo authorization request that carries a fresh state token.
     */
    public void login(Context context, JSONObject jsonObject, ResultCallback<String> callback) {
        try {
            String appId = jsonObject.getString("appid");
            String appSecret = jsonObject.getString("appsecret");
            setAppId(appId, appSecret);
            this.callback = callback;
            SendAuth.Req req = new SendAuth.Req();
            req.openId = this.appId;
            req.scope = "snsapi_userinfo";
            // 130 random bits written in base 32 give a string of at most 26 characters, since
            // each base-32 digit carries 5 bits.
            authState = new BigInteger(130, new SecureRandom()).toString(32);
            req.state = authState;
            if (!getApi(context).sendReq(req) && callback != null) {
                callback.onFailure(-1, "调用微信失败，请检查微信是否正常");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(-1, "未传入appid，appsecret");
        }
    }

    /**
     * Called from the entry activities. getApi creates and registers the API if no earlier call
     * did, and the SDK then calls onReq or onResp on this object.
     */
    public boolean handleIntent(Context context, Intent intent) {
        IWXAPI api = getApi(context);
        if (api == null) {
            return false;
        }
        return api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // With no pending callback the response is ignored.
        if (callback == null) {
            return;
        }
        switch (baseResp.getType()) {
            // Payment responses map errCode to success or to a failure message, then release the
            // callback.
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                    callback.onSuccess("支付成功");
                } else if (baseResp.errCode == BaseResp.ErrCode.ERR_COMM) {
                    callback.onFailure(-1, "配置错误");
                } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    callback.onFailure(-1, "已取消支付");
                } else {
                    callback.onFailure(-1, "未知异常");
                }
                callback = null;
                break;
            default:
                //分享 or 登录
                switch (baseResp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        // Within the ERR_OK branch, auth responses go through a state check before
                        // the code is exchanged, while share and other responses succeed directly.
                        if (baseResp instanceof SendAuth.Resp) {
                            final SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                            switch (resp.errCode) {
                                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                                    callback.onFailure(-1, "用户拒绝授权");
                                    callback = null;
                                    break;
                                case BaseResp.ErrCode.ERR_USER_CANCEL:
                                    callback.onFailure(-1, "已取消授权");
                                    callback = null;
                                    break;
                                case BaseResp.ErrCode.ERR_OK:
                                    // A missing or mismatched state fails the login. For example,
                                    // a reply to an earlier request whose token a newer login call
                                    // replaced will not match.
                                    if (authState == null || !authState.equals(resp.state)) {
                                        callback.onFailure(-1, "微信授权校验失败，请重试");
                                        callback = null;
                                        break;
                                    }
                                    authState = null;
                                    // The callback field stays set here. fetchAccessToken receives
                                    // the callback as its own parameter and reports the final
                                    // result to it.
                                    fetchAccessToken(resp.code, callback);
                                    break;
                                default:
                                    callback.onFailure(-1, null);
                                    callback = null;
                                    break;
                            }
                        } else if (baseResp instanceof SendMessageToWX.Resp) {
                            callback.onSuccess("微信分享成功");
                            callback = null;
                        } else {
                            callback.onSuccess("成功");
                            callback = null;
                        }
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        callback.onFailure(-1, null);
                        callback = null;
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        callback.onFailure(-1, "已拒绝");
                        callback = null;
                        break;
                    case BaseResp.ErrCode.ERR_UNSUPPORT:
                        callback.onFailure(-1, "不支持的错误");
                        callback = null;
                        break;
                    // ERR_COMM, ERR_SENT_FAILED and any unlisted code all report a failure with a
                    // null message.
                    case BaseResp.ErrCode.ERR_COMM:
                    case BaseResp.ErrCode.ERR_SENT_FAILED:
                    default:
                        callback.onFailure(-1, null);
                        callback = null;
                        break;
                }
                break;
        }
    }

    public static final String WEIXIN_API_access_token = "https://api.weixin.qq.com/sns/oauth2/access_token";
    public static final String WEIXIN_API_auth = "https://api.weixin.qq.com/sns/auth";
    public static final String WEIXIN_API_refresh_token = "https://api.weixin.qq.com/sns/oauth2/refresh_token";
    public static final String WEIXIN_API_userinfo = "https://api.weixin.qq.com/sns/userinfo";


    /**
     * Builds the token-exchange URL from the appId and appSecret saved by login, the one-time code
     * and grant_type authorization_code. The fields go to HttpClient.API.buildUrl together with
     * the token endpoint.
     */
    private String buildAccessTokenUrl(String code) {
        JSONObject object = new JSONObject();
        try {
            object.put("appid", appId);
            object.put("secret", appSecret);
            object.put("code", code);
            object.put("grant_type", "authorization_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return HttpClient.API.buildUrl(WEIXIN_API_access_token, object);
    }

    /**
     * Returns null for a null response, a response with an errcode field, or one lacking openid or
     * access_token. Otherwise it returns a profile URL with lang zh-CN. A null return makes
     * onAccessToken report failure.
     */
    private String buildUserInfoUrl(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        try {
            if (jsonObject.isNull("errcode")) {
                JSONObject object = new JSONObject();
                object.put("openid", jsonObject.getString("openid"));
                object.put("access_token", jsonObject.getString("access_token"));
                object.put("lang", "zh-CN");
                return HttpClient.API.buildUrl(WEIXIN_API_userinfo, object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void fetchAccessToken(String code, final ResultCallback<String> callback) {
        // Two chained GETs: the first response holds the token and the second the profile, and
        // errors at either stage go to the same callback.
        HttpClient.API.get(buildAccessTokenUrl(code), new ResponseCallback() {
            @Override
            protected Object parse(JSONObject data) {
                return convert(data);
            }

            @Override
            protected void onResult(Object result) {
                onAccessToken((JSONObject) result);
            }

            // Reads the body as JSON and passes it on; an empty or invalid body is reported as an error
            @Override
            protected void onResponse(Response response) {
                // An empty body, an unreadable body or text that is not valid JSON all end in
                // postError with a retry message; only a parsed object reaches postResult.
                try {
                    String body = response.body().string();
                    if (!TextUtils.isEmpty(body)) {
                        try {
                            postResult(new JSONObject(body));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                postError("服务器返回数据异常，请重试");
            }

            protected void onAccessToken(JSONObject data) {
                // The token response must carry openid and access_token and no errcode; otherwise
                // buildUserInfoUrl returns null and the login fails here.
                String userInfoUrl = buildUserInfoUrl(data);
                if (TextUtils.isEmpty(userInfoUrl)) {
                    callback.onFailure(-1, "获取微信用户信息失败，请重试");
                } else {
                    HttpClient.API.get(userInfoUrl, new ResponseCallback() {
                        @Override
                        protected Object parse(JSONObject data) {
                            return convert(data);
                        }

                        @Override
                        protected void onResult(Object result) {
                            onUserInfo((JSONObject) result);
                        }

                        @Override
                        protected void onResponse(Response response) {
                            try {
                                String body = response.body().string();
                                if (!TextUtils.isEmpty(body)) {
                                    try {
                                        postResult(new JSONObject(body));
                                        return;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            postError("服务器返回数据异常，请重试");
                        }

                        // The profile JSON is handed to the caller as text, unchanged.
                        protected void onUserInfo(JSONObject data) {
                            callback.onSuccess(data.toString());
                        }

                        @Override
                        public void onError(String msg) {
                            callback.onFailure(-1, msg);
                        }

                        @Override
                        public void onFinish() {
                        }

                        @Override
                        protected void onData(JSONObject data) {
                        }

                        protected JSONObject convert(JSONObject data) {
                            return null;
                        }
                    });
                }
            }

            @Override
            public void onError(String msg) {
                callback.onFailure(-1, msg);
            }

            @Override
            public void onFinish() {
            }

            @Override
            protected void onData(JSONObject data) {
            }

            protected JSONObject convert(JSONObject data) {
                return null;
            }
        });
    }


}
