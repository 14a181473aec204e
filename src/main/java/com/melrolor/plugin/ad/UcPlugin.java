/*
 * Starts GismSDK at application create and forwards role, registration, pay, exit and launch
 * events to it, mirroring the OAID, register, pay and launch steps through
 * putReportParam/sendReport. The OAID arrives later through the callback set right after init.
 * Launch is reported from the permission callbacks, not from an activity hook.
 */
package com.melrolor.plugin.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.gism.sdk.GismConfig;
import com.gism.sdk.GismEventBuilder;
import com.gism.sdk.GismSDK;
import com.gism.sdk.callback.onOaidGetCallback;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.plugin.AdPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GismSDK starts at application create with no init flag, so every event is sent whenever its hook
 * is called (pay only for a paid result).
 */
public class UcPlugin extends AdPlugin {

    @Override
    public void onApplicationCreate(Application application, String channel) {
        super.onApplicationCreate(application, channel);

        //初始化sdk
        String[] adconfigs = getAdConfig();
        // The app id and name come from config indices 1 and 2, and the channel from getChannel.
        GismSDK.init(GismConfig.newBuilder(application)
                .appID(adconfigs[1])
                .appName(adconfigs[2])
                .appChannel(getChannel())
                .build());
        log("----初始化了UC广告 sdk----");
        //获取OAID
        GismSDK.getOaid(new onOaidGetCallback() {
            @Override
            public void onOaidGet(String oaid) {
                // Null or empty OAIDs are dropped; a non-empty one sends param 7 with the value
                // under param 1 "2".
                if(!TextUtils.isEmpty(oaid)){
                    log("----UC广告 sdk OAID----"+oaid);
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
    public void onRoleEvent(Context context, JSONObject gameRole) {
        super.onRoleEvent(context, gameRole);

        try {
            // getString throws if req_type is missing, which is caught below; the create event
            // carries no role data, and an upgrade sends role_level, or 0 when it is absent.
            if(gameRole.getString("req_type").equals("create_role")){
                GismSDK.onEvent(GismEventBuilder.onRoleEVent().build());
                log("上报了UC用户创建角色事件");
            }else if(gameRole.getString("req_type").equals("role_upgrade")){
                GismSDK.onEvent(GismEventBuilder.onUpgradeEvent().level(gameRole.optInt("role_level")).build());
                log("上报了UC用户角色升级事件"+gameRole.optInt("role_level"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoginResult(int userId, JSONObject register) {
        super.onLoginResult(userId, register);
        // The registration type is fixed to "account"; param 8 falls back to "" when user_id is
        // missing.
        if(register.optBoolean("is_register")) {
            GismSDK.onEvent(GismEventBuilder.onRegisterEvent().isRegisterSuccess(true).registerType("account").build());
            log("上报了UC广告SDK注册统计");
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
        try {
            // A missing total_fee throws here and skips both the pay event and the mirrored
            // report; otherwise total_fee 12 sends payAmount 12 and param 9 "12".
            int fee = payCallbackResult.getInt("total_fee");
            GismSDK.onEvent(GismEventBuilder.onPayEvent().isPaySuccess(true).payAmount(fee).build());
            log("上报了UC广告SDK支付统计");
            putReportParam(1, "4");
            putReportParam(8, TYSDK.API.getUserID());
            putReportParam(9, String.valueOf(fee));
            putReportParam(10, payCallbackResult.optString("order_id"));
            sendReport();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onExit(int creator) {
        super.onExit(creator);
        // Only a creator value of 0 sends the exit event; any other value only reaches super.
        if(creator == 0) {
            log("上报了UC广告SDK退出游戏");
            GismSDK.onExitApp();
        }
    }

    @Override
    public void onPermissionGranted(Activity activity, String[] permissions) {
        super.onPermissionGranted(activity, permissions);
        reportLaunch();
    }

    @Override
    public void onPermissionDenied(Activity activity, String[] permissions) {
        super.onPermissionDenied(activity, permissions);
        reportLaunch();
    }

    /**
     * Not guarded by any flag, so each permission callback sends another launch event and mirrored
     * report.
     */
    private void reportLaunch(){
        GismSDK.onLaunchApp();

        try {
            putReportParam(1, "1");
            sendReport();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
