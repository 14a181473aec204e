/*
 * Shows a settings list of three fixed entries plus game and SDK version lines, and turns a tap on
 * an entry into a page-open request. createContentView caches the list and the two text views, and
 * initData then fills them, so it needs those views already set. Each item's type is used as an
 * index into the page-name array in onItemClick, so item types and that array have to stay
 * aligned.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolor.group.api.TYSDK;
import com.melrolor.sdk.api.ui.adapter.SettingAdapter;
import com.melrolor.sdk.api.ui.adapter.SettingItem;
import com.melrolor.sdk.api.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener {
    private ListView listView;

    private TextView gameVersionText;

    private TextView sdkVersionText;

    private SettingAdapter settingAdapter;

    /**
     * Backs both the adapter and the click lookup, so a list position resolves to the item whose
     * type picks the page.
     */
    private List<SettingItem> settingItems;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    protected View createContentView() {
        View view = inflateLayout("gz_fragment_setting");

        listView = view.findViewById(getIdRes("gz_setting_lv"));
        gameVersionText = view.findViewById(getIdRes("gz_setting_tv_game_version"));
        sdkVersionText = view.findViewById(getIdRes("gz_setting_tv_sdk_version"));

        return view;
    }

    @Override
    protected void onContentClick(int id) {

    }

    @Override
    protected void initData() {
        setTitleRes(getStringRes("gz_fragment_setting_title"));

        settingItems = new ArrayList<>();
        SettingItem accountItem = new SettingItem();
        accountItem.setTitle(getString(getStringRes("gz_fragment_account_title")));
        // Type 0 selects "account" in onItemClick; types 1 and 2 below select "changepwd" and
        // "bindphone".
        accountItem.setType(0);
        settingItems.add(accountItem);
        SettingItem alterPwdItem = new SettingItem();
        alterPwdItem.setTitle("修改密码");
        alterPwdItem.setType(1);
        settingItems.add(alterPwdItem);
        SettingItem bindItem = new SettingItem();
        bindItem.setTitle("绑定手机");
        bindItem.setType(2);
        settingItems.add(bindItem);

        // Same list instance as the one onItemClick reads, so the shown rows and the click lookup
        // cannot drift apart.
        settingAdapter = new SettingAdapter(settingItems, getActivity());
        listView.setAdapter(settingAdapter);
        listView.setOnItemClickListener(this);

        // Reads the host app's version through the activity's context, so this needs the fragment
        // attached to an activity.
        gameVersionText.setText("游戏版本：" + DeviceUtils.getAppVersion(getActivity().getApplicationContext()));
        sdkVersionText.setText("SDK版本：" + TYSDK.API.getSdkVersionName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener attached, the tap is ignored.
        if (listener != null) {
            // The item's type, not the list position, indexes the name array, so every type must
            // be 0, 1 or 2; for example a tap on the third row has type 2 and opens "bindphone".
            listener.openPage(new String[]{"account", "changepwd", "bindphone"}[settingItems.get(position).getType()]);
        }
    }
}
