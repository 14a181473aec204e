package com.melrolor.sdk.api.ui.adapter;

/**
 * One entry of the user-centre menu grid (MainFragment) or of the share grid (ShareFragment).
 * The label of a share entry is its title; the badge count is num.
 */
public class MenuItem {
    private String title;
    private int num;
    private int action;
    private int iconRes;
    private String iconUrl;
    private String webUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabel() {
        return title;
    }

    public void setLabel(String label) {
        this.title = label;
    }

    public int getBadgeCount() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getIconResId() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
