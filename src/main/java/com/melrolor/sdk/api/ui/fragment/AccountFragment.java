/*
 * Shows the cached account list in a titled page with an exit button that logs the user out.
 * createContentView builds the list and button inside the BaseTitleFragment frame, initData later
 * fills the list from CacheStore and registers the button, and the button's click comes back
 * through the base class's onClick to onContentClick.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

import com.melrolor.group.cache.CacheStore;
import com.melrolor.sdk.api.ui.adapter.AccountAdapter;

public class AccountFragment extends BaseTitleFragment {

    private ListView listView;
    private Button exitButton;
    private AccountAdapter adapter;

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    protected View createContentView() {
        View view = inflateLayout("gz_fragment_account");
        listView = view.findViewById(getIdRes("gz_account_lv"));
        exitButton = view.findViewById(getIdRes("gz_account_exit"));
        return view;
    }

    @Override
    protected void onContentClick(int viewId) {
        if (viewId == getIdRes("gz_account_exit")) {
            listener.logout();
        }
    }

    @Override
    protected void initData() {
        // getStringRes gives 0 for an unknown name, which setTitleRes turns into an empty title.
        setTitleRes(getStringRes("gz_fragment_account_title"));
        ArrayList<JSONObject> data = CacheStore.CACHE.getAccountList();
        adapter = new AccountAdapter(data, getActivity());
        listView.setAdapter(adapter);
        exitButton.setOnClickListener(this);
    }
}
