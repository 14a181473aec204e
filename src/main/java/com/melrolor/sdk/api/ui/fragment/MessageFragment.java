/*
 * Shows the user's messages in a list that reloads on every pull. onRefresh turns the spinner on
 * and posts ["av", app id, SDK user id]. MessageLoader parses each response row into a
 * MessageModel and hands the list to the adapter. onFinish stops the spinner and shows or hides
 * the empty view based on the adapter count. A click opens the message and, if it was unread,
 * marks it read locally and on the server.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.net.AesCallback;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.network.AccountRequests;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.ui.adapter.MessageAdapter;
import com.melrolor.sdk.api.ui.adapter.MessageModel;
import com.melrolor.sdk.api.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Message list with pull-to-refresh. After every load and every item click, the unread count is
 * passed to listener.setUnreadCount.
 */
public class MessageFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private ListView messageList;
    private MessageAdapter messageAdapter;

    public static MessageFragment newInstance() {
        MessageFragment messagePage = new MessageFragment();
        return messagePage;
    }

    @Override
    protected View createContentView( ) {
        View rootView = inflateLayout( "gz_fragment_message");
        refreshLayout = rootView.findViewById(getIdRes( "gz_message_srl"));
        messageList = rootView.findViewById(getIdRes( "gz_message_lv"));
        // The spinner cycles through the four listed system colors while a load is running.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(new int[]{android.R.color.holo_orange_light,
                android.R.color.holo_green_light, android.R.color.holo_red_light,
                android.R.color.holo_blue_bright});
        return rootView;
    }

    @Override
    protected void onContentClick(int viewId) {

    }

    @Override
    protected void initData( ) {
        setTitleRes( getStringRes("gz_fragment_message_title"));
        messageList.setOnItemClickListener(this);
        // The adapter starts empty. The first data comes from the onRefresh call below.
        messageAdapter = new MessageAdapter(new ArrayList(), getActivity());
        messageList.setAdapter(messageAdapter);
        // Calling onRefresh directly shows the spinner for the first load, the same as a user
        // pull.
        onRefresh();
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageModel model = (MessageModel) messageAdapter.getItem(position);
        // Messages without a note open as a text page with the converted content. Messages with a
        // note open the note in a web page instead.
        if ( CommonUtils.isInvalidString(model.getNote())) {
            listener.openTextPage(model.getTitle(), model.getHtmlContent());
        } else {
            listener.openWebPage(model.getTitle(), model.getNote(), false, false);
        }
        // Status 0 is treated as unread here. It is changed to 1 locally before the server call,
        // so countUnread drops at once without waiting for a reply.
        if (model.getStatus() == 0) {
            model.setStatus(1);
            AccountRequests.markMessageRead(String.valueOf(model.getId()), model.getDetail());
        }
        messageAdapter.notifyDataSetChanged();
        listener.setUnreadCount(messageAdapter.countUnread());
    }


    @Override
    public void onRefresh() {
        // Set before the request so that onFinish, which checks isRefreshing, stops the spinner
        // even for loads started in code.
        refreshLayout.setRefreshing(true);
        requestMessages();
    }



    private void requestMessages() {
        // The request body is ["av", app id, SDK user id]. The same array goes to the loader and
        // is sent as the payload.
        JSONArray content = new JSONArray();
        content.put("av");
        content.put(NetworkConfig.getUserInfo().getAppId());
        content.put(TYSDK.API.getUserID());
        HttpClient.API.post("https://login.gamesdk.example",
                new MessageLoader(this, content), content);
    }


    private class MessageLoader extends AesCallback {
        private WeakReference<MessageFragment> ref;

        @Override
        public Object parseResult(JSONArray array) {
            return parseMessages(array);
        }


        @Override
        public void onSuccess(Object result) {
            showMessages((ArrayList) result);
        }


        MessageLoader(MessageFragment fragment, JSONArray request) {
            super(request);
            this.ref = new WeakReference(fragment);
        }


        /**
         * Element 1 of the response holds the rows. Each row is an array: 0 id, 1 title, 2 status,
         * 3 date, 4 detail, 5 HTML content, 6 note, 7 plain content.
         */
        public ArrayList<MessageModel> parseMessages(JSONArray array) {
            ArrayList<MessageModel> list = new ArrayList();
            try {
                // If a JSONException occurs here or on any row, parsing stops, and the rows added
                // before it are still returned.
                JSONArray items = array.getJSONArray(1);
                for (int i = 0; i < items.length(); i++) {
                    JSONArray item = items.getJSONArray(i);
                    MessageModel model = new MessageModel();
                    model.setId(item.optInt(0));
                    model.setTitle(item.optString(1));
                    model.setStatus(item.optInt(2));
                    model.setDetail(item.optString(4));
                    model.setPlainContent(item.optString(7));
                    String content = item.optString(5);
                    if (!CommonUtils.isInvalidString(content)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The HTML is rendered and then flattened with toString, so the stored
                            // "html" content is plain text without markup. Rows whose HTML is
                            // invalid leave it unset.
                            model.setHtmlContent(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY).toString());
                        } else {
                            model.setHtmlContent(Html.fromHtml(content).toString());
                        }
                    }
                    model.setDate(item.optString(3));
                    model.setNote(item.optString(6));
                    list.add(model);
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            return list;
        }

        public void showMessages(ArrayList<MessageModel> messages) {
            if (ref != null && ref.get() != null) {
                MessageFragment fragment = ref.get();
                // Unread counts are recomputed from the adapter right after the list is handed
                // over.
                fragment.messageAdapter.addMessages(messages, true);
                fragment.listener.setUnreadCount(fragment.messageAdapter.countUnread());
            }
        }

        @Override
        public void onArray(JSONArray array) {
            // Element 1 of the response is treated as a message for the user and is shown only
            // when it is non-empty.
            String message = array.optString(1);
            if (!TextUtils.isEmpty(message) && ref != null && ref.get() != null) {
                MessageFragment fragment = ref.get();
                fragment.listener.showToast(message);
            }

        }

        @Override
        public void onFail(String allFailInfo) {
            if (!TextUtils.isEmpty(allFailInfo) && ref != null && ref.get() != null) {
                MessageFragment fragment = ref.get();
                fragment.listener.showToast(allFailInfo);
            }
        }

        @Override
        public void onFinish() {
            if (ref != null && ref.get() != null) {
                MessageFragment fragment = ref.get();
                if (fragment.refreshLayout.isRefreshing()) {
                    fragment.refreshLayout.setRefreshing(false);
                }
                // The empty view follows the adapter's count after the load, so a failed load over
                // an existing list keeps the list showing.
                if (fragment.messageAdapter.getCount() <= 0) {
                    fragment.showEmptyView();
                } else {
                    fragment.hideEmptyView();
                }
                // Clearing the reference makes any later callback on this loader skip its fragment
                // work.
                ref = null;
            }
        }
    }
}
