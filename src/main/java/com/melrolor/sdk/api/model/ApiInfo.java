/*
 * Mutable holder for app, session, device and contact strings, with no validation and no derived
 * values. Every field starts as null and changes only through its setter, which stores null or
 * empty strings exactly as given. The class does not override equals or hashCode, so two instances
 * with the same values still compare as different objects. Nothing here enforces that any field is
 * set before a getter is called, so callers must handle null returns.
 */
package com.melrolor.sdk.api.model;

public class ApiInfo {
    /**
     * Getters return the last value set, or null if the matching setter was never called.
     */
    private String appId;
    private String appKey;
    private String channel; // 渠道
    private String userId;
    private String token;
    private String sessionId;
    private String deviceId;
    private String remark;
    private String avatar;

    private String phone;
    private String email;
    private String address;


    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

}
