/*
 * Runnable that builds a GET or POST okhttp Request from the stored parameter string through the
 * shared HttpRequestManager and hands it to that manager's client, so the reply reaches the
 * supplied Callback rather than the thread running this task.
 */
package cn.dralatia.sdk.HttpRequestManager;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;

import org.apache.log4j.Logger;

public class AysncReq implements Runnable {

    private String params;
    private Callback callback;
    private HttpRequestManager.RequestMethod requestMethod;
    private HttpRequestManager httpRequestManager;

    /**
     * 异步请求构造函数
     *
     * @param param         json格式的请求体
     * @param callback      okhttp中的Callback回调
     * @param requestMethod 请求方法：GET或者POST
     */
    public AysncReq(String param, Callback callback, HttpRequestManager.RequestMethod requestMethod, HttpRequestManager httpRequestManager) {
        this.params = param;
        this.callback = callback;
        this.requestMethod = requestMethod;
        this.httpRequestManager = httpRequestManager;
    }

    /**
     * The logger is named after HttpRequestManager, so these messages appear under the manager's
     * logger rather than this class.
     */
    private static Logger logger = Logger.getLogger(HttpRequestManager.class);

    @Override
    public void run() {
        Call call;
        Request req = null;
        // Only GET and POST are handled; any other value, including null, is logged and run
        // returns without sending anything.
        if (this.requestMethod == HttpRequestManager.RequestMethod.GET)
            req = this.httpRequestManager.Get(params);
        else if (this.requestMethod == HttpRequestManager.RequestMethod.POST)
            req = this.httpRequestManager.Post(this.params);
        else {
            logger.error("Cannot support this request method type!");
            return;
        }
        logger.debug("[REQUEST] " + this.params);
        logger.debug("[REQUEST] CURL： curl -X POST --data \'" + this.params + "\'");
        call = this.httpRequestManager.httpClient.newCall(req);
        // enqueue returns at once; okhttp runs the call on its own dispatcher threads and calls
        // onResponse or onFailure there.
        call.enqueue(this.callback);
    }
}
