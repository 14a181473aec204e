/*
 * Keeps a grid of image cells whose last entry is the add cell for as long as fewer than
 * MAX_IMAGES images are chosen, and draws each cell as an ImageView. The constructor appends the
 * add cell to the caller's list. addItem inserts each new image just before the add cell and
 * removes the add cell once the limit is reached. getImagePaths filters the add cell out to give
 * the chosen paths in grid order.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melrolor.sdk.api.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Feedback image grid: the chosen images followed by the "add" cell, which the adapter adds
 * itself. At most MAX_IMAGES images; the add cell goes away when that many are chosen.
 */
public class FeedbackImageAdapter extends BaseAdapter {
    public static final int MAX_IMAGES = 3;

    private List<FeedbackImageItem> items;
    private LayoutInflater inflater;

    /**
     * The caller's list is kept and changed in place, not copied, so the add cell also appears in
     * that list after the images it already held.
     */
    public FeedbackImageAdapter(List<FeedbackImageItem> items, Context context) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        FeedbackImageItem addItem = new FeedbackImageItem();
        addItem.setAddButton(true);
        items.add(addItem);
    }

    /**
     * Returns an empty list when only the add cell is present.
     */
    public ArrayList<String> getImagePaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (FeedbackImageItem item : items) {
            if (!item.isAddButton()) paths.add(item.getPath());
        }
        return paths;
    }

    public boolean containsPath(String path) {
        return getImagePaths().contains(path);
    }

    public void addItem(FeedbackImageItem item) {
        // addIndex must point at the add cell. If the list is empty, or the add cell was removed
        // because the limit was reached, the new item is dropped without notice.
        int addIndex = items.size() - 1;
        if (addIndex < 0 || !items.get(addIndex).isAddButton()) return;
        items.add(addIndex, item);
        // Example: two images plus the add cell, add a third, giving three images, so 3 >= 3 and
        // the trailing add cell is removed.
        if (getImagePaths().size() >= MAX_IMAGES) items.remove(items.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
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
            convertView = inflater.inflate(CommonUtils.getLayoutId(context, "gz_item_yjfk_image"), parent, false);
        }
        ImageView imageView = convertView.findViewById(CommonUtils.getViewId(context, "gz_item_yjfk_iv"));
        FeedbackImageItem item = items.get(position);
        if (item.isAddButton()) {
            imageView.setImageResource(CommonUtils.getDrawableId(context, "gz_ic_yjfk_add"));
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes the file at a quarter of its width and height, a
            // sixteenth of the pixels, which is enough for a small thumbnail.
            options.inSampleSize = 4;
            imageView.setImageBitmap(BitmapFactory.decodeFile(item.getPath(), options));
        }
        return convertView;
    }
}
