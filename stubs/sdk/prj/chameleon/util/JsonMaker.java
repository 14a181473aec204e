/* Stand-in of the host framework (Chameleon channel framework) that loads GuoziChannelAPI; only the members GuoziChannelAPI uses. */
package prj.chameleon.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonMaker {
    private JsonMaker() {}

    /** The login result the host hands to the game: uid, name, session, channel, guest flag, extra. */
    public static JSONObject makeLoginResponse(String uid, String name, String session, String channel, boolean guest, String others) {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("name", name);
            json.put("session", session);
            json.put("channel", channel);
            json.put("guest", guest);
            json.put("others", others);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
