/*
 * Carries one message's id, read status, icon URL, title and date, its text in plain and HTML
 * forms, and detail and note fields. MessageAdapter shows plainContent when it is valid and
 * otherwise falls back to htmlContent. It treats status 1 as read.
 */
package com.melrolor.sdk.api.ui.adapter;

public class MessageModel {

    private int id;

    private int status; // 1 = read, anything else unread

    private String iconUrl;
    private String title;
    private String date;
    /**
     * Takes precedence over htmlContent when a row is displayed.
     */
    private String plainContent;
    private String detail;
    /**
     * Parsed with Html.fromHtml, but only when plainContent is empty or invalid.
     */
    private String htmlContent;
    private String note;

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPlainContent() {
        return plainContent;
    }

    public void setPlainContent(String plainContent) {
        this.plainContent = plainContent;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
