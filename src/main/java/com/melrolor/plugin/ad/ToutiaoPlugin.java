/*
 * Starts the AppLog SDK once and forwards role creation, registration and payment to
 * GameReportHelper, mirroring each step through putReportParam/sendReport with param 1 set to "1"
 * through "4". initSdk runs from onActivityCreate when hasPhoneStatePermission passes, and
 * otherwise from either permission callback. The initialized flag limits it to one run per
 * instance. The role, login and pay hooks do nothing before that run.
 */
package com.melrolor.plugin.ad;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.IOaidObserver;
import com.bytedance.applog.InitConfig;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.plugin.AdPlugin;
import com.melrolor.group.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ToutiaoPlugin extends AdPlugin {

    /**
     * Set at the start of initSdk and never reset, so a throw during AppLog.init still blocks any
     * retry.
     */
    private boolean initialized;//防重

    @Override
    public void onApplicationCreate(Application application, String channel) {
        // No context setup or SDK work happens here; everything waits for an activity.
        super.onApplicationCreate(application, channel);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        super.onActivityCreate(activity);

        //权限判断
        if(hasPhoneStatePermission(activity)){
            initSdk(activity.getApplicationContext());
        }
    }

    private void initSdk(Context context){
        if(initialized) return;
        initialized = true;
        // The app id comes from index 1 of getAdConfig and the channel from getChannel.
        InitConfig config = new InitConfig(getAdConfig()[1], getChannel());
        config.setUriConfig(0);
        config.setEnablePlay(true);
        // Logging is set from Logger.isDebugEnabled before AppLog.init is called.
        AppLog.setEnableLog(Logger.isDebugEnabled());
        AppLog.init(context, config);
        log("头条广告SDK初始化成功");

        try {
            putReportParam(1,"1");
            sendReport();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registered once, right after init; each load with a non-empty id sends a report with
        // param 1 "2" and param 7 set to the id.
        AppLog.setOaidObserver(new IOaidObserver() {
            @Override
            public void onOaidLoaded(IOaidObserver.Oaid oaid) {
                if(oaid != null && !TextUtils.isEmpty(oaid.id)){

                    log("头条广告SDK获取OAID="+oaid.id);

                    try {
                        putReportParam(1, "2");
                        putReportParam(7, oaid.id);
                        sendReport();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });

    }

    /**
     * Returns false only on API 23+ when the target SDK is also 23+ and READ_PHONE_STATE is
     * denied; a failed package lookup is logged and treated as granted.
     */
    private boolean hasPhoneStatePermission(Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                if (packageInfo != null) {
                    // 安卓6.0对应sdk版本为23，targetSDK不低于23时需要运行时权限
                    if (packageInfo.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        return true;
    }

    @Override
    public void onPermissionGranted(Activity activity, String[] permissions) {
        // Granted or denied, the SDK starts; repeated calls are absorbed by the initialized check.
        initSdk(activity.getApplicationContext());
    }

    @Override
    public void onPermissionDenied(Activity activity, String[] permissions) {
        initSdk(activity.getApplicationContext());
    }

    @Override
    public void onRoleEvent(Context context, JSONObject gameRole) {
        super.onRoleEvent(context, gameRole);

        try {
            //未初始化时不上报
            if(!initialized){
                return;
            }

            // Only create_role is handled, and role_id is read with getString, so a missing id
            // throws and the catch skips the event.
            if(gameRole.getString("req_type").equals("create_role")) {
                GameReportHelper.onEventCreateGameRole(gameRole.getString("role_id"));
                log("上报了头条用户创建角色事件");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoginResult(int userId, JSONObject register) {
        super.onLoginResult(userId, register);
        //未初始化时不上报
        if(!initialized){
            return;
        }
        // An absent is_register counts as false; the registration type is always "account".
        if(register.optBoolean("is_register")){
            GameReportHelper.onEventRegister("account",true);
            log("-----上报了头条注册事件------");

            try {
                putReportParam(1, "3");
                putReportParam(8, register.optString("user_id"));
                sendReport();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPayResult(int payResult, JSONObject payCallbackResult) {
        super.onPayResult(payResult, payCallbackResult);

        // Only -1 stops the report here, so any other code, 0 or not, goes on to be reported.
        if(payResult == -1){
            log("支付失败，不调用sdk上报");
            return;
        }

        //未初始化时不上报
        if(!initialized){
            return;
        }

        // optInt yields 0 when total_fee is missing, and that 0 is still reported; total_fee 30
        // sends amount 30 and param 9 "30".
        int totalFee = payCallbackResult.optInt("total_fee");
        // The content fields are null, the count is 1 and the currency is "¥".
        GameReportHelper.onEventPurchase(null, null, null,1,null,"¥", true, totalFee);
        log("上报了头条支付事件="+totalFee);

        try {
            putReportParam(1, "4");
            putReportParam(8, TYSDK.API.getUserID());
            putReportParam(9, String.valueOf(totalFee));
            putReportParam(10, payCallbackResult.optString("order_id"));
            sendReport();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
