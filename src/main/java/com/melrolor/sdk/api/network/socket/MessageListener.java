package com.melrolor.sdk.api.network.socket;

/**
 * Receives the customer-service push messages of WebSocketService (set through its LocalBinder),
 * each as the JSON text of one message, on the main thread.
 */
public interface MessageListener {
    void onMessage(String json);
}
