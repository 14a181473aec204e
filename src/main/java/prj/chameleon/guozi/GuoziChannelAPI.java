/*
 * Adapts the channel SDK reached through TYSDK.API to the SingleSDK interface. Game-facing calls
 * such as login, logout, buy, exit, data upload and the Activity lifecycle events are forwarded to
 * TYSDK.API. The SDK's results come back through the one TYCallback registered in init, which
 * answers whichever IDispatcherCb the matching call stored in a field, so init must run before any
 * notification can arrive. A successful login fills userInfo, loginTimeStamp and age, which later
 * payments, reports and getPlayerInfo read, and uploadUserData keeps roleLevel current for
 * payments. Payments and role-creation reports first post a signed request to
 * UrlInfo.getExtraInfoUrl() and then send the returned content as the sign of the payload given to
 * TYSDK.API.
 */
package prj.chameleon.guozi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.melrolor.group.api.TYCallback;
import com.melrolor.group.api.TYSDK;
import com.ijunhai.sdk.common.util.Log;
import com.ijunhai.sdk.common.util.PostParamUtil;
import com.ijunhai.sdk.common.util.SdkInfo;
import com.ijunhai.sdk.common.util.Security;
import com.ijunhai.sdk.common.util.TimeUtil;
import com.ijunhai.sdk.common.util.UrlInfo;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import prj.chameleon.channelapi.IAccountActionListener;
import prj.chameleon.channelapi.IDispatcherCb;
import prj.chameleon.channelapi.SingleSDK;
import prj.chameleon.entity.PayParam;
import prj.chameleon.entity.UserInfo;
import prj.chameleon.entity.UserUploadParam;
import prj.chameleon.util.AsyncHttpClientInstance;
import prj.chameleon.util.JsonMaker;

/**
 * Session state lives in instance fields shared by the caller-facing methods and the anonymous
 * callbacks. Each IDispatcherCb field holds the callback from the most recent matching call and is
 * overwritten by the next one, so a notification answers whatever callback is stored when it
 * arrives.
 */
public class GuoziChannelAPI extends SingleSDK {

    /**
     * Computed once, when the class initializes, from the stack trace of the thread doing that
     * initialization. Each log line then appends a method name taken from the stack of the thread
     * that is logging.
     */
    public static final String TAG = "name : " + Thread.currentThread().getStackTrace()[2].getMethodName();
    /**
     * Stored by login() and read only by loginNotify. The other three callback fields follow the
     * same pattern with logout(), buy() and exit().
     */
    private IDispatcherCb loginCb;
    private IDispatcherCb logoutCb;
    private IDispatcherCb payCb;
    private IDispatcherCb exitCb;

    /**
     * Unix time as a string, recorded after each successful login. It is sent as login_time in the
     * enter-game report and is null until the first login succeeds.
     */
    private String loginTimeStamp;
    /**
     * The role level from the latest uploadUserData call. It stays 0 until that first call and is
     * sent as role_level with every payment.
     */
    private int roleLevel;
    /**
     * Created afresh on each successful login notification and never set anywhere else. buy and
     * uploadUserData read its uid.
     */
    private UserInfo userInfo;

    /**
     * Written by loginNotify (idcard_age) and by realNameNotify (age). getPlayerInfo reads it to
     * derive the adult and real-name flags.
     */
    private int age;

    public GuoziChannelAPI() {
    }

