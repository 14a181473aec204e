/*
 * Backs a list of saved accounts in an edit-popup row layout and deletes an account after a
 * confirmation dialog. getView recycles rows through a holder in the tag, labels each account by
 * its source, shows its last-login time and puts the row position in the icon's tag. onClick reads
 * that position back. The dialog's left (OK) button removes the entry from CacheStore.CACHE by
 * user_id and from the shared list, then refreshes. Unlike AccountAdapter, each row's icon keeps
 * the image its layout defines.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.group.cache.CacheStore;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.ui.view.MessageInfo;
import com.melrolor.sdk.api.util.CommonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class AccountEditAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Held by reference and changed in place when an account is deleted. A null list gives a count
     * of 0.
     */
    private ArrayList<JSONObject> accounts;
    private LayoutInflater inflater;

    public AccountEditAdapter(ArrayList<JSONObject> accounts, Context context) {
        this.accounts = accounts;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return accounts == null ? 0 : accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EditViewHolder holder;
        // New rows look up their views once and cache them in the holder. Recycled rows read the
        // holder back from the tag.
        if (convertView == null) {
            holder = new EditViewHolder();
            convertView = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(), "gz_item_edit_pop_window"), parent, false);
            holder.iconView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_editpop_iv"));
            holder.nameView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_editpop_tv"));
            holder.dateView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_editpop_tv_date"));
            convertView.setTag(holder);
        } else {
            holder = (EditViewHolder) convertView.getTag();
        }
        JSONObject account = accounts.get(position);
        String source = account.optString("source");
        // The label depends on the source. For example {"source":"WX","nickname":"Tom"} shows
        // "微信:Tom", and KD shows user_name bare. Other sources fall back to the nickname, or to a
        // user prefix plus user_id when the nickname is empty.
        if (!CommonUtils.isInvalidString(source) && source.equals("QQ")) {
            holder.nameView.setText("QQ:" + account.optString("nickname"));
        } else if (!CommonUtils.isInvalidString(source) && source.equals("WX")) {
            holder.nameView.setText("微信:" + account.optString("nickname"));
        } else if (!CommonUtils.isInvalidString(source) && source.equals("KD")) {
            holder.nameView.setText(account.optString("user_name"));
        } else {
            String nickname = account.optString("nickname");
            if (TextUtils.isEmpty(nickname)) {
                nickname = "用户:" + account.optString("user_id");
            }
            holder.nameView.setText(nickname);
        }
        holder.dateView.setText("上次登录时间:" + CommonUtils.formatToMinute(account.optString("time")));
        // The position is written again on each bind because recycled rows move between positions.
        holder.iconView.setTag(position);
        holder.iconView.setOnClickListener(this);
        return convertView;
    }


    private String getResourceString(String key) {
        return inflater.getContext().getString(CommonUtils.getStringId(inflater.getContext(), key));
    }


    @Override
    public void onClick(final View v) {
        // Unboxes the Integer that getView stored as the tag.
        final int position = (int) v.getTag();
        final JSONObject account = accounts.get(position);
        new MessageDialog(inflater.getContext(), new MessageInfo(
                getResourceString("gz_dialog_msg_title_wxts"),
                getResourceString("gz_fragment_account_delete_msg"),
                inflater.getContext().getString(android.R.string.ok),
                inflater.getContext().getString(android.R.string.cancel)),
                new MessageDialog.ButtonListener() {
                    @Override
                    public void onLeftClick(View v) {
                        // Removes from the cache first, then from the list. The refresh rebinds
                        // the rows so each tag matches the shifted positions.
                        CacheStore.CACHE.remove(account.optString("user_id"));
                        accounts.remove(position);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onRightClick(View v) {

                    }
                }).show();
    }

    private class EditViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView dateView;
    }

}
