/*
 * Demo screen that drives the SDK from an activity. onCreate initializes the SDK with this
 * activity as both host and result callback. The click handlers build JSON payloads for login,
 * payment, data reporting, role creation, account switching and the FCM call. The lifecycle and
 * result overrides pass each event to the SDK. Results come back through the callback methods: a
 * switch of account leads back to login, and an exit result of 0 closes the screen.
 */
package com.melrolor.group.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.melrolor.group.api.TYCallback;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.net.HttpClient;
import com.melrolor.group.util.Logger;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements TYCallback {


    /**
     * Resolves a layout by name at runtime rather than through R; getIdentifier gives 0 for an
     * unknown name and the catch also yields 0, so the caller gets 0 on any failure.
     */
    protected int getLayoutId(String name) {
        try {
            return getResources().getIdentifier(name, "layout", getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("demo_activity_main"));
        // The SDK is initialized before its onCreate hook is forwarded; both calls use this
        // activity, which also receives the result callbacks.
        TYSDK.API.init(this, this);
        // 必须调用onCreate
        TYSDK.API.onCreate(this, savedInstanceState);
    }

    public void clickLogin(View v) {
        TYSDK.API.login(this);
    }

    /**
     * Every order field is set before getSign is called, so that call sees all of them; a field
     * added after the sign line is not part of what getSign received.
     */
    public void clickPay(View v) {
        try {
            // 支付
            JSONObject obj = new JSONObject();
            obj.put("user_id", TYSDK.API.getUserID());
            // nextInt(99999) gives 0 to 99998, so repeated test orders rarely share a trade id.
            obj.put("trade_id", "sdktest20" + new Random().nextInt(99999));
            obj.put("role_id", "");// 游戏内角色id
            // 600 in fen is 6.00 yuan.
            obj.put("total_fee", "600");// 交易单位分
            obj.put("role_level", "12");// 角色等级
            obj.put("game_server", "1");// 服务器id
            obj.put("body", "");// 商品描述
            obj.put("attach", "1");// 透传字段
            obj.put("notify_url", "");// 通知地址
            obj.put("nonce_str", new Random().nextInt(99999));
            obj.put("game_id", HttpClient.API.getGameId());
            // 签名
            obj.put("sign", TYSDK.API.getSign(obj, ""));
            TYSDK.API.pay(this, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the view's tag as a three-step cycle. No tag or an unknown one sends enter_game_data,
     * the next click sends role_upgrade, then buy_goods, after which the tag no longer matches
     * either branch and the cycle restarts. The tag is switched to the type being sent before the
     * payload is built.
     */
    public void clickReportData(View v) {
        try {
            Object tag = v.getTag();
            if (tag != null && tag.toString().equals("enter_game_data")) {
                v.setTag("role_upgrade");

                Logger.logDebug(
                        "----上报角色升级-------");
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("req_type", "role_upgrade");
                jsonParams.put("user_id", TYSDK.API.getUserID());
                jsonParams.put("role_id", "");// 角色id

                jsonParams.put("role_level", "66");// 角色等级
                jsonParams.put("role_name", "");// 角色姓名
                jsonParams.put("server_id", "1");// 游戏区服ID
                jsonParams.put("member_level", "1");// 会员等级
                jsonParams.put("currency", "22");// 角色拥有的元宝数量
                jsonParams.put("bind_currency", "11");// 角色拥有的绑定元宝数量


                jsonParams.put("point", "1");// 用户的点卷
                jsonParams.put("role_create_time", "");// 角色创建的时间秒
                // 角色等级的最后升级时间秒
                jsonParams.put("last_upgrade_time", "");

                TYSDK.API.reportData(this, jsonParams);
            } else if (tag != null && tag.toString().equals("role_upgrade")) {
                v.setTag("buy_goods");

                Logger.logDebug("----上报购买道具-------");
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("req_type", "buy_goods");
                jsonParams.put("user_id", TYSDK.API.getUserID());
                jsonParams.put("role_id", "");// 游戏内角色id
                jsonParams.put("role_level", "66");// 游戏内角色等级
                jsonParams.put("role_name", "");// 游戏内角色名称
                jsonParams.put("server_id", "1");// 游戏区服id
                // 消耗的元宝(花费多少元宝购买物品)
                jsonParams.put("cost_currency", "22");
                jsonParams.put("cost_bind_currency", "22");// 消耗的绑定元宝
                jsonParams.put("currency_remain", "11");// 角色拥有的元宝数
                jsonParams.put("bind_currency_remain", "11");// 角色拥有的绑定元宝数
                jsonParams.put("goods_num", "1");// 购买的物品或装备的数量
                jsonParams.put("goods_name", "");// 购买的物品或装备的名称
                jsonParams.put("goods_desc", "");// 购买的物品或装备的说明

                TYSDK.API.reportData(this, jsonParams);
            } else {
                // Any tag other than the two checked above, including null, lands here.
                v.setTag("enter_game_data");
                Logger.logDebug("----上报进入游戏-------");
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("req_type", "enter_game_data");
                jsonParams.put("user_id", TYSDK.API.getUserID());
                jsonParams.put("role_id", "");// 角色id
                jsonParams.put("role_level", "66");// 角色等级
                jsonParams.put("role_name", "");// 角色名称

                jsonParams.put("server_id", "1");// 游戏服id
                jsonParams.put("member_level", "1");// vip等级
                // 角色拥有的元宝数量
                jsonParams.put("currency", "22");
                // 角色拥有的绑定元宝数量
                jsonParams.put("bind_currency", "11");
                jsonParams.put("point", "1");// 用户的点卷
                jsonParams.put("power", "666");// 角色号的战力/ 角色号的评分

                jsonParams.put("role_create_time", "");// 角色创建的时间秒
                // 角色等级的最后升级时间秒
                jsonParams.put("last_upgrade_time", "");

                jsonParams.put("is_new", "0");// 否是新玩家登录，0非新，1新
                // 角色登录游戏时间秒
                jsonParams.put("login_time", "");

                TYSDK.API.reportData(this, jsonParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Alternates between create_role and role_rename on each click using the view's tag; the first
     * click, with no tag, sends create_role.
     */
    public void clickCreateRole(View v) {
        try {
            Object tag = v.getTag();
            if (tag != null && tag.toString().equals("create_role")) {
                v.setTag("role_rename");

                JSONObject jsonParams = new JSONObject();
                jsonParams.put("req_type", "role_rename");
                jsonParams.put("user_id", TYSDK.API.getUserID());
                jsonParams.put("role_id", "");// 游戏内角色id
                jsonParams.put("role_name", "");// 游戏内角色名称
                jsonParams.put("game_server", "1");// 游戏服id
                jsonParams.put("", "");
                jsonParams.put("nonce_str", "abc123");// 随机数
                jsonParams.put("attach", "");// 透传
                jsonParams.put("is_sdk", "1");// 是否使用SDK官方接口
                TYSDK.API.reportData(this, jsonParams);
            } else {
                v.setTag("create_role");

                JSONObject jsonParams = new JSONObject();
                jsonParams.put("req_type", "create_role");
                jsonParams.put("user_id", TYSDK.API.getUserID());
                jsonParams.put("role_id", "");// 游戏内角色id
                jsonParams.put("role_name", "");// 游戏内角色名称
                jsonParams.put("game_server", "1");// 游戏服id
                jsonParams.put("op_time", "");// 操作时间
                jsonParams.put("", "");
                jsonParams.put("nonce_str", "abc123");// 随机数
                jsonParams.put("attach", "");// 透传
                TYSDK.API.reportData(this, jsonParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The outcome arrives in switchAccountNotify, which starts a new login.
     */
    public void clickSwitch(View v) {
        TYSDK.API.switchAccount(this);
    }

    /**
     * Calls showTrigAntiIndulgence with the fixed argument 1 on every click.
     */
    public void clickFCM(View v){
        TYSDK.API.showTrigAntiIndulgence(this,1);
    }

    // ******Start******
    // 必须实现接口
    // ****必须实现
    @Override
    public void loginNotify(int code, JSONObject object) {
        // optString does not throw when user_id is absent, so a login result without that key
        // still shows a toast.
        Toast.makeText(getApplicationContext(), object.optString("user_id"), Toast.LENGTH_LONG).show();
    }

    // 建议实现
    @Override
    public void payNotify(int code, JSONObject object) {

    }

    // 建议实现
    @Override
    public void realNameNotify(int code, JSONObject data) {

    }

    // ****必须实现
    @Override
    public void switchAccountNotify(int code) {

        // 演示代码，用户切换了账号，游戏需要进行重新登录的流程
        Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG)
                .show();
        TYSDK.API.login(MainActivity.this);
    }

    // ****必须实现
    @Override
    public void onBackPressed() {
        // The back key does not close the activity here; the SDK handles the request and answers
        // through exitGame.
        TYSDK.API.exitGame(this);
    }

    // 必须实现
    @Override
    public void exitGame(int code) {
        // Only code 0 finishes the activity; any other code leaves it open.
        if (code == 0) {
            finish();
        }
    }

    // ******End******

    // ******Start******
    // 补充接口
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each forwarded hook calls super first, then passes the same arguments to the SDK along
        // with this activity.
        super.onActivityResult(requestCode, resultCode, data);
        TYSDK.API.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TYSDK.API.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        TYSDK.API.onRestart(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TYSDK.API.onNewIntent(this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TYSDK.API.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TYSDK.API.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TYSDK.API.onStop(this);
    }

    @Override
    protected void onDestroy() {
        // The SDK sees onDestroy only after the activity's own teardown has run.
        super.onDestroy();
        TYSDK.API.onDestroy(this);
    }
    // 补充接口
    // ******End******
}
