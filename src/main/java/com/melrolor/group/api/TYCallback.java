/*
 * Results the SDK hands to the game: login, payment and real-name results carry data, while
 * account switch and exit carry only a code.
 */
package com.melrolor.group.api;

import org.json.JSONObject;

/**
 * The game's callbacks
 */
public interface TYCallback {

    void loginNotify(int code, JSONObject data);

    void payNotify(int code, JSONObject data);

    void realNameNotify(int code, JSONObject data);

    void switchAccountNotify(int code);

    void exitGame(int code);
}