    /**
     * Adds CPID on top of the base configuration. It later travels as cur_channel in the
     * create-role report. If the key is missing, the JSONException is only printed and config.cpID
     * keeps its previous value.
     */
    @Override
    public void initCfg() {
        super.initCfg();
        JSONObject cfgJson = getConfigJson();

        try {
            config.cpID = cfgJson.getString("CPID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the single TYCallback that routes every SDK notification to the stored callbacks.
     * It then reports success to cb straight away, without waiting for any notification.
     */
    @Override
    public void init(Activity activity, boolean isApplication, IDispatcherCb cb) {
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        TYSDK.API.init(activity, new TYCallback() {
            @Override
            public void loginNotify(int type, JSONObject content) {
                Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
                // Only type 0 builds a user and answers loginCb. Any other type leaves userInfo
                // unchanged and sends nothing back.
                if (type == 0) {
                    age = content.optInt("idcard_age");
                    userInfo = new UserInfo();
                    userInfo.uid = content.optString("user_id");
                    userInfo.name = "name";  // 用户名
                    // Joins verifytime and verifysign with '#' and Base64-encodes the bytes in the
                    // URL-safe alphabet with no line breaks. For example, time "100" and sign "ab"
                    // become the encoding of "100#ab".
                    userInfo.sessionID = Base64.encodeToString((content.optString("verifytime") + "#" + content.optString("verifysign")).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                    JSONObject message = JsonMaker.makeLoginResponse(userInfo.uid, userInfo.name, userInfo.sessionID, mChannelId, false, "");
                    loginCb.onFinished(0, message);
                    Log.d("userInfo : " + userInfo);
                    // Set after loginCb has been answered, so code running inside that callback
                    // still sees the previous login time.
                    loginTimeStamp = String.valueOf(TimeUtil.unixTime());
                }
            }

            @Override
            public void switchAccountNotify(int type) {
                Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
                // Type 0 tells the account listener that the account logged out. Any other type
                // answers the stored logoutCb with code 23.
                if (type == 0) {
                    accountActionListener.onAccountLogout();
                } else {
                    logoutCb.onFinished(23, null);
                }

            }

            @Override
            public void payNotify(int type, JSONObject content) {
                Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
                // Type 0 answers payCb with code 0. Any other type sends code 11, the same code
                // used when the server request in getPayExtraInfo fails.
                if (type == 0) {
                    payCb.onFinished(0, null);
                } else {
                    payCb.onFinished(11, null);
                }
            }

            @Override
            public void exitGame(int action) {
                Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
                // Both branches use callback code 25. They differ only in the message: content 32
                // with "exit game" for action 0, and content 33 with "continue game" for any other
                // action.
                if (action == 0) {
                    try {
                        JSONObject message = new JSONObject();
                        message.put("msg", "退出游戏");
                        message.put("content", 32);
                        message.put("extra", "");
                        exitCb.onFinished(25, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        JSONObject message = new JSONObject();
                        message.put("msg", "继续游戏");
                        message.put("content", 33);
                        message.put("extra", "");
                        exitCb.onFinished(25, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void realNameNotify(int type, JSONObject content) {
                // A non-zero type leaves age at its previous value.
                if (type == 0) {
                    age = content.optInt("age");
                }
            }

        });

        cb.onFinished(0, null);
    }

    /**
     * Builds the player record from age alone. mobile, real_name and id_card are always empty
     * strings.
     */
    @Override
    public void getPlayerInfo(Activity activity, IDispatcherCb callback) {
        try {
            JSONObject playerInfo = new JSONObject();
            // age stays 0 until login (idcard_age) or real-name verification (age) sets it. optInt also yields 0 when
            // that field is absent.
            playerInfo.put("age", String.valueOf(age));
            // Worked cases: age 20 gives is_adult true and authenticated true; age 15 gives false
            // and true; age 0 gives false and false.
            if (age >= 18) {
                playerInfo.put("is_adult", true);
                playerInfo.put("real_name_authentication", true);
            } else {
                playerInfo.put("is_adult", false);
                // Only an age of exactly 0 counts as not verified. Any non-zero age below 18
                // counts as verified.
                if (age == 0) {
                    playerInfo.put("real_name_authentication", false);
                } else {
                    playerInfo.put("real_name_authentication", true);
                }
            }
            playerInfo.put("mobile", "");

            playerInfo.put("real_name", "");
            playerInfo.put("id_card", "");

            // The record is always delivered with code 41. If building it throws, the exception is
            // only printed and callback is never called.
            callback.onFinished(41, playerInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        // Passes a new, empty Bundle rather than any saved instance state.
        TYSDK.API.onCreate(activity, new Bundle());
    }

    @Override
    public void logout(Activity activity, IDispatcherCb cb) {
        super.logout(activity, cb);
        // switchAccount's outcome arrives later through switchAccountNotify, which reads logoutCb,
        // so the callback is stored before the call.
        logoutCb = cb;
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        TYSDK.API.switchAccount(activity);
    }

    @Override
    public void login(Activity activity, IDispatcherCb cb, IAccountActionListener accountActionListener) {
        super.login(activity, cb, accountActionListener);
        // Stored before TYSDK.API.login so that loginNotify finds it.
        loginCb = cb;
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        TYSDK.API.login(activity);
    }

    @Override
    public void buy(Activity activity, PayParam jhPayParam, IDispatcherCb cb) {
        super.buy(activity, jhPayParam, cb);
        // Read by payNotify after the SDK payment finishes. The same cb is also passed to
        // getPayExtraInfo for failures that happen before the SDK is reached.
        payCb = cb;
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        String orderSN = jhPayParam.getOrderId();
        String roleId = jhPayParam.getRoleId(); // 角色ID
        String serverId = jhPayParam.getServerId();
        String body = jhPayParam.getProductName();
        // Passed on unchanged as total_fee, in whatever unit getRealPayMoney returns.
        int fee = jhPayParam.getRealPayMoney();
        String notifyUrl = jhPayParam.getNotifyUrl();

        // 调用我们的服务器接口获取额外的下单字段
        getPayExtraInfo(activity, orderSN, roleId, serverId, body, fee, notifyUrl, cb);
    }

    /**
     * Asks the server for a sign over the payment fields, then starts the SDK payment with those
     * fields plus the returned sign. A non-success ret or an HTTP failure answers cb with code 11
     * instead.
     */
    private void getPayExtraInfo(Activity activity, final String orderSN, final String roleId, final String serverId, final String body, final int fee, final String notifyUrl, final IDispatcherCb cb) {
        // Indeterminate and not cancellable, so it blocks input until one of the response handlers
        // dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(activity, null, "请稍候……", true, false);

        String curTime = String.valueOf(TimeUtil.unixTime());
        // Keys are in alphabetical order. pay_sign is part of the hashed string but is not sent as
        // a parameter. The MD5 of this string becomes the request's sign.
        String originalSign = "channel_id=" + mChannelId
                + "&game_channel_id=" + mGameChannelId
                + "&game_id=" + SdkInfo.getInstance().getGameId()
                + "&order_sn=" + orderSN
                + "&pay_sign=" + SdkInfo.getInstance().getPaySign()
                + "&time=" + curTime;
        String sign = Security.generateMD5String(originalSign);

        // These eleven fields go to the server as extra_info. The SDK payload built on success
        // repeats them exactly and adds the returned sign.
        HashMap<String, Object> payParams = new HashMap<>();
        payParams.put("user_id", userInfo.uid);
        payParams.put("role_id", roleId);
        payParams.put("trade_id", orderSN);
        payParams.put("total_fee", String.valueOf(fee));
        // Taken from the field, so it is 0 if uploadUserData has not run yet.
        payParams.put("role_level", String.valueOf(roleLevel));
        payParams.put("game_server", String.valueOf(serverId));
        payParams.put("body", body);
        payParams.put("attach", orderSN);
        payParams.put("nonce_str", curTime);
        // config.appID is used inside the payload, while the outer request's game_id comes from
        // SdkInfo.
        payParams.put("game_id", config.appID);
        payParams.put("notify_url", notifyUrl);
        RequestParams params = new RequestParams();
        params.put("game_id", SdkInfo.getInstance().getGameId());
        params.put("channel_id", mChannelId);
        params.put("game_channel_id", mGameChannelId);
        params.put("order_sn", orderSN);
        params.put("time", curTime);
        // The map is encoded by PostParamUtil.mapJsonURLEncodeString into a single form field.
        params.put("extra_info", PostParamUtil.mapJsonURLEncodeString(payParams));
        params.put("sign", sign);
        Log.d("params:\n" + params);
        AsyncHttpClientInstance.post(UrlInfo.getExtraInfoUrl(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog is dismissed before the body is inspected, so it closes whatever the
                // result turns out to be.
                dialog.dismiss();
                try {
                    // Only ret equal to 1 counts as success.
                    if (response.getInt("ret") != 1) {
                        Log.e("getExtraInfo fail. response json=" + response);
                        cb.onFinished(11, null);
                    } else {
                        Log.e("getExtraInfo success. response json=" + response);
                        // The server's content replaces the locally computed request sign and
                        // becomes the sign of the SDK payload.
                        String sign = response.getString("content");
                        Log.e("getExtraInfo success. response sign=" + sign);

                        try {
                            JSONObject pay = new JSONObject();
                            pay.put("user_id", userInfo.uid);
                            pay.put("trade_id", orderSN);
                            pay.put("role_id", roleId);
                            pay.put("total_fee", String.valueOf(fee));
                            pay.put("role_level", String.valueOf(roleLevel));
                            pay.put("game_server", String.valueOf(serverId));
                            pay.put("body", body);
                            pay.put("attach", orderSN);
                            pay.put("notify_url", notifyUrl);
                            // curTime is the same value that was sent as nonce_str in extra_info.
                            pay.put("nonce_str", curTime);
                            pay.put("game_id", config.appID);
                            pay.put("sign", sign);

                            // The final result of this payment arrives later through payNotify,
                            // which answers payCb.
                            TYSDK.API.pay(activity, pay);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // The dialog is closed on both failure overloads, because the JSON overload
                // delegates here.
                dialog.dismiss();
                Log.e("getExtraInfo fail. response String=" + responseString + "\nthrowable=" + throwable.getMessage());
                cb.onFinished(11, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // An error status with a JSON body (or no body) ends the same way as one with a text body.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    /**
     * Sends role events to the SDK according to actionType. It always refreshes roleLevel first,
     * even for action types that send nothing.
     */
    @Override
    public void uploadUserData(Activity activity, UserUploadParam jhUserParam) {
        super.uploadUserData(activity, jhUserParam);
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        int actionType = jhUserParam.getActionType();

        String serverId = jhUserParam.getServerId();
        String roleId = jhUserParam.getRoleId();
        String nick = jhUserParam.getRoleName();
        // Updated before the switch, so later payments use this level whatever the action type is.
        roleLevel = jhUserParam.getRoleLevel();
        int vipLevel = jhUserParam.getVipLevel();
        jhUserParam.getBalance();
        long lRoleCreateTime = jhUserParam.getRoleCreateTime();
        jhUserParam.getRoleUpdateTime();
        jhUserParam.getCareer_level();
        final String DATE_FORMAT_DEFAULT = "yyyy-MM-dd HH:mm:ss";
        // Role creation time arrives in seconds and is formatted for the create-role report's
        // op_time.
        String roleCreateTime = convertTimestamp2Date(lRoleCreateTime, DATE_FORMAT_DEFAULT);
        try {
            JSONObject user = null;
            // Only actions 1 and 3 report directly. Action 2 needs a server sign first, and any
            // other value sends nothing.
            switch (actionType) {
                case 1: // 进入游戏服 ********************************************************************************
                    user = new JSONObject();
                    user.put("game_id", config.appID);
                    user.put("user_id", userInfo.uid);
                    user.put("role_id", roleId);
                    user.put("role_level", String.valueOf(roleLevel));
                    user.put("role_name", nick);
                    user.put("server_id", serverId);
                    // This is the time of the last successful login, not the time of this event.
                    user.put("login_time", loginTimeStamp);
                    user.put("member_level", String.valueOf(vipLevel));
                    user.put("point", "0");
                    user.put("req_type", "enter_game_data");

                    TYSDK.API.reportData(activity, user);
                    break;
                case 2: // 用户创建新角色 ********************************************************************************
                    // cur_channel receives config.cpID, which initCfg read from CPID.
                    getCreateRoleExtraInfo(activity, config.appID, userInfo.uid, roleId, nick, serverId, roleCreateTime, config.cpID);
                    break;
                case 3: // 用户等级变化 ********************************************************************************
                    user = new JSONObject();
                    user.put("game_id", config.appID);
                    user.put("user_id", userInfo.uid);
                    user.put("role_id", roleId);
                    user.put("role_name", nick);
                    user.put("role_level", String.valueOf(roleLevel));
                    user.put("server_id", serverId);
                    user.put("member_level", String.valueOf(vipLevel));
                    user.put("req_type", "role_upgrade");
                    TYSDK.API.reportData(activity, user);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The timestamp is in seconds. The formatter uses the device's default locale and time zone.
     */
    public String convertTimestamp2Date(Long timestamp, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Seconds are multiplied by 1000 to get milliseconds; for example 1,500,000,000 becomes
        // 1,500,000,000,000.
        Date date = new Date(timestamp * 1000);
        return sdf.format(date);
    }

    /**
     * Fetches a server sign for the role-creation fields and, on success, reports create_role to
     * the SDK. Failures are only logged, so the caller never hears the outcome.
     */
    private void getCreateRoleExtraInfo(Activity activity, String game_id, String user_id, String role_id, String role_name, String server_id, String op_time, String cur_channel) {
        final ProgressDialog dialog = ProgressDialog.show(activity, null, "请稍候……", true, false);

        String curTime = String.valueOf(TimeUtil.unixTime());
        // Same signing scheme as getPayExtraInfo, but with an empty order_sn, which is also sent
        // as an empty order_sn parameter.
        String originalSign = "channel_id=" + mChannelId
                + "&game_channel_id=" + mGameChannelId
                + "&game_id=" + SdkInfo.getInstance().getGameId()
                + "&order_sn="
                + "&pay_sign=" + SdkInfo.getInstance().getPaySign()
                + "&time=" + curTime;
        String sign = Security.generateMD5String(originalSign);

        // These eight fields go to the server as extra_info. The success path sends them again to
        // the SDK together with sign and req_type.
        HashMap<String, Object> extraInfo = new HashMap<>();

        extraInfo.put("game_id", game_id);
        extraInfo.put("user_id", user_id);
        extraInfo.put("role_id", role_id);
        extraInfo.put("role_name", role_name);
        extraInfo.put("game_server", server_id);

        extraInfo.put("op_time", op_time);

        extraInfo.put("nonce_str", curTime);
        extraInfo.put("cur_channel", cur_channel);

        RequestParams params = new RequestParams();
        params.put("game_id", SdkInfo.getInstance().getGameId());
        params.put("channel_id", mChannelId);
        params.put("game_channel_id", mGameChannelId);
        params.put("order_sn", "");
        params.put("time", curTime);
        params.put("extra_info", PostParamUtil.mapJsonURLEncodeString(extraInfo));
        params.put("sign", sign);
        Log.d("params:\n" + params);
        AsyncHttpClientInstance.post(UrlInfo.getExtraInfoUrl(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                dialog.dismiss();
                try {
                    // A non-success ret is only logged, and no report is sent.
                    if (response.getInt("ret") != 1) {
                        Log.e("getExtraInfo fail. response json=" + response);
                    } else {
                        Log.e("getExtraInfo success. response json=" + response);
                        String sign = response.getString("content");
                        Log.e("getExtraInfo success. response sign=" + sign);

                        // 执行上报
                        JSONObject createRole = new JSONObject();
                        createRole.put("game_id", game_id);
                        createRole.put("user_id", user_id);
                        createRole.put("role_id", role_id);
                        createRole.put("role_name", role_name);
                        createRole.put("game_server", server_id);
                        createRole.put("op_time", op_time);
                        createRole.put("nonce_str", curTime);
                        createRole.put("cur_channel", cur_channel);
                        createRole.put("sign", sign);

                        createRole.put("req_type", "create_role");
                        TYSDK.API.reportData(activity, createRole);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // No callback exists on this path, so the dialog is dismissed and the failure is
                // only logged.
                dialog.dismiss();
                Log.e("getExtraInfo fail. response String=" + responseString + "\nthrowable=" + throwable.getMessage());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // An error status with a JSON body (or no body) ends the same way as one with a text body.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    /**
     * The player's choice comes back through exitGame, which answers exitCb with code 25.
     */
    @Override
    public void exit(Activity activity, IDispatcherCb cb) {
        super.exit(activity, cb);
        exitCb = cb;
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        TYSDK.API.exitGame(activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Each remaining lifecycle and system hook runs the base class handling first and then
        // passes the same arguments to TYSDK.API.
        super.onActivityResult(activity, requestCode, resultCode, data);
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        TYSDK.API.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        // The permission results are forwarded unchanged, after the base class has seen them.
        TYSDK.API.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        super.onNewIntent(activity, intent);
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        TYSDK.API.onNewIntent(activity, intent);
    }

    /**
     * Like the hooks around it, this only logs and forwards to TYSDK.API, after super.
     */
    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        TYSDK.API.onStart(activity);
    }

    @Override
    public void onRestart(Activity activity) {
        super.onRestart(activity);
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        TYSDK.API.onRestart(activity);
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        TYSDK.API.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        TYSDK.API.onPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
        super.onStop(activity);
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        TYSDK.API.onStop(activity);
    }

    /**
     * After this, the SDK has been told the activity is destroyed. The fields here are not
     * cleared.
     */
    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        TYSDK.API.onDestroy(activity);
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        super.onWindowFocusChanged(activity, hasFocus);
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        TYSDK.API.onWindowFocusChanged(activity, hasFocus);
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        super.onConfigurationChanged(activity, newConfig);
        Log.d(TAG + Thread.currentThread().getStackTrace()[2].getMethodName());
        TYSDK.API.onConfigurationChanged(activity, newConfig);
    }

}
