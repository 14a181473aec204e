package com.melrolor.sdk.api.ui.adapter;

/**
 * One row of the settings list. The type says which page the row opens: 0 account management,
 * 1 change password, 2 bind phone.
 */
public class SettingItem {
    private String title;
    private int type;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
