/*
 * Holds one download's display data, file and launch paths, progress and button label. It can pass
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor move all
 * thirteen fields in one fixed order, and CREATOR is the entry point Android uses to rebuild
 * instances. DownloadAdapter reads the display fields, progress and button text, and uses the file
 * path or launch path when the button is tapped.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadModel implements Parcelable {
    private int taskId;
    private String iconUrl;
    private String name;
    private String type;
    /**
     * Kept as a string and shown as-is before the version in DownloadAdapter.
     */
    private String size;
    private String version;
    private String packageName;
    private String launchPath;
    private String filePath;
    private String extra;
    private String remark;
    /**
     * Passed straight to ProgressBar.setProgress, so it uses that bar's scale.
     */
    private int progress;
    /**
     * Also chooses the click action in DownloadAdapter. The install label installs, the open label
     * launches, and any other label goes to the listener.
     */
    private String buttonText;

    /**
     * Leaves every field at its default, null strings and zero ints, for the setters to fill.
     */
    public DownloadModel() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. filePath comes after remark
     * and progress comes last, so reordering only one side would shift every later value.
     */
    protected DownloadModel(Parcel in) {
        taskId = in.readInt();
        iconUrl = in.readString();
        name = in.readString();
        type = in.readString();
        size = in.readString();
        version = in.readString();
        packageName = in.readString();
        launchPath = in.readString();
        extra = in.readString();
        remark = in.readString();
        filePath = in.readString();
        buttonText = in.readString();
        progress = in.readInt();
    }

    /**
     * Parcel uses this to recreate models. newArray only allocates an empty array of the requested
     * size.
     */
    public static final Creator<DownloadModel> CREATOR = new Creator<DownloadModel>() {
        @Override
        public DownloadModel createFromParcel(Parcel in) {
            return new DownloadModel(in);
        }

        @Override
        public DownloadModel[] newArray(int size) {
            return new DownloadModel[size];
        }
    };

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLaunchPath() {
        return launchPath;
    }

    public void setLaunchPath(String launchPath) {
        this.launchPath = launchPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public int describeContents() {
        // Returns zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(taskId);
        dest.writeString(iconUrl);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(size);
        dest.writeString(version);
        dest.writeString(packageName);
        dest.writeString(launchPath);
        dest.writeString(extra);
        dest.writeString(remark);
        dest.writeString(filePath);
        dest.writeString(buttonText);
        dest.writeInt(progress);
    }
}
