/*
 * Shows the customer support screen: a pull-to-refresh list of help articles, a row of contact
 * entries, and entries for feedback and online service. initData creates the item list and
 * adapter, then calls onRefresh. onRefresh sends a request whose SupportCallback parses the
 * response, replaces the list contents in place and rebuilds the contact row. Tapping an article
 * or a service entry opens a web page through the listener. Tapping a contact either copies its
 * value to the clipboard or opens its link.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import com.melrolor.group.net.AesCallback;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.network.AccountRequests;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.ui.adapter.KefuAdapter;
import com.melrolor.sdk.api.ui.adapter.KefuItem;
import com.melrolor.sdk.api.util.DeviceUtils;

/**
 * 客服页面
 */
public class SupportFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    public static SupportFragment newInstance() {
        return new SupportFragment();
    }

    private LinearLayout feedbackLayout;// 意见反馈
    private LinearLayout onlineServiceLayout;// 人工客服
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private KefuAdapter adapter;// 适配器
    /**
     * The adapter and SupportCallback share this list. The callback clears and refills it rather
     * than replacing it, so the adapter keeps seeing the same object.
     */
    private List<KefuItem> items;// 数据集
    /**
     * Holds one TextView per contact entry and is rebuilt on each successful refresh.
     */
    private LinearLayout qqGroupLayout;// Q群 and 公众号

    @Override
    protected View createContentView() {
        View view = inflateLayout("gz_fragment_kefu");
        // 初始化控件
        feedbackLayout = view.findViewById(getIdRes("gz_kefu_linl_yjfk"));
        onlineServiceLayout = view.findViewById(getIdRes("gz_kefu_linl_rgkf"));
        refreshLayout = view.findViewById(getIdRes("gz_kefu_srl"));
        listView = view.findViewById(getIdRes("gz_kefu_lv"));

        qqGroupLayout = view.findViewById(getIdRes("gz_kefu_linl_qqqs"));

        refreshLayout.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        // 添加点击事件
        feedbackLayout.setOnClickListener(this);
        onlineServiceLayout.setOnClickListener(this);
        // 添加颜色
        refreshLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_green_light, android.R.color.holo_red_light,
                android.R.color.holo_blue_bright);
        return view;
    }


    /**
     * 显示Q群和公众号
     */
    private void showFaqItems(JSONArray array) {
        // Skips the rebuild when there is no data, the fragment is detached, or the view was never
        // created.
        if (null == array || getActivity() == null) {
            return;
        }
        if (null == qqGroupLayout) {
            return;
        }
        /*
         * 删除所有的view，因为每次都是重新添加的
         */
        qqGroupLayout.removeAllViews();

        /*
         *  添加TextView控件
         */
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Each entry is an array of label, value and optional link. A malformed entry is skipped,
        // and the remaining entries are still added.
        for (int i = 0; i < array.length(); i++) {
            try {
                final JSONArray singleFaq = array.getJSONArray(i);
                // One LayoutParams object is shared by every TextView, so this 12 dp left margin
                // applies to all of them.
                layoutParams.leftMargin = DeviceUtils.dipToPx(getResources(), 12);
                TextView textView = new TextView(qqGroupLayout.getContext());
                textView.setLayoutParams(layoutParams);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getResources().getColor(getColorRes("gz_color_txt_6767")));
                textView.setTextSize(12);

                // 判断当前是那个版本
                String string = singleFaq.optString(0) + "<u><font color='#ff8338'>"
                        + singleFaq.optString(1)+"</font></u>";
                // Html.fromHtml with a mode flag exists only from Android N, so older versions use
                // the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    textView.setText(Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    textView.setText(Html.fromHtml(string));
                }
                final String target = singleFaq.optString(2);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no link, a tap copies the value part of the entry to the clipboard
                        // and shows a toast; with a link, the tap opens it externally.
                        if (TextUtils.isEmpty(target)) {
                            try {
                                if (getActivity() == null) {
                                    return;
                                }
                                ClipboardManager clipboard = (ClipboardManager) getActivity()
                                        .getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText("text", singleFaq.optString(1)));
                                if (listener != null) {
                                    listener.showToast("已将号码复制到剪切板");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (listener != null) {
                                listener.openExternalUrl(target, false);
                            }
                        }
                    }
                });
                qqGroupLayout.addView(textView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * 处理点击事件
     */
    @Override
    protected void onContentClick(int viewId) {
        if (listener == null) {
            return;
        }
        if (viewId == getIdRes("gz_kefu_linl_yjfk")) {
            // Feedback needs a signed-in user, so an empty token shows online service instead.
            String token = NetworkConfig.getUserInfo().getToken();
            if (TextUtils.isEmpty(token)) { // token为空，显示在线客服
                showOnlineService();
                return;
            }
            // 显示反馈页面
            listener.openFeedback();
        } else if (viewId == getIdRes("gz_kefu_linl_rgkf")) {
            showOnlineService();
        }
    }

    /**
     * 在线客服
     */
    private void showOnlineService() {
        // Passes the user signature in the argument where onItemClick passes a page address.
        listener.openWebPage(getString(getStringRes("gz_fragment_kefu_rgkf")), AccountRequests.getUserSignature(), false, false);
    }

    @Override
    protected void initData() {
        setTitleRes(getStringRes("gz_fragment_kefu_title"));
        /*
         * 显示初始化的数据
         */
        items = new ArrayList<KefuItem>();
        // The empty list is attached before the first load so that the adapter and the callback
        // share this one list object.
        adapter = new KefuAdapter(items, getActivity());
        listView.setAdapter(adapter);
        /*
         * 自动刷新
         */
        onRefresh();
    }

    /**
     * 监听下拉刷新
     */
    @Override
    public void onRefresh() {
        // The spinner is turned on here for the automatic first load too, and
        // SupportCallback.onFinish turns it off.
        refreshLayout.setRefreshing(true);
        JSONArray params = new JSONArray();
        // Only an action code is sent, and the callback receives the same array as its AES data.
        params.put("ai");
        HttpClient.API.request(
                "https://app.gamesdk.example", new SupportCallback(this,params), new JSONArray[]{params});
    }

    /**
     * 处理点击事件并且显示弹窗
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener == null) {
            return;
        }
        // The position indexes items directly, which matches the adapter because both use the same
        // list.
        KefuItem faq = items.get(position);
        // Builds the detail page address by appending the item id to a fixed path.
        listener.openWebPage(faq.getTitle(), "https://app.gamesdk.example/fqa/detail/id/"+faq.getId(),false,false);
    }

    /**
     * Holds the fragment through a WeakReference so a pending request does not keep a closed
     * screen in memory. Each handler checks the reference before touching the UI.
     */
    private static class SupportCallback extends AesCallback {
        private WeakReference<SupportFragment> fragmentRef;

        SupportCallback(SupportFragment fragment,JSONArray params) {
            super(params);
            this.fragmentRef = new WeakReference<SupportFragment>(fragment);
        }

        @Override
        public Object parseResult(JSONArray origin) {
            return convertResult(origin);
        }

        /**
         * Returns the response unchanged, and onSuccess casts it back to JSONArray.
         */
        public JSONArray convertResult(JSONArray origin) {
            return origin;
        }

        @Override
        public void onFinish() {
            // Stops the spinner whatever the outcome, as long as the fragment still exists.
            if (fragmentRef != null && fragmentRef.get() != null) {
                SupportFragment fragment = fragmentRef.get();
                if (fragment.refreshLayout.isRefreshing()) {
                    fragment.refreshLayout.setRefreshing(false);
                }
            }
        }

        @Override
        public void onSuccess(Object result) {
            applyFaqData((JSONArray) result);

        }

        public void applyFaqData(JSONArray result) {
            if (null == fragmentRef || null == fragmentRef.get()) {
                return;
            }
            SupportFragment fragment = fragmentRef.get();
            if (fragment.getActivity() == null) {
                return;
            }
            // 保存数据
            List<KefuItem> items = new ArrayList<KefuItem>();
            try {
                // Position 2 holds the article list, each entry an array of id then title.
                // Position 3 holds the contact entries, which are passed on only when non-empty,
                // so an empty array keeps the current contact row.
                JSONArray faqlist = result.optJSONArray(2);
                for (int i = 0;i < faqlist.length(); i++) {
                    JSONArray temp = faqlist.optJSONArray(i);
                    KefuItem item = new KefuItem();
                    item.setTitle(temp.optString(1));
                    item.setId(temp.optString(0));
                    items.add(item);
                }
                JSONArray faq = result.optJSONArray(3);
                if (null != faq && faq.length() > 0) {
                    fragment.showFaqItems(faq);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Refilling the shared list in place and then notifying keeps the adapter in step with
            // the new data.
            fragment.items.clear();
            fragment.items.addAll(items);
            fragment.adapter.notifyDataSetChanged();
        }
        @Override
        public void onArray(JSONArray result) {
            if (null != fragmentRef && null != fragmentRef.get()) {
                SupportFragment fragment = fragmentRef.get();
                try {
                    // An error array shows its position 1 as a toast.
                    fragment.listener.showToast(result.getString(1));
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFail(String fault) {
            if (null == fragmentRef || null == fragmentRef.get()) {
                return;
            }
            fragmentRef.get().listener.showToast(fault);
        }
    }
}
