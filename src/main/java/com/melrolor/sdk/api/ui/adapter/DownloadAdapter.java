/*
 * Shows download entries with an icon, name, type, size and version, a progress bar and an action
 * button. getView recycles rows through a holder in the tag and stores the row position on the
 * button. onClick maps that position back to its DownloadModel and chooses an action from the
 * button's label. It either installs the APK at the file path, opens the app by its launch path,
 * or hands the model to the DownloadListener. Progress and label are read from the model on each
 * bind, so a changed model shows only after the adapter is refreshed.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolor.sdk.api.util.ApkInstaller;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.image.ImageLoader;

import java.io.File;
import java.util.List;

public class DownloadAdapter extends BaseAdapter implements View.OnClickListener {

    private List<DownloadModel> downloads;
    private LayoutInflater inflater;
    /**
     * Receives clicks whose label is neither install nor open. When it is null, onClick returns
     * before any action, including install and open.
     */
    private DownloadListener listener;

    public DownloadAdapter(List<DownloadModel> downloads, Context context, DownloadListener listener) {
        this.downloads = downloads;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return downloads.size();
    }

    @Override
    public Object getItem(int position) {
        return downloads.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadViewHolder holder;
        if (convertView == null) {
            holder = new DownloadViewHolder();
            convertView = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(), "gz_item_download"), null);
            holder.iconView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_download_icon"));
            holder.nameView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_download_name"));
            holder.subView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_download_sub"));
            holder.typeView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_download_type"));
            holder.progressBar = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_download_pb"));
            holder.buttonView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_download_btn"));
            convertView.setTag(holder);
        } else {
            holder = (DownloadViewHolder)convertView.getTag();
        }
        DownloadModel download = downloads.get(position);
        ImageLoader.DISK.display(holder.iconView, download.getIconUrl(),CommonUtils.getDrawableId(inflater.getContext(),"gz_bg_radius_e2"));
        holder.nameView.setText(download.getName());
        holder.subView.setText(download.getType());
        // Size always comes first, and the version part is added only when it is non-empty. For
        // example, size "12" with version "1.0" gives "12 | 1.0M".
        String typeInfo = String.valueOf(download.getSize());
        String version = download.getVersion();
        if (!TextUtils.isEmpty(version)){
            typeInfo += " | "+version+"M";
        }
        holder.typeView.setText(typeInfo);
        holder.progressBar.setProgress(download.getProgress());
        holder.buttonView.setText(download.getButtonText());
        // The button tag holds the row position, set again on every bind so recycled rows point at
        // the right model.
        holder.buttonView.setTag(position);
        holder.buttonView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        int position = (int) v.getTag();
        final DownloadModel download = downloads.get(position);
        // The action is chosen by comparing the label with the literal install and open texts, so
        // buttonText must match them exactly. Install builds a File from getFilePath, and open
        // passes getLaunchPath.
        if ("安装".equals(download.getButtonText())){
            ApkInstaller.installApk(inflater.getContext(), new File(download.getFilePath()));
        } else if ("打开".equals(download.getButtonText())){
            ApkInstaller.openApp(inflater.getContext(), download.getLaunchPath());
        } else listener.onDownloadClick(download);
    }

    /**
     * Called from onClick for rows whose button label is neither install nor open.
     */
    public interface DownloadListener{
        void onDownloadClick(DownloadModel download);
    }

    public class DownloadViewHolder{
        public ImageView iconView;
        public TextView nameView;
        public TextView subView;
        public TextView typeView;
        public ProgressBar progressBar;
        public TextView buttonView;
    }

}
