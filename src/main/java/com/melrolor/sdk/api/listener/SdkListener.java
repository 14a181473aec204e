package com.melrolor.sdk.api.listener;

import com.melrolor.sdk.api.callback.ResultListener;

/**
 * The SDK window's results to the channel (GZChannel)
 */
public interface SdkListener extends ResultListener {
}
