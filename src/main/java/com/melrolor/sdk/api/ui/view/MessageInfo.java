/*
 * Holds the texts for a MessageDialog and whether its right button closes the dialog. The texts
 * are fixed at construction; only that flag can change.
 */
package com.melrolor.sdk.api.ui.view;

public class MessageInfo {
    
    private String title;
    private String message;
    private String leftText;
    private String rightText;

    private boolean dismissOnClick;

    public MessageInfo(String title, String message, String leftText, String rightText) {
        this.title = title;
        this.message = message;
        this.leftText = leftText;
        this.rightText = rightText;
        
        // Defaults to closing; MessageDialog reads this flag only for the right button.
        dismissOnClick = true;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLeftText() {
        return leftText;
    }

    public String getRightText() {
        return rightText;
    }

    public boolean isDismissOnClick() {
        return dismissOnClick;
    }

    public void setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
    }
}
