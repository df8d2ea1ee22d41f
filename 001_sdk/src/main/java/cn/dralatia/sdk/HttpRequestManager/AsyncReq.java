/*
 * Sends one JSON-RPC POST without blocking the caller: run builds the request through the shared
 * HttpRequestManager and hands it to OkHttp's enqueue, so the given Callback receives the response
 * or failure. Any method other than POST is logged and dropped, and the callback is never called.
 */
package cn.dralatia.sdk.HttpRequestManager;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;

import org.apache.log4j.Logger;

public class AsyncReq implements Runnable {

    private static Logger logger = Logger.getLogger(HttpRequestManager.class);

    private String params;
    private Callback callback;
    private HttpRequestManager.RequestMethod requestMethod;
    private HttpRequestManager httpRequestManager;
    private String specificUrl;

    public AsyncReq(String param, Callback callback, HttpRequestManager.RequestMethod requestMethod, HttpRequestManager httpRequestManager, String specificUrl) {
        this.params = param;
        this.callback = callback;
        this.requestMethod = requestMethod;
        this.httpRequestManager = httpRequestManager;
        this.specificUrl = specificUrl;
    }

    @Override
    public void run() {
        Request req = null;

        if (requestMethod == HttpRequestManager.RequestMethod.POST) {
            // A null URL makes Post pick a random node whose Status is true, and it throws if none
            // is up. A given URL must be host:port without a scheme, because Post prepends
            // httpPrefix.
            req = specificUrl == null ? httpRequestManager.Post(params) : httpRequestManager.Post(params, specificUrl);
        } else {
            logger.error("Cannot support this request method type!");
            return;
        }
        logger.debug("[REQUEST] " + params);
        logger.debug("[REQUEST] CURL： curl -X POST --data '" + params + "'");

        Call call = httpRequestManager.httpClient.newCall(req);
        call.enqueue(callback);
    }
}
