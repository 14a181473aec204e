/*
 * Fills a grid from a list of MenuItem entries. getView inflates a cell from a layout resolved by
 * name through CommonUtils, reusing convertView when the grid passes one, and sets the item's icon
 * resource and label.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.util.CommonUtils;

import java.util.List;

/**
 * Share targets grid (WeChat, QQ, copy, more): icon and label of each MenuItem.
 */
public class ShareAdapter extends BaseAdapter {
    private List<MenuItem> items;
    private LayoutInflater inflater;

    public ShareAdapter(List<MenuItem> items, Context context) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid asks for no positions and getItem and getView
        // are not reached with it.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = inflater.getContext();
        if (convertView == null) {
            convertView = inflater.inflate(CommonUtils.getLayoutId(context, "gz_item_share"), parent, false);
        }
        ImageView iconView = convertView.findViewById(CommonUtils.getViewId(context, "gz_item_share_iv"));
        TextView textView = convertView.findViewById(CommonUtils.getViewId(context, "gz_item_share_tv"));
        MenuItem item = items.get(position);
        // Only the resource icon is used here; the item's iconUrl is not read.
        iconView.setImageResource(item.getIconResId());
        textView.setText(item.getLabel());
        return convertView;
    }
}
