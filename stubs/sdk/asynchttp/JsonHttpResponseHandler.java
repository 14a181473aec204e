/* Stand-in of the host framework (Chameleon channel framework) that loads GuoziChannelAPI; only the members GuoziChannelAPI uses. */
package asynchttp;

/** The host's repackaged loopj class; hands on to com.loopj.android.http. */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
}
