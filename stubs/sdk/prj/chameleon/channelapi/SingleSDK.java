/* Stand-in of the host framework (Chameleon channel framework) that loads GuoziChannelAPI; only the members GuoziChannelAPI uses. */
package prj.chameleon.channelapi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import org.json.JSONObject;

import prj.chameleon.entity.PayParam;
import prj.chameleon.entity.UserUploadParam;

/**
 * Base class of a channel plugin: the host fills config, configJson and the channel ids. Here
 * every lifecycle hook is empty, and login only keeps the account listener for later logout
 * notices.
 */
public abstract class SingleSDK {

    /** The channel's settings, filled by the host from its channel config. */
    public static class Config {
        public String cpID;
        public String appID;
    }

    public Config config = new Config();
    public String mChannelId;
    public String mGameChannelId;
    public JSONObject configJson = new JSONObject();
    protected IAccountActionListener accountActionListener;

    public JSONObject getConfigJson() {
        return configJson;
    }

    public void initCfg() {
    }

    public abstract void init(Activity activity, boolean isApplication, IDispatcherCb cb);

    public abstract void getPlayerInfo(Activity activity, IDispatcherCb cb);

    public void login(Activity activity, IDispatcherCb cb, IAccountActionListener accountActionListener) {
        this.accountActionListener = accountActionListener;
    }

    public void logout(Activity activity, IDispatcherCb cb) {
    }

    public void buy(Activity activity, PayParam payParam, IDispatcherCb cb) {
    }

    public void uploadUserData(Activity activity, UserUploadParam param) {
    }

    public void exit(Activity activity, IDispatcherCb cb) {
    }

    public void onCreate(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onStart(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }
}
