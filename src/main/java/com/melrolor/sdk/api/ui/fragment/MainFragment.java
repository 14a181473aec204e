/*
 * Implements the account home screen: a header showing the signed-in account, a VIP badge and a
 * grid of shortcut menu entries. initData wires the clicks, draws the cached user info at once and
 * starts a fresh user-info fetch. When that fetch succeeds, UserInfoCallback redraws the header
 * and posts a badge request, and BadgeTask feeds the returned count back through setBadgeCount.
 * The shared "badge_message" cache entry links setBadgeCount to buildMenuItems, so a later menu
 * build starts from the last stored count. Both callbacks hold the fragment weakly and do nothing
 * once it is gone.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.callback.ResultCallback;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.net.AesCallback;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.model.ApiInfo;
import com.melrolor.sdk.api.network.AccountRequests;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.ui.adapter.MenuAdapter;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.LogUtils;
import com.melrolor.sdk.api.util.image.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener {
    private GridView menuGrid;
    private MenuAdapter menuAdapter;
    private List<MenuItem> menuItemList;
    private TextView nameText;
    private TextView idText;
    private TextView typeText;
    private ImageView avatarImage, vipImage;
    private Button switchButton;
    private LinearLayout moreGameLayout;
    private LinearLayout shareGameLayout;




    public static MainFragment newInstance() {
        return new MainFragment();
    }


    /**
     * View ids are resolved by resource name through getIdRes, so each name must exist in the
     * inflated layout; otherwise the matching field stays null and the listeners set in initData
     * will fail.
     */
    @Override
    protected View createContentView() {
        View rootView = inflateLayout( "gz_fragment_main");
        nameText = rootView.findViewById( getIdRes( "gz_main_tv_user"));
        idText = rootView.findViewById( getIdRes( "gz_main_tv_usid"));
        menuGrid = rootView.findViewById( getIdRes( "gz_main_gv_menu"));
        typeText = rootView.findViewById( getIdRes( "gz_main_tv_type"));
        avatarImage = rootView.findViewById( getIdRes( "gz_main_iv_tx"));
        vipImage = rootView.findViewById( getIdRes( "gz_main_iv_vip"));
        switchButton = rootView.findViewById( getIdRes( "gz_main_btn_qh"));
        moreGameLayout = rootView.findViewById( getIdRes("gz_main_linl_more_game"));
        shareGameLayout = rootView.findViewById( getIdRes("gz_main_linl_share_game"));
        return rootView;
    }

    @Override
    protected void onContentClick(int viewId) {
        // Every branch below calls into listener, so clicks are ignored until one is attached.
        if ( listener == null) return;
        if ( viewId == getIdRes( "gz_main_tv_type")) {
            // The tag is the login source stored by refreshUserInfo. Before that method has set
            // it, a click goes straight to phone binding.
            if (typeText.getTag() == null) {
                listener.openBindPhone("1");
                return;
            }
            String source = (String) typeText.getTag();
            // Only a "KD" login opens phone binding. Any other source just echoes the current
            // label text as a toast.
            if (!TextUtils.isEmpty(source) && source.equals("KD"))
                listener.openBindPhone("1");
            else listener.showToast(typeText.getText().toString());
        } else if ( viewId == getIdRes( "gz_main_iv_vip"))
            showVipDialog();

        else if ( viewId == getIdRes( "gz_main_btn_qh"))
            listener.logout();

        else if ( viewId == getIdRes("gz_main_linl_more_game"))
            listener.openDownloads();

        else if ( viewId == getIdRes("gz_main_linl_share_game"))
            listener.openShare();

        else if ( viewId == getIdRes( "gz_main_iv_tx"))
            showVipDialog();
    }
    /**
     * Used by both the VIP icon and the avatar click.
     */
    private void showVipDialog() {
        ApiInfo userInfo = NetworkConfig.getUserInfo();
        // An ApiInfo without an app key is treated as "no role created yet", so the page is not
        // opened and a toast is shown instead.
        if (userInfo == null || TextUtils.isEmpty(userInfo.getAppKey())) {
            listener.showToast("请先创建角色");
            return;
        }
        // The page URL comes from AccountRequests.signUserInfo, built from the current user info
        // at click time.
        listener.openWebPage( getString( getStringRes("gz_fragment_main_vip")),
                AccountRequests.signUserInfo(userInfo), false, false);
    }


    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        setTitleRes( getStringRes("gz_fragment_main_title"));
        setBackHidden(true);
    }

    @Override
    protected void initData() {
        menuGrid.setOnItemClickListener(this);
        typeText.setOnClickListener(this);
        vipImage.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        moreGameLayout.setOnClickListener(this);
        shareGameLayout.setOnClickListener(this);
        // Draws from cached data first, so the header is filled before the network answers.
        refreshUserInfo(NetworkConfig.getUserInfo());
        // The callback redraws the header with fresh data and then requests the badge count.
        AccountRequests.fetchUserInfo(new UserInfoCallback(this));
        // Posting to the grid delays loadMenu to a later UI-thread pass, after the grid has had a
        // chance to be measured, because loadMenu sizes items from menuGrid.getHeight().
        menuGrid.post(new Runnable() {
            @Override
            public void run() {
                loadMenu();
            }
        });
    }




    /**
     * Fades from full alpha to 0.2 over 800 ms and back, so one fade-out and fade-in cycle takes
     * 1.6 s and runs indefinitely.
     */
    private void startBlink(ImageView image) {
        Animation animation = new AlphaAnimation(1.0f, 0.2f);
        animation.setDuration(800);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        image.setAnimation(animation);
    }

    private void loadMenu() {
        // The post may run after the fragment has been detached, so there is no activity to pass
        // to the adapter.
        if (getActivity() == null) return;
        JSONArray array = buildMenuItems();
        menuItemList = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            try {
                // A JSONException skips only the entry being read; the remaining entries are still
                // added.
                JSONObject object = array.getJSONObject(i);
                MenuItem item = new MenuItem();
                item.setTitle(object.getString("title"));
                item.setNum(object.getInt("num"));
                item.setAction(object.getInt("action"));
                // buildMenuItems stores icon names, which are turned into drawable ids here.
                // isNull is also true for keys that were never set.
                if (!object.isNull("icon"))
                    item.setIconRes(getDrawableRes(object.getString("icon")));

                if (!object.isNull("icon_url"))
                    item.setIconUrl(object.getString("icon_url"));

                if (!object.isNull("web_url"))
                    item.setWebUrl(object.getString("web_url"));
                menuItemList.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each item is given half the grid's measured height. For example, a 400 px grid gives 200
        // px items.
        menuAdapter = new MenuAdapter(menuItemList, getActivity(), menuGrid.getHeight() / 2);
        menuGrid.setAdapter(menuAdapter);
        menuGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the count as a string so buildMenuItems can read it back with getInt when the menu is
     * rebuilt.
     */
    public void setBadgeCount(int count) {
        CacheStore.CACHE.put("badge_message", (Object) String.valueOf(count));
        if (menuAdapter != null) {
            ((MenuItem) menuAdapter.getItem(0)).setNum(count);
            menuAdapter.notifyDataSetChanged();
        }
        LogUtils.logDebug("设置消息角标---" + count);
    }



    /**
     * Draws the header from three sources: TYSDK.API.getUserInfo decides whether anyone is signed
     * in, the cached login info picks the account label, and the given ApiInfo drives the VIP icon
     * and the phone line.
     */
    private void refreshUserInfo(ApiInfo userInfo) {
        if (getActivity() == null) return;
        // typeText is null until createContentView has run, so a callback that arrives early stops
        // here.
        if (typeText == null) return;
        JSONObject userJson = TYSDK.API.getUserInfo();
        String info = null;
        // With no SDK user, the listener logs out and nothing else is drawn.
        if (userJson == null) {
            LogUtils.logDebug("--个人中心界面----未登陆---");
            if (listener != null) listener.logout();
            return;
        }

        JSONObject object = CacheStore.CACHE.getLoginInfo();
        if (object != null) {
            // The "source" value picks the label: QQ or WX show the bound nickname, KD shows the
            // masked account name, and any other source shows its raw value followed by the
            // openid.
            String type = object.optString("source");
            if (!TextUtils.isEmpty(type) && type.equals("QQ")) {
                info = "绑定QQ:<u><font color='#ff8338'>" + object.optString("nickname") + "</font></u>";
                nameText.setVisibility(View.GONE);
                idText.setText("ID:" + userJson.optString("user_id"));

            }else if (!TextUtils.isEmpty(type) && type.equals("WX")) {
                info = "绑定微信:<u><font color='#ff8338'>" + object.optString("nickname") + "</font></u>";
                nameText.setVisibility(View.GONE);
                idText.setText("ID:" + userJson.optString("user_id"));
                // Only a WeChat login replaces the avatar, and only when headimgurl is a valid
                // string.
                if (!CommonUtils.isInvalidString(object.optString("headimgurl"))) {
                    ImageLoader.DISK.display(avatarImage, object.optString("headimgurl"), 0, true);
                }

            } else if (!TextUtils.isEmpty(type) && type.equals("KD")) {
                // For an 11-character phone number, characters 0 to 2 and 7 onward are kept. For
                // example, "12345678901" becomes "123****8901".
                String username = object.optString("user_name");
                // mask the middle digits of a phone number
                if (CommonUtils.isPhoneNumber(username))
                    username = username.substring(0, 3) + "****"
                            + username.substring(7, username.length());
                nameText.setText("账号:" + username);
                nameText.setVisibility(View.VISIBLE);
                idText.setText("ID:" + userJson.optString("user_id"));
                info = "绑定手机:<u><font color='#ff8338'>" + "未绑定"
                        + "</font></u>";
            } else {
                info = type
                        + "<u><font color='#ff8338'>"
                        + object.optString("openid") + "</font></u>";
                nameText.setVisibility(View.GONE);
                idText.setText("ID:" + userJson.optString("user_id"));
            }
            // onContentClick reads this tag to decide between phone binding and a toast.
            typeText.setTag(type);
            // Html.fromHtml(String, int) exists from API 24. Older versions use the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                typeText.setText(Html.fromHtml(info, Html.FROM_HTML_MODE_LEGACY));
            } else {
                typeText.setText(Html.fromHtml(info));
            }
        } else if (listener != null) {
            LogUtils.logDebug("--个人中心界面----未获取到登录信息切换账号---");
            listener.logout();
        }

        // The value from getUserId is compared as a VIP flag: "1" shows the VIP icon and makes it
        // blink, "0" shows the non-VIP icon, and any other non-empty value hides the icon but
        // keeps its space. An empty value leaves the icon unchanged.
        String isVip = userInfo.getUserId();
        if (!TextUtils.isEmpty(isVip)) {
            if (isVip.equals("1")) {
                vipImage.setImageResource( getDrawableRes( "gz_ic_main_vip_yes"));
                vipImage.setVisibility(View.VISIBLE);
                startBlink(vipImage);
            } else if (isVip.equals("0")) {
                vipImage.setImageResource( getDrawableRes( "gz_ic_main_vip_no"));
                vipImage.setVisibility(View.VISIBLE);
            } else {
                vipImage.setImageResource( getDrawableRes( "gz_ic_main_vip_no"));
                vipImage.setVisibility(View.INVISIBLE);
            }
        }
        // A non-empty token overwrites whatever label the login-source branch set, so the
        // bound-phone text is shown in its place.
        if (!TextUtils.isEmpty(userInfo.getToken())) {
            String info2 = "绑定手机:<u><font color='#ff8338'>" + userInfo.getToken() + "</font></u>";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                typeText.setText(Html.fromHtml(info2, Html.FROM_HTML_MODE_LEGACY));
            } else {
                typeText.setText(Html.fromHtml(info2));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The listener receives the whole MenuItem, and its action field (0 to 5, from
            // buildMenuItems) tells the entries apart.
            listener.openItemPage((MenuItem) menuAdapter.getItem(position));
        }

    }

    /**
     * Returns six entries with actions 0 to 5, in display order. If a put throws, the entries
     * added so far are still returned.
     */
    private JSONArray buildMenuItems() {
        JSONArray menuItems = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            item.put("title", "消息");
            item.put("icon",  "gz_ic_menu_xiaoxi" );
            // With org.json, putting null removes the key, so loadMenu's isNull checks skip these
            // setters.
            item.put("icon_url", null);
            // Only the message entry takes its count from the cache. The other entries start at 0.
            item.put("num", CacheStore.CACHE.getInt("badge_message"));
            item.put("action", 0);
            item.put("web_url", null);
            menuItems.put(item);

            item = new JSONObject();
            item.put("title", "客服");
            item.put("icon",  "gz_ic_menu_kefu" );
            item.put("icon_url", null);
            item.put("num", 0);
            item.put("action", 1);
            item.put("web_url", null);
            menuItems.put(item);

            item = new JSONObject();
            item.put("title", "公众号");
            item.put("icon",  "gz_ic_menu_wx" );
            item.put("icon_url", null);
            item.put("num", 0);
            item.put("action", 2);
            item.put("web_url", null);
            menuItems.put(item);

            item = new JSONObject();
            item.put("title", "礼包");
            item.put("icon",  "gz_ic_menu_libao" );
            item.put("icon_url", null);
            item.put("num", 0);
            item.put("action", 3);
            item.put("web_url", "https://app.gamesdk.example");
            menuItems.put(item);

            item = new JSONObject();
            item.put("title", "实名认证");
            item.put("icon",  "gz_ic_menu_shiming" );
            item.put("icon_url", null);
            item.put("num", 0);
            item.put("action", 4);
            item.put("web_url", null);
            menuItems.put(item);

            item = new JSONObject();
            item.put("title", "设置");
            item.put("icon",  "gz_ic_menu_gengduo" );
            item.put("icon_url", null);
            item.put("num", 0);
            item.put("action", 5);
            item.put("web_url", null);
            menuItems.put(item);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return menuItems;
    }

    /**
     * Holds the fragment weakly so a pending request does not keep it alive. onFinish, onFail and
     * onArray do nothing, so a failed request leaves the badge as it was.
     */
    private static class BadgeTask extends AesCallback {
        /**
         * Emptied by the garbage collector once the fragment is no longer referenced anywhere
         * else.
         */
        private WeakReference<MainFragment> ref;

        @Override
        public Object parseResult(JSONArray array) {
            return parseResponse(array);
        }


        @Override
        public void onSuccess(Object result) {
            applyBadge((JSONArray) result);
        }



        BadgeTask(MainFragment fragment, JSONArray... params) {
            super(params);
            this.ref = new WeakReference(fragment);
        }


        @Override
        public void onFinish() {
        }



        @Override
        public void onFail(String allFailInfo) {
        }

        public void applyBadge(JSONArray array) {
            // The count is the third element of the response. With org.json, optInt returns 0 when
            // that element is missing or not a number, which clears the badge.
            if (this.ref != null && this.ref.get() != null)
                this.ref.get().setBadgeCount(array.optInt(2));
        }

        @Override
        public void onArray(JSONArray array) {
        }

        /**
         * Passes the response through unchanged, so onSuccess receives the raw array.
         */
        public JSONArray parseResponse(JSONArray array) {
            return array;
        }
    }

    /**
     * Once the user info is fetched, refreshes the account display and then requests the message badge
     * count.
     */
    public static class UserInfoCallback implements ResultCallback<JSONArray> {
        /**
         * Weak, so a slow user-info request does not keep a closed fragment alive.
         */
        private WeakReference<MainFragment> ref;

        @Override
        public void onSuccess(JSONArray result) {
            if (this.ref != null && this.ref.get() != null) {
                MainFragment fragment = this.ref.get();
                // A fragment that is still referenced but detached gets no redraw and no badge
                // request.
                if (fragment.getActivity() == null) return;
                ApiInfo info = NetworkConfig
                        .getUserInfo();
                fragment.refreshUserInfo(info);
                // The badge request body is ["ak", app key, SDK user id]. The same array is passed
                // both to BadgeTask's constructor and as the post payload.
                JSONArray array = new JSONArray();
                array.put("ak");
                array.put(NetworkConfig.getUserInfo().getAppKey());
                array.put(TYSDK.API.getUserID());

                HttpClient.API.post("https://login.gamesdk.example",
                        new BadgeTask(fragment, array), array);
            }
        }

        /**
         * A failure leaves the header showing the cached info that initData drew.
         */
        @Override
        public void onFailure(int code, String msg) {
        }

        public UserInfoCallback(MainFragment fragment) {
            this.ref = new WeakReference(fragment);
        }
    }
}
