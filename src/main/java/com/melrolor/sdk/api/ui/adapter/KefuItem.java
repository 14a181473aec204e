package com.melrolor.sdk.api.ui.adapter;

/**
 * One question of the customer-service FAQ list: its id (part of the detail page URL) and title.
 */
public class KefuItem {
    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
