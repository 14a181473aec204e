/*
 * Initializes GDTAction at application create with config indices 1 and 2 and the channel, then
 * maps the host callbacks onto GDTAction.logAction and ActionUtils events. ready comes from
 * hasPhoneStatePermission at activity create, or is forced true by either permission callback.
 * Those callbacks also send the mirrored launch report (param 1 "1"). Pay combines a gated
 * ADD_TO_CART/COMPLETE_ORDER pair, an ActionUtils purchase that is always sent, and a mirrored
 * report.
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

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.plugin.AdPlugin;
import com.qq.gdt.action.ActionUtils;
import com.qq.gdt.action.GDTAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GDTAction starts at application create, so role, login and pay events (paid ones only) are sent at
 * any time. The ready flag gates only START_APP reports.
 */
public class TxyybPlugin extends AdPlugin {

    /**
     * Read only by reportStartApp; false until the permission check passes or a permission
     * callback runs.
     */
    private boolean ready;

    @Override
    public void onApplicationCreate(Application application, String channel) {
        super.onApplicationCreate(application, channel);

        initContext(application.getApplicationContext());
        //注册广点通
        String[] adconfigs = getAdConfig();
        // GDTAction.init receives the Application itself, not the context passed to initContext.
        GDTAction.init(application,adconfigs[1],adconfigs[2],getChannel());
        log("初始化了广点通sdk");
    }

    @Override
    public void onActivityCreate(Activity activity) {
        super.onActivityCreate(activity);
        // Re-evaluated on every activity create, so a later activity sets it back to false if the
        // permission check now fails.
        ready = hasPhoneStatePermission(activity);
    }


    @Override
    public void onPermissionGranted(Activity activity, String[] permissions) {
        super.onPermissionGranted(activity, permissions);
        // Setting ready before reportStartApp lets this first START_APP through even when the
        // permission was denied.
        ready = true;
        //首次初始化直接上报
        reportStartApp();

        // The launch report is sent only from these two callbacks; an activity created with the
        // permission already held sets ready but sends no launch report.
        reportLaunch();
    }

    @Override
    public void onPermissionDenied(Activity activity, String[] permissions) {
        super.onPermissionDenied(activity, permissions);
        ready = true;
        //首次初始化 直接上报
        reportStartApp();
        reportLaunch();
    }

    private void reportLaunch(){
        try {
            putReportParam(1, "1");
            sendReport();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
        super.onActivityResume(activity);
        // Once ready, every resume sends START_APP, not only the first.
        reportStartApp();
    }

    /**
     * Returns false only on API 23+ when the target SDK is also 23+ and READ_PHONE_STATE is
     * denied; a failed package lookup counts as granted.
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


    private void reportStartApp(){
        if(!ready) return;

        // isNextDayStay is asked on every call; when it holds, START_APP carries length_of_stay 1,
        // otherwise it goes out with no data.
        if(isNextDayStay()){
            try {
                JSONObject startAppData = new JSONObject();
                startAppData.put("length_of_stay",1);
                GDTAction.logAction("START_APP",startAppData);
                log("上报了广点通-次日");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            GDTAction.logAction("START_APP");
            log("上报了广点通-START_APP");
        }
    }

    @Override
    public void onRoleEvent(Context context, JSONObject gameRole) {
        super.onRoleEvent(context, gameRole);

        try {
            // A missing req_type throws and is caught with no event sent; a missing role_name
            // gives "" and a missing role_level gives 0.
            if(gameRole.getString("req_type").equals("create_role")) {
                ActionUtils.onCreateRole(gameRole.optString("role_name"));
                log("上报了广点通用户创建角色事件");
            }else if(gameRole.getString("req_type").equals("role_upgrade")){
                ActionUtils.onUpdateLevel(gameRole.optInt("role_level"));
                log("上报了广点通用户角色升级事件");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoginResult(int userId, JSONObject register) {
        super.onLoginResult(userId, register);
        // Sent whenever is_register is true, with the type fixed to "account"; param 8 is "" when
        // user_id is absent.
        if(register.optBoolean("is_register")){
            ActionUtils.onRegister("account",true);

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
            // getInt throws on a missing total_fee, which skips all pay reporting; total_fee 6
            // gives a value of 600.
            int totalFeeFen = payCallbackResult.getInt("total_fee") * 100;

            JSONObject purchaseInfo = new JSONObject();
            purchaseInfo.put("value",totalFeeFen);
            // order_id is added only when present and not JSON null, so purchaseInfo may hold only
            // value.
            if(!payCallbackResult.isNull("order_id")) purchaseInfo.put("order_id",payCallbackResult.getString("order_id"));

            if(isPurchaseReportEnabled()) {
                GDTAction.logAction("ADD_TO_CART",purchaseInfo);
                log("上报了广点通----ADD_TO_CART");

                // The first call that returns false also stores the completed mark, so
                // COMPLETE_ORDER goes out once per stored value, and only when
                // isPurchaseReportEnabled lets the check run.
                if(!isOrderCompleted()) {
                    GDTAction.logAction("COMPLETE_ORDER",purchaseInfo);
                    log("上报了广点通----COMPLETE_ORDER");
                }
            }

            // Sent whether or not the purchase gate is on, with the scaled amount (600 for
            // total_fee 6) and "" when order_id is absent.
            ActionUtils.onPurchase("元宝","元宝",payCallbackResult.optString("order_id"),1,"h5支付","CNY",totalFeeFen,true);

            try {
                putReportParam(1, "4");
                putReportParam(8, TYSDK.API.getUserID());
                // Param 9 uses the unscaled total_fee from optInt, so the example sends "6" here
                // against 600 above.
                putReportParam(9, String.valueOf(payCallbackResult.optInt("total_fee")));
                putReportParam(10, payCallbackResult.optString("order_id"));
                sendReport();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // COMPLETE_ORDER 只上报一次，之后记为已完成
    private boolean isOrderCompleted(){
        // Any stored value other than "1" counts as not completed and is overwritten with "1"
        // before returning false.
        String order = getValue("complete_order");
        if(!TextUtils.isEmpty(order) && order.equals("1")) return true;

        putValue("complete_order","1");
        return false;
    }
}
