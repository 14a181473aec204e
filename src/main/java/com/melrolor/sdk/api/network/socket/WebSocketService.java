/*
 * Keeps one OkHttp WebSocket open while a client is bound, sends an empty heartbeat on a timer,
 * and passes incoming messages to a Handler. connect() runs from onCreate and builds the socket
 * and timer; disconnect(), from onUnbind or a failed heartbeat, cancels both and clears the
 * connecting flag so connect() may run again. The Handler parses each message as JSON: a "connect"
 * message triggers an HTTP request whose array reply disconnects the socket, and any other object
 * goes to the MessageListener set through LocalBinder.
 */
package com.melrolor.sdk.api.network.socket;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.net.JsonCallback;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.util.LogUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketService extends Service {

    private WebSocket socket;
    private Timer heartbeatTimer;
    private MessageListener listener;
    /**
     * Set by connect() and cleared only by disconnect(), so a second connect() before a disconnect
     * returns at once.
     */
    private boolean connecting;


    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logDebug("WebSocketService----onCreate");
        connect();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the default start mode; starting the service adds no work beyond onCreate.
        return super.onStartCommand(intent, flags, startId);
    }

    private void connect() {
        if (connecting) return;
        connecting = true;

        try {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .readTimeout(20000, TimeUnit.MILLISECONDS)//设置读取超时时间
                    .writeTimeout(20000, TimeUnit.MILLISECONDS)//设置写的超时时间
                    .connectTimeout(20000, TimeUnit.MILLISECONDS)//设置连接超时时间
                    .build();
            Request request = new Request.Builder().url(HttpClient.API.resolve("wss://msgpipe.example")).build();
            // socket is assigned at once, so disconnect() cancels a handshake still pending; until
            // it completes, sendMessage queues the frame. Each connect builds its own client, and
            // its executor is shut down once the socket call is queued; tasks already submitted
            // still run.
            socket = okHttpClient.newWebSocket(request, new SocketEventListener());

            //关掉线程池
            okHttpClient.dispatcher().executorService().shutdown();
            LogUtils.logDebug("************开始连接WebSocket***************");
            // The connecting flag blocks connect() until disconnect() has cancelled the previous
            // Timer, so heartbeats from two timers do not overlap.
            heartbeatTimer = new Timer();
            // The first heartbeat runs after 30 s, then every 50 s. A failed send, including one
            // on a handshake that failed, tears everything down and connects again.
            heartbeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //发送心跳包
                    if (!sendMessage("")) {
                        //发送消息失败，重连接
                        disconnect();
                        connect();
                    }
                }
            }, 30 * 1000L, 50 * 1000L);
        } catch (Exception e) {
            // An exception here leaves connecting set, so connect() stays blocked until
            // disconnect() runs.
            e.printStackTrace();
        }
    }

    private void disconnect() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if (socket != null) {
            socket.cancel();
            socket = null;
        }
        // Drops messages still queued on the Handler, so nothing from the old socket reaches the
        // listener after a disconnect.
        handler.removeCallbacksAndMessages(null);
        connecting = false;
    }

    private boolean sendMessage(String message) {
        // An empty string serves as the heartbeat. False means there is no socket or OkHttp
        // refused the frame (the socket failed or is closing).
        return socket != null && socket.send(message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.logDebug("WebSocketService----onBind");
        // Each bind gets a new LocalBinder; all of them write the same listener field.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.logDebug("WebSocketService----onUnbind");
        // Unbinding closes the connection and stops the heartbeat; onDestroy adds no cleanup of
        // its own.
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void logMessage(String msg) {
        LogUtils.logDebug(msg);
    }

    private final class SocketEventListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            // Stores the opened socket; sendMessage could already use it since connect() assigned
            // it.
            socket = webSocket;
            logMessage("*******连接成功！*******");
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            logMessage("收到消息ByteString:" + bytes.hex());
            // Listener callbacks run on an OkHttp thread; the Handler moves the text to the thread
            // whose looper it was built on.
            Message message = handler.obtainMessage();
            message.what = 1;
            // Binary frames are passed on as hex text and go through the same JSON parse as text
            // frames.
            message.obj = bytes.hex();
            handler.sendMessage(message);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            logMessage("收到消息String:" + text);
            Message message = handler.obtainMessage();
            message.what = 1;
            message.obj = text;
            handler.sendMessage(message);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            logMessage("webSocket关闭时，关闭线程池onClosed:" + reason);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            logMessage("closing:" + reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Only logged; no field is reset here.
            super.onFailure(webSocket, t, response);
            logMessage("WebSocket异常failure:" + t.getMessage());
        }
    }


    /**
     * Built with the no-argument constructor during service construction, so it is bound to the
     * main thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (msg.obj == null) return;
                try {
                    // Anything that is not a JSON object, or lacks msgtype, throws here and is
                    // dropped without reaching the listener.
                    JSONObject jsonObject = new JSONObject((String) msg.obj);
                    if (jsonObject.getString("msgtype").equals("connect")) {
                        // Request payload: the marker "am", the cid from the message, the current
                        // user ID and "1".
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put("am");
                        jsonArray.put(jsonObject.optString("cid"));
                        jsonArray.put(TYSDK.API.getUserID());
                        jsonArray.put("1");

                        HttpClient.API.request("https://kefu.example", new JsonCallback() {
                            @Override
                            public void onFinish() {

                            }

                            @Override
                            public Object parseResult(JSONArray jsonArray) {
                                return jsonArray;
                            }

                            @Override
                            public void onSuccess(Object o) {

                            }


                            @Override
                            public void onFail(String message) {

                            }

                            @Override
                            public void onArray(JSONArray jsonArray) {
                                // Any array reply to that request closes the socket, cancels the
                                // heartbeat and clears queued messages.
                                disconnect();
                            }
                        }, jsonArray);
                        return;
                    }
                    // The listener gets text re-serialized from the parsed object, not the raw
                    // frame.
                    if (listener != null) listener.onMessage(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Lets a bound client register the listener for non-"connect" messages; a later call replaces
     * the previous listener.
     */
    public class LocalBinder extends Binder {
        public void setListener(MessageListener listener) {
            WebSocketService.this.listener = listener;
        }
    }
}
