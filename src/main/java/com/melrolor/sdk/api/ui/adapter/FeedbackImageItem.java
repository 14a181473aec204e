package com.melrolor.sdk.api.ui.adapter;

/**
 * One cell of the feedback image grid: a chosen (compressed) image path, or the "add" cell.
 */
public class FeedbackImageItem {
    private boolean addButton;
    private String path;

    public boolean isAddButton() {
        return addButton;
    }

    public void setAddButton(boolean addButton) {
        this.addButton = addButton;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
