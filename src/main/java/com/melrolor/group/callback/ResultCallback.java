package com.melrolor.group.callback;

/**
 * Result of a request: the data on success, a code and a message on failure
 */
public interface ResultCallback<T> {

    void onSuccess(T result);

    void onFailure(int code, String msg);
}
