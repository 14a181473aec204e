/*
 * Builds menu cells, each with a title, an icon and an optional numeric badge, all at one fixed
 * height. getView inflates a fresh cell on every call rather than reusing convertView and forces
 * its height to itemHeight. It then loads the icon from a URL or a local resource, and attaches a
 * BadgeView to the icon when the item's badge count is positive.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.ui.floatview.BadgeView;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.image.ImageLoader;

import java.util.List;

public class MenuAdapter extends BaseAdapter{

    private LayoutInflater inflater;
    private List<MenuItem> items;
    /**
     * Applied as the layout height, in pixels, of every cell.
     */
    private int itemHeight;

    public MenuAdapter(List<MenuItem> items, Context context,int itemHeight) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.itemHeight = itemHeight;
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
        View view = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(), "gz_item_menu"), parent, false);
        // Needs the inflated root to have layout params, which the parent-aware inflate call
        // supplies.
        view.getLayoutParams().height = itemHeight;
        ImageView iconView = view.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_menu_iv"));
        TextView textView = view.findViewById(CommonUtils.getViewId(inflater.getContext(),"gz_item_menu_tv"));
        MenuItem menuItem = items.get(position);
        textView.setText(menuItem.getTitle());
        // An empty or invalid URL means the icon comes from getIconResId. Otherwise the disk image
        // loader fetches the URL.
        if (CommonUtils.isInvalidString(menuItem.getIconUrl())){
            iconView.setImageResource(menuItem.getIconResId());
        } else {
            ImageLoader.DISK.display(iconView, menuItem.getIconUrl(), CommonUtils.getDrawableId(inflater.getContext(), "gz_bg_radius_e2"));
        }
        int badge = menuItem.getBadgeCount();
        // A count of zero or less draws no badge. The BadgeView is kept in the icon's tag, so an
        // existing tag is reused and only its count changes, instead of binding a second badge.
        if (badge > 0){
            Object obj = iconView.getTag();
            if (obj==null){
                // apply for badge view
                BadgeView badgeView = new BadgeView(inflater.getContext())
                        .setBadgeLayout(15,15,53,0)
                        .setBadgeTextSize(10)
                        .setBadgeCount(badge)
                        .setBadgeStyle(1)
                        .bindTarget(iconView);
                iconView.setTag(badgeView);
            } else {
                BadgeView badgeView = (BadgeView)obj;
                badgeView.setBadgeCount(badge);
            }
        }
        return view;
    }
}
