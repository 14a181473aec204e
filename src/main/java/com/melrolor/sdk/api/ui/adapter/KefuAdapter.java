/*
 * Adapts a list of KefuItem entries to a list view and shows only each item's title in a single
 * text view. Rows are recycled through a holder kept in the view tag. A null list shows as empty
 * because getCount returns 0.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrolor.sdk.api.util.CommonUtils;

import java.util.List;

public class KefuAdapter extends BaseAdapter {

    /**
     * May be null, in which case the list shows no rows.
     */
    private List<KefuItem> items;
    private LayoutInflater inflater;

    public KefuAdapter(List<KefuItem> items, Context context) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items==null?0:items.size();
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
        KefuViewHolder holder;
        // Inflating with the parent but without attaching keeps the layout's own parameters and
        // lets the list add the row itself.
        if (convertView == null){
            holder = new KefuViewHolder();
            convertView = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(), "gz_item_kefu"), parent, false);
            holder.textView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_kefu_item_tv"));
            convertView.setTag(holder);
        } else {
            holder = (KefuViewHolder)convertView.getTag();
        }
        KefuItem kefuItem = items.get(position);
        holder.textView.setText(kefuItem.getTitle());
        return convertView;
    }

    public class KefuViewHolder{
        public TextView textView;
    }

}
