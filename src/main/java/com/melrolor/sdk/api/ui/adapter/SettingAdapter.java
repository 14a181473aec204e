/*
 * Adapts SettingItem entries to a list with one title per row. Rows are recycled through a holder
 * kept in the view tag, and a null list reports zero rows.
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

public class SettingAdapter extends BaseAdapter {

    /**
     * May be null, which getCount reports as zero rows.
     */
    private List<SettingItem> items;
    private LayoutInflater inflater;

    public SettingAdapter(List<SettingItem> items, Context context) {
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
        SettingViewHolder holder;
        // A new row caches its title view in the holder. Recycled rows read it back from the tag,
        // so only newly inflated rows call findViewById.
        if (convertView == null){
            holder = new SettingViewHolder();
            convertView = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(), "gz_item_setting"), null);
            holder.titleView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_setting_tv_title"));
            convertView.setTag(holder);
        } else {
            holder = (SettingViewHolder)convertView.getTag();
        }
        SettingItem item = items.get(position);
        holder.titleView.setText(item.getTitle());
        return convertView;
    }

    public class SettingViewHolder{
        public TextView titleView;
    }

}
