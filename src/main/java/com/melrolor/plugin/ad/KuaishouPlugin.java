/*
 * Forwards the host's lifecycle, role, login and pay callbacks to the TurboAgent SDK and mirrors
 * selected steps through the inherited putReportParam/sendReport pair. initSdk starts the SDK once
 * per instance. It is reached from onActivityCreate when hasPhoneStatePermission passes, or else
 * from either permission callback, so a denied permission still starts it. Until initialized is
 * set, the role, resume, pause, login and pay hooks return without sending anything. Each mirrored
 * report sets param 1 to the step's value: "1" in initSdk, "2" in the OAID listener, "3" on
 * register and "4" on pay. Step-specific params are set before sendReport.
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
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.plugin.AdPlugin;
import com.melrolor.group.util.Logger;
import com.kwai.monitor.log.OAIDListener;
import com.kwai.monitor.log.OAIDProxy;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class KuaishouPlugin extends AdPlugin {

    /**
     * Set once in initSdk and never cleared, so the SDK starts at most once per plugin instance;
     * as a plain field it does not survive a process restart.
     */
    private boolean initialized;//防重

    @Override
    public void onApplicationCreate(Application application, String channel) {
        super.onApplicationCreate(application, channel);
        // Only the context is prepared here; the SDK itself waits for an activity and the
        // phone-state check.
        initContext(application.getApplicationContext());
    }

    @Override
    public void onActivityCreate(Activity activity) {
        super.onActivityCreate(activity);

        //权限判断
        if(hasPhoneStatePermission(activity)){
            initSdk(activity.getApplicationContext());
        }
    }

    /**
     * Returns false only on API 23+ when the app also targets 23+ and READ_PHONE_STATE is not
     * granted; older devices, older targets and a failed package lookup all fall through to true.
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

    private void initSdk(Context context){
        if(initialized) return;
        // The flag is set before TurboAgent.init runs, so if init or a later step throws, later
        // calls will not retry.
        initialized = true;

        // Index 1 is passed as the app id and index 2 as the app name; index 0 is not read here.
        String[] adconfigs = getAdConfig();
        TurboAgent.init(
                TurboConfig.TurboConfigBuilder.create(context)
                        .setAppId(adconfigs[1])
                        .setAppName(adconfigs[2])
                        .setAppChannel(getChannel())
                        .setOAIDProxy(new OAIDProxy() {
                            @Override
                            public String getOAID() {
                                // The value is fetched from TYSDK.API.getOAID each time the SDK
                                // asks for it.
                                return TYSDK.API.getOAID();
                            }
                        })
                        .setEnableDebug(Logger.isDebugEnabled())
                        .build()
        );
        log("快手---初始化----ID="+adconfigs[1]+"|N="+adconfigs[2]);

        // A failing mirrored report is swallowed so the active and retention events below are
        // still sent.
        try {
            putReportParam(1,"1");
            sendReport();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * 上报事件：主动启动
         */
        TurboAgent.onAppActive();
        log("快手---上报了活跃事件----");

        // Because of the else-if, at most one retention event goes out per start: when
        // isNextDayStay holds, the weekly check is skipped even if it would also hold.
        if(isNextDayStay()){
            log("快手---上报了次日----");
            TurboAgent.onNextDayStay();
        }else if(isWeekStay()){
            log("快手---上报了七日----");
            TurboAgent.onWeekStay();
        }

        //获取OAID，上报给sdk
        TurboAgent.registerOAIDListener(context, new OAIDListener() {
            @Override
            public void OnOAIDValid(String oaid) {
                // Null or empty OAIDs are ignored; each non-empty callback sends a fresh report
                // with param 7 set to the value.
                if(!TextUtils.isEmpty(oaid)){
                    Log.d("gzyx_sdk_ad", "快手广告SDK获取OAID="+oaid);

                    try {
                        putReportParam(1, "2");
                        putReportParam(7, oaid);
                        sendReport();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
    public void onPermissionGranted(Activity activity, String[] permissions) {
        // Both permission outcomes start the SDK; the initialized guard turns repeated callbacks,
        // or a call after onActivityCreate already started it, into a no-op.
        initSdk(activity.getApplicationContext());
    }

    @Override
    public void onPermissionDenied(Activity activity, String[] permissions) {
        initSdk(activity.getApplicationContext());
    }

    @Override
    public void onRoleEvent(Context context, JSONObject gameRole) {
        super.onRoleEvent(context, gameRole);

        if(!initialized){
            return;
        }

        try {
            // A missing req_type makes getString throw, which is caught, and no event is sent; a
            // missing role_name reports "" and a missing role_level reports 0.
            if(gameRole.getString("req_type").equals("create_role")) {
                TurboAgent.onGameCreateRole(gameRole.optString("role_name"));
                log("上报了快手用户创建角色事件");
            }else if(gameRole.getString("req_type").equals("role_upgrade")){
                TurboAgent.onGameUpgradeRole(gameRole.optInt("role_level"));
                log("上报了快手用户角色升级事件"+gameRole.optInt("role_level"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
        super.onActivityResume(activity);
        //未初始化时不上报
        if(!initialized){
            return;
        }
        // Resume and pause events that arrive before initSdk are dropped, not queued.
        TurboAgent.onPageResume(activity);
    }

    @Override
    public void onActivityPause(Activity activity) {
        super.onActivityPause(activity);
        //未初始化时不上报
        if(!initialized){
            return;
        }
        TurboAgent.onPagePause(activity);
    }

    @Override
    public void onLoginResult(int userId, JSONObject register) {
        super.onLoginResult(userId, register);
        //未初始化时不上报
        if(!initialized){
            return;
        }
        // optBoolean gives false when is_register is absent, so only explicit registrations are
        // reported; param 8 takes user_id, or "" if it is absent.
        if(register.optBoolean("is_register")){
            TurboAgent.onRegister();
            log("上报了快手注册事件");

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
        //未支付成功时不上报
        if(payResult != 0){
            return;
        }
        //未初始化时不上报
        if(!initialized){
            return;
        }
        try {
            // getInt throws when total_fee is missing or not numeric; the outer catch swallows it,
            // so neither onPay nor the mirrored report is sent.
            int totalFee = payCallbackResult.getInt("total_fee");
            TurboAgent.onPay(totalFee);
            log("上报了快手支付事件setPurchase******"+totalFee);

            // The inner catch keeps a failing mirrored report apart from the onPay already sent;
            // for total_fee 6, onPay(6) is called and param 9 becomes "6", with param 10 set to
            // order_id or "".
            try {
                putReportParam(1, "4");
                putReportParam(8, TYSDK.API.getUserID());
                putReportParam(9, String.valueOf(totalFee));
                putReportParam(10, payCallbackResult.optString("order_id"));
                sendReport();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
