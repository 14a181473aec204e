/* Stand-in of the host framework (Chameleon channel framework) that loads GuoziChannelAPI; only the members GuoziChannelAPI uses. */
package prj.chameleon.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/** The host's shared HTTP client: hands the request on to the loopj client. */
public final class AsyncHttpClientInstance {
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();

    private AsyncHttpClientInstance() {}

    public static void post(String url, RequestParams params, JsonHttpResponseHandler handler) {
        CLIENT.post(url, params, handler);
    }
}
