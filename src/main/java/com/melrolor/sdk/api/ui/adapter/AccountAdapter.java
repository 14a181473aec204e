/*
 * Backs a list of saved accounts, each a JSONObject, and lets the user delete one after confirming
 * in a dialog. getView recycles rows through a holder kept in the row's tag, labels each account
 * by its source, shows its last-login time and stores the row position in the icon's tag. onClick
 * reads that position back. The dialog's left (OK) button removes the account from
 * CacheStore.CACHE and from the shared list, then refreshes the rows. The list given to the
 * constructor is changed in place, so the caller's list loses the entry too.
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

public class AccountAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Holds the caller's list by reference. It may be null, and getCount then reports 0.
     */
    private ArrayList<JSONObject> accounts;
    private LayoutInflater inflater;

    public AccountAdapter(ArrayList<JSONObject> accounts,Context context) {
        this.accounts = accounts;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return accounts==null?0:accounts.size();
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
        AccountViewHolder holder;
        // A new row is inflated and its three views are looked up once. Recycled rows take them
        // back from the tag, so findViewById runs only for new rows.
        if (convertView == null) {
            holder = new AccountViewHolder();
            convertView = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(), "gz_item_account"), parent, false);
            holder.iconView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_account_iv"));
            holder.nameView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_account_tv"));
            holder.dateView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(),"gz_item_account_tv_date"));
            convertView.setTag(holder);
        } else {
            holder = (AccountViewHolder)convertView.getTag();
        }
        JSONObject account = accounts.get(position);
        String source = account.optString("source");
        // The source decides the label. QQ and WX prefix the nickname, and KD shows user_name with
        // no prefix. Anything else uses the nickname, or a user prefix plus user_id when the
        // nickname is empty. For example {"user_id":"42"} gives "用户:42", because optString returns
        // an empty string for a missing key.
        if (!CommonUtils.isInvalidString(source) && source.equals("QQ")){
            holder.nameView.setText("QQ:"+account.optString("nickname"));
        } else if (!CommonUtils.isInvalidString(source) && source.equals("WX")) {
            holder.nameView.setText("微信:"+account.optString("nickname"));
        } else if (!CommonUtils.isInvalidString(source) && source.equals("KD")) {
            holder.nameView.setText(account.optString("user_name"));
        } else {
            String nickname = account.optString("nickname");
            if (TextUtils.isEmpty(nickname)){
                nickname = "用户:"+account.optString("user_id");
            }
            holder.nameView.setText(nickname);
        }
        holder.dateView.setText("上次登录时间:"+ CommonUtils.formatToMinute(account.optString("time")));
        // The tag carries the row position for onClick. It is set again on every bind because a
        // recycled row can show a different position.
        holder.iconView.setTag(position);
        holder.iconView.setOnClickListener(this);
        // Only the first row gets the select icon and the rest get the delete icon. onClick still
        // treats a tap on any row's icon the same way.
        if (position==0){
            holder.iconView.setImageResource(CommonUtils.getDrawableId(inflater.getContext(),"gz_ic_select"));
        } else {
            holder.iconView.setImageResource(CommonUtils.getDrawableId(inflater.getContext(),"gz_ic_delete_img"));
        }
        return convertView;
    }

    /**
     * Looks up a string resource id by its name through CommonUtils, then loads that text from the
     * context.
     */
    private String getResourceString(String key){
        return inflater.getContext().getString(CommonUtils.getStringId(inflater.getContext(), key));
    }

    @Override
    public void onClick(final View v) {
        // getView stored the tag as an autoboxed Integer, so this cast unboxes it.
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
                        // The cache entry is removed by user_id before the list entry.
                        // notifyDataSetChanged then rebinds the rows, so each icon tag matches the
                        // shifted positions.
                        CacheStore.CACHE.remove(account.optString("user_id"));
                        accounts.remove(position);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onRightClick(View v) {

                    }
                }).show();
    }

    private class AccountViewHolder{
        ImageView iconView;
        TextView nameView;
        TextView dateView;
    }

}
