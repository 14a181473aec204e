/*
 * Displays a list of MessageModel items with an optional icon, title, date, content and an unread
 * marker. It also offers helpers to load messages and to count unread ones. addMessages replaces
 * or appends to the same list the adapter holds, then refreshes. getView recycles rows through a
 * holder in the tag, prefers plain content over HTML, and shows the status view only for messages
 * whose status is not 1.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.image.ImageLoader;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

    /**
     * Held by reference, so addMessages also changes the caller's list.
     */
    private ArrayList<MessageModel> messages;

    private LayoutInflater inflater;

    public MessageAdapter(ArrayList<MessageModel> messages, Context context) {
        this.messages = messages;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * When replace is true, existing messages are replaced. Otherwise the new ones are appended.
     * The backing list must be non-null.
     */
    public void addMessages(ArrayList<MessageModel> messages,boolean replace){
        if (replace){
            this.messages.clear();
        }
        // With replace false, three existing messages plus two new ones give five, old first, then
        // new in their given order.
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * Counts messages whose status is anything but 1. For example, statuses 1, 0, 2 give 2. Needs
     * a non-null list.
     */
    public int countUnread(){
        int count = 0;
        for (MessageModel message : messages){
            if (message.getStatus() != 1){
                count++;
            }
        }
        return count;
    }

    @Override
    public int getCount() {
        return messages==null?0:messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        if (convertView == null){
            holder = new MessageViewHolder();
            convertView = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(), "gz_item_message"), parent, false);
            holder.iconView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_message_item_iv"));
            holder.titleView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_message_item_tv_title"));
            holder.contentView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_message_item_tv_content"));
            holder.dateView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_message_item_tv_date"));
            holder.statusView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_message_item_v_status"));
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder)convertView.getTag();
        }
        MessageModel model = messages.get(position);
        // Rows without an icon URL hide the icon with GONE, which also frees its space. Visibility
        // is set in both branches so a recycled row does not keep the previous row's state.
        if (!CommonUtils.isInvalidString(model.getIconUrl())){
            holder.iconView.setVisibility(View.VISIBLE);
            ImageLoader.DISK.display(holder.iconView, model.getIconUrl(),CommonUtils.getDrawableId(inflater.getContext(),"gz_bg_radius_e2"));
        } else {
            holder.iconView.setVisibility(View.GONE);
        }
        holder.titleView.setText(model.getTitle());
        holder.dateView.setText(model.getDate());
        // HTML is parsed only when plain content is empty or invalid. Android N and later take the
        // legacy mode flag, and older versions use the single-argument form.
        if (CommonUtils.isInvalidString(model.getPlainContent())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.contentView.setText(
                        Html.fromHtml(model.getHtmlContent(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.contentView.setText(Html.fromHtml(model.getHtmlContent()));
            }
        } else {
            holder.contentView.setText(model.getPlainContent());
        }
        // Status 1 hides the unread marker and any other value shows it, which matches
        // countUnread.
        if (model.getStatus()==1){
            holder.statusView.setVisibility(View.GONE);
        } else {
            holder.statusView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private class MessageViewHolder{
        ImageView iconView;
        TextView titleView;
        TextView dateView;
        TextView contentView;
        View statusView;
    }

}
