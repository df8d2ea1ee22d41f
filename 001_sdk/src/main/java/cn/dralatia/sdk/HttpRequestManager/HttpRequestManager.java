/*
 * Keeps a list of JSON-RPC nodes and a shared OkHttp client, builds POST requests for them,
 * optionally signed through a TCertPool, and sends them synchronously or on a new thread. The
 * constructor turns parallel JSON arrays of hosts and ports into Node entries, sets timeouts and
 * TLS, and in non-CFCA signing mode fetches a TCert per node. A request goes to a 1-based node id,
 * an explicit host:port, or a random node whose Status is true. A failed synchronous send marks
 * its node down and starts a background loop that probes it until it answers, then marks it up.
 */
package cn.dralatia.sdk.HttpRequestManager;

import cn.dralatia.sdk.rpc.base.APIRequest;
import cn.dralatia.sdk.rpc.base.APIType;
import cn.dralatia.sdk.rpc.base.RPCVersion;
import cn.dralatia.sdk.rpc.cert.CertKeyPair;
import cn.dralatia.sdk.rpc.cert.TCertPool;
import cn.dralatia.sdk.rpc.utils.HttpsUtils;
import cn.dralatia.sdk.rpc.utils.Utils;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class HttpRequestManager {
    /**
     * SyncRequest and AsyncReq handle only POST; GET, PUT and DELETE are logged as unsupported.
     */
    public enum RequestMethod {
        POST,
        GET,
        PUT,
        DELETE
    }

    private static Logger logger = Logger.getLogger(HttpRequestManager.class);
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Pause between reconnect probes, passed directly to Thread.sleep, so it is in milliseconds.
     */
    private int reConnectTime;
    private String namespace;
    private boolean isHttps;
    private String httpPrefix;

    /**
     * Per-node TCert overrides keyed by the bare host:port Url; Post checks this map before the
     * pool, which is keyed by the prefixed URL.
     */
    private Map<String, String> selfTCert = new HashMap<>();

    private TCertPool tCertPool;
    /**
     * True only when a TCertPool was passed in; it switches on the tcert, signature and msg
     * headers in Post.
     */
    private boolean sigFlag = false;
    /**
     * Only takes effect together with a pool: requests are signed with the ECert key pair instead
     * of a per-node TCert, and no TCert is fetched at startup.
     */
    private boolean useCFCA = false;

    /**
     * One endpoint: Url is host:port with no scheme, Status tells whether it is treated as
     * reachable, and wsPort is stored but never read in this class.
     */
    public class Node {
        private String Url;
        /**
         * Written by request threads and by the reconnect task on a pool thread; volatile makes
         * each write visible to the other threads.
         */
        private volatile Boolean Status;
        private String wsPort;

        Node(String url, Boolean status, String wsPort) {
            this.Status = status;
            this.Url = url;
            this.wsPort = wsPort;
        }

        public String getUrl() {
            return Url;
        }

        public void setUrl(String url) {
            Url = url;
        }

        public Boolean getStatus() {
            return Status;
        }

        public void setStatus(Boolean status) {
            Status = status;
        }

        public String getWsPort() {
            return wsPort;
        }

        public void setWsPort(String wsPort) {
            this.wsPort = wsPort;
        }
    }

    private ArrayList<Node> nodes;
    /**
     * Zero-based index of the last node a synchronous POST was sent to, set only after that node
     * passed the status check.
     */
    private int nodeIndex = 0;

    /**
     * 1-based node id that the two-argument SyncRequest routes every call to; -1 means no pin and
     * 0 means a random node.
     */
    private int nodeNumSet = -1;

    public synchronized void setNodeNum(int nodeNumSet) {
        this.nodeNumSet = nodeNumSet;
    }

    /**
     * Shared by every send here and by AsyncReq through package access; the constructor sets its
     * timeouts and TLS.
     */
    OkHttpClient httpClient = new OkHttpClient();


    public TCertPool gettCertPool() {
        return tCertPool;
    }

    public String getNamespace() {
        return this.namespace;
    }


    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public boolean isHttps() {
        return isHttps;
    }

    public String getHttpPrefix() {
        return httpPrefix;
    }

    public ArrayList<Node> getNodes() {
        return nodes;
    }

    public int getNodeIndex() {
        return nodeIndex;
    }

    public Map<String, String> getSelfTCert() {
        return selfTCert;
    }

    /**
     * Ids are 1-based, so id 1 maps to nodes.get(0); id 0 or an id above the node count throws
     * IndexOutOfBoundsException from the list.
     */
    public void unSetSelfTcert(int id) {
        this.selfTCert.remove(nodes.get(id-1).Url);
    }


    /**
     * Same 1-based mapping; a second call for the same node replaces the earlier TCert.
     */
    public void setSelfTCert(int id,String tCert) {
        this.selfTCert.put(nodes.get(id-1).Url,tCert);
    }

    public boolean isUseCFCA() {
        return useCFCA;
    }

    /**
     * 构造函数，配置连接方法。
     *
     * @param sourceUrl      主机地址
     * @param jsonRpcPorts   json-rpc端口
     * @param webSocketPorts websocket端口
     * @param namespace      节点命名空间
     * @param reConnectTime  重连间隔
     * @param isHttps        是否连接https
     * @param tlsca          ca证书
     * @param tlspeerCert    userid.cert
     * @param tlspeerPriv    userid.priv
     * @param readTimeout    读取超时
     * @param writeTimeout   发送超时
     * @param connectTimeout 连接超时
     */
    public HttpRequestManager(String sourceUrl, String jsonRpcPorts, String webSocketPorts,
                              String namespace, int reConnectTime, boolean isHttps, String tlsca,
                              String tlspeerCert, String tlspeerPriv, int readTimeout, int writeTimeout,
                              int connectTimeout) {
        // Delegates with no TCertPool and CFCA off, so requests carry no signature headers.
        this(sourceUrl, jsonRpcPorts, webSocketPorts, namespace, null, reConnectTime, isHttps,
                tlsca, tlspeerCert, tlspeerPriv, false, readTimeout, writeTimeout, connectTimeout);
    }

    /**
     * HttpRequestManager构造函数
     *
     * @param sourceUrl      节点URL
     * @param jsonRpcPorts   jsonrpc端口
     * @param webSocketPorts websocket端口
     * @param namespace      命名空间
     * @param tCertPool      tcert实体
     * @param reConnectTime  重连间隔
     * @param isHttps        https 选项
     * @param tlsca          tlsca证书
     * @param tlspeerCert    用户证书
     * @param tlspeerPriv    用户私钥
     * @param useCFCA        useCFCA
     */
    public HttpRequestManager(String sourceUrl, String jsonRpcPorts, String webSocketPorts, String namespace,
                              TCertPool tCertPool, int reConnectTime, boolean isHttps, String tlsca,
                              String tlspeerCert, String tlspeerPriv, boolean useCFCA, int readTimeout,
                              int writeTimeout, int connectTimeout) {
        // Timeouts are taken in seconds; in this OkHttp client a value of 0 means no timeout for
        // that phase.
        httpClient.setReadTimeout(readTimeout, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(writeTimeout, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(connectTimeout, TimeUnit.SECONDS);

        // Without a pool the useCFCA argument is ignored and the flag stays false.
        if (tCertPool != null) {
            this.tCertPool = tCertPool;
            sigFlag = true;
            this.useCFCA = useCFCA;
        }
        this.reConnectTime = reConnectTime;
        this.namespace = namespace;
        this.nodes = new ArrayList<>();

        this.isHttps = isHttps;

        // jsonrpc的URL、端口字符串数组和webscoket的端口字符串数组转JSONArray
        JSONArray jsonArray = JSONArray.fromObject(sourceUrl);
        // The three arrays are read at the same index, so the port arrays need at least as many
        // entries as the hosts array; e.g. hosts ["a","b"] with ports ["8081","8082"] give Urls
        // "a:8081" and "b:8082".
        JSONArray rpcPortArray = JSONArray.fromObject(jsonRpcPorts);
        JSONArray webSocketArray = JSONArray.fromObject(webSocketPorts);


        if (isHttps) {
            this.httpPrefix = "https://";
            // Builds the TLS socket factory from the CA certificate and the peer certificate and
            // key, and replaces host name checking with HttpsUtils' own verifier.
            HttpsUtils.SSLParams sslSocketFactory = HttpsUtils.getSslSocketFactory(tlsca, tlspeerCert, tlspeerPriv, "");
            httpClient.setSslSocketFactory(sslSocketFactory.getsSLSocketFactory())
                    .setHostnameVerifier(HttpsUtils.dralatiaVerifier());
        } else {
            this.httpPrefix = "http://";
        }

        // 通过初始化Manager的Node数组，定义一条连接到指定Node的通道。
        for (int i = 0; i < jsonArray.size(); i++) {
            String url = jsonArray.get(i)+":"+rpcPortArray.get(i);
            // Every node starts with Status true, so it is eligible for requests until a failure
            // marks it down.
            Node node = new Node(url, true, webSocketArray.getString(i));
            nodes.add(i, node);
            // A failed fetch is logged and construction continues; if the connection itself
            // failed, requestTCert has already marked this node down, because the node was added
            // just above.
            if (this.tCertPool != null && !this.useCFCA)
                try {
                    requestTCert(url, namespace);
                } catch (Exception e) {
                    logger.error("can't connect to seed Node, may can't get TCert");
                }
        }
    }

    /**
     * 构建一个请求头，用于实体的请求发送方法的调用。
     *
     * @return 请求头
     */
    public Request.Builder getBuilderHead() {
        // Every request in this class starts from this builder, so all of them carry the same
        // fixed User-Agent header.
        return new Request.Builder()
                .header("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/536.11 (KHTML, like Gecko) Chrome/20.0.1132.11");
    }

    public void requestTCert(String sourceURL, String namespace) {
        /*
         * 发送cert交易请求获取证书，并存入tCertPool。
         *
         * sourceURL 交易请求的指定地址。
         */
        StringBuilder tCertRequest = new StringBuilder("[");
        // A one-element JSON-RPC batch that asks the node to issue a TCert for the pool's unique
        // public key.
        String TCertReqStr = "{\"jsonrpc\":\"2.0\", \"namespace\":\""
                + namespace + "\","
                + "\"method\": \"cert_getTCert\","
                + "\"params\":[{\"pubkey\":\""
                + tCertPool.getUniqueKeyPair().getPublicKeyString()
                + "\"}],\"id\":1}";
        tCertRequest.append(TCertReqStr).append("]");

        logger.debug("[REQUEST] " + tCertRequest);
        logger.debug("[REQUEST] CURL： curl -X POST --data '" + tCertRequest + "'");
        try {
            RequestBody body = RequestBody.create(JSON, tCertRequest.toString());
            // Authenticates with the ECert: tcert carries the encoded ECert, signature signs the
            // exact body text with the ECert key pair, and msg repeats the body in transport
            // encoding.
            Request req = getBuilderHead().url(httpPrefix + sourceURL)
                    .header("tcert", tCertPool.getECertTansEncoded())
                    .addHeader("signature", tCertPool.signData(tCertRequest.toString(), tCertPool.getEcertKeyPair()))
                    .addHeader("msg", Utils.transportEncode(tCertRequest.toString()))
                    .post(body).build();
            Response response = null;
            try {
                response = httpClient.newCall(req).execute();
            } catch (IOException e) {
                // A connection failure marks the matching node down; sourceURL is compared bare,
                // as the nodes store it. Unlike SyncRequest, no reconnect task is started here.
                for (Node node : nodes) {
                    if (node.Url.equals(sourceURL)) {
                        node.Status = false;
                        break;
                    }
                }
                logger.error(e);
                throw new RuntimeException(e);
            }
            String rep = response.body().string();
            JSONObject tcertObj = JSONObject.fromObject(rep);
            // 返回非0，出错。
            if (tcertObj.getInt("code") != 0) {
                logger.error("Get tCert error, the reason is: " + tcertObj.getString("message"));
                throw new RuntimeException("Get tCert error. message: " + tcertObj.getString("message"));
            }
            JSONObject tcertJson = tcertObj.getJSONObject("result");
            String tcertStr = tcertJson.getString("tcert");
            // Stored under the prefixed URL, the key that Post later looks up; the TCert is
            // decoded and re-encoded with Utils before it is stored.
            tCertPool.addTCert(httpPrefix + sourceURL, Utils.transportEncode(Utils.transportDecode(tcertStr)));
            logger.debug("tcert response:");
            logger.debug(tcertStr);
            logger.debug(Utils.transportDecode(tcertStr));
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * 通过发送cert交易，获取TCT证书。
     * 此方法通过输入的公私钥同步发送请求到指定节点，获取tcert。
     *
     * @param publicKeyPath publickey
     * @param privKeyPath   privkey
     * @param id            节点id
     * @throws Exception 发送失败或返回错误信息
     * @return TCert
     */
    public String getTCert(String publicKeyPath, String privKeyPath, int id) throws Exception {
        // Unlike requestTCert, the key pair is loaded from the given files, the body is a single
        // object rather than a batch, and the TCert is returned instead of stored.
        CertKeyPair keyPair = new CertKeyPair(privKeyPath, publicKeyPath);
        String tCertRequest = "{\"jsonrpc\":\"2.0\", \"namespace\":\""
                + namespace + "\","
                + "\"method\": \"cert_getTCert\","
                + "\"params\":[{\"pubkey\":\""
                + keyPair.getPublicKeyString()
                + "\"}],\"id\":1}";

        logger.debug("[REQUEST] " + tCertRequest);
        logger.debug("[REQUEST] CURL： curl -X POST --data '" + tCertRequest + "'");

        RequestBody body = RequestBody.create(JSON, tCertRequest);
        // id is 1-based; 0 or a value above the node count throws IndexOutOfBoundsException.
        String requestUrl = nodes.get(id - 1).Url;
        // Needs a TCertPool, since both the ECert header and its signing key come from it.
        Request req = getBuilderHead().url(httpPrefix + requestUrl)
                .header("tcert", tCertPool.getECertTansEncoded())
                .addHeader("signature", tCertPool.signData(tCertRequest, tCertPool.getEcertKeyPair()))
                .addHeader("msg", Utils.transportEncode(tCertRequest))
                .post(body).build();
        Response response = null;
        try {
            response = httpClient.newCall(req).execute();
        } catch (IOException e) {
            for (Node node : nodes) {
                if (node.Url.equals(requestUrl)) {
                    node.Status = false;
                    break;
                }
            }
            throw new RuntimeException("Get tCert error.");
        }
        // An HTTP error status closes the body and throws; a 2xx reply with a non-zero code logs
        // the node's message and throws.
        if (response.isSuccessful()) {
            String rep = response.body().string();
            JSONObject tcertObj = JSONObject.fromObject(rep);
            if (tcertObj.getInt("code") == 0) {
                JSONObject tcertJson = tcertObj.getJSONObject("result");
                String tcertStr = tcertJson.getString("tcert");
                logger.debug(Utils.transportDecode(tcertStr));
                return Utils.transportEncode(Utils.transportDecode(tcertStr));
            } else {
                logger.error("Get tCert error, the reason is: " + tcertObj.getString("message"));
                throw new RuntimeException("Get tCert error. message: " + tcertObj.getString("message"));
            }
        } else {
            response.body().close();
            throw new RuntimeException("Get tCert error.");
        }
    }



    /**
     * @param params 请求参数
     * @return new okhttp request
     */
    public Request Post(String params) {
      return Post(params, null);
    }

    /**
     * specificUrl is host:port without a scheme; null picks a random node whose Status is true.
     */
    public Request Post(String params, String specificUrl) {
        if (specificUrl == null) {
            specificUrl = getRandomNodeURL();
        }
        RequestBody body = RequestBody.create(JSON, params);
        logger.debug("Request URL is : " + specificUrl);
        Request request = null;
        // Three header modes: without a pool a plain POST; with CFCA the ECert and its key;
        // otherwise a per-node TCert, with the body signed by the pool's unique key pair.
        if (sigFlag) {
            if (useCFCA) {
                request = getBuilderHead().url(httpPrefix + specificUrl)
                        .header("tcert", tCertPool.getECertTansEncoded())
                        .addHeader("signature", tCertPool.signData(params, tCertPool.getEcertKeyPair()))
                        .addHeader("msg", Utils.transportEncode(params))
                        .post(body).build();
            } else {
                String tCert = null;
                // A TCert set through setSelfTCert takes precedence over the pool. The two lookups
                // use different keys, the bare Url here and the prefixed URL in the pool.
                if (selfTCert.get(specificUrl) != null) {
                    tCert = selfTCert.get(specificUrl);
                } else {
                    tCert = tCertPool.getTCert(httpPrefix + specificUrl);
                }
                request = getBuilderHead().url(httpPrefix + specificUrl)
                        .header("tcert", tCert)
                        .addHeader("signature", tCertPool.signData(params, tCertPool.getUniqueKeyPair()))
                        .addHeader("msg", Utils.transportEncode(params))
                        .post(body).build();
            }
        } else {
            request = getBuilderHead().url(httpPrefix + specificUrl)
                    .post(body).build();
        }

        return request;
    }

    public String SyncRequest(String params, RequestMethod requestMethod) {
        // A node pinned with setNodeNum takes precedence; the (String) cast selects the URL
        // overload, where null means a random node.
        if (nodeNumSet != -1) {
            return SyncRequest(params, requestMethod, nodeNumSet);
        } else {
            return SyncRequest(params, requestMethod, (String) null);
        }
    }


    public String SyncRequest(String params, RequestMethod requestMethod, int id) {
        String url = null;
        // Valid ids run from 0 to nodes.size(): 0 picks a random node and 1..n map to index id-1;
        // e.g. with 3 nodes, id 3 is nodes.get(2) and id 4 throws.
        if ((id >= 0) && (id <= nodes.size())) {
            if (id == 0) {
                url = getRandomNodeURL();
            } else {
                url = nodes.get(id - 1).Url;
            }
            return SyncRequest(params, requestMethod, url);
        } else {
            throw new IndexOutOfBoundsException("node id is out of nodes size");
        }
    }

    public String SyncRequest(String params, RequestMethod requestMethod, String specificUrl) {
        Request req = null;
        if (requestMethod == HttpRequestManager.RequestMethod.POST) {
            req = Post(params, specificUrl);
            // Maps the built URL back to a list index by comparing httpPrefix plus each Url; a
            // specificUrl that is not in the list yields -1, and nodes.get(-1) then throws.
            int nodeIndex = getNodeIndex(req.urlString());
            // A node already marked down is not contacted, even when its URL was given explicitly;
            // error JSON with code -9999 is returned instead.
            if (!nodes.get(nodeIndex).Status) {
                logger.error("the node " + nodeIndex + ", url " + req.urlString() + " is not normal, please check");
                return "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace
                        + "\",\"id\":\"-1\",\"code\":\"-9999\","
                        + "\"message\":\"node status problem, request failed, please try again.\"}";

            }
            // This assigns the field; the local of the same name declared above shadows it within
            // this method.
            this.nodeIndex = nodeIndex;
            logger.debug("[REQUEST] " + params);
            logger.debug("[REQUEST] CURL： curl -X POST --data '" + params + "'");
            logger.debug("[REQUEST] The NodeIndex Is : " + nodeIndex);
            Response response = null;
            try {
                try {
                    response = httpClient.newCall(req).execute();
                } catch (IOException e) {
                    // The node is marked down and a reconnect loop is started for it; this call is
                    // not retried on another node but returns a -9999 error body.
                    nodes.get(nodeIndex).Status = false;
                    runNodeReconnect(nodeIndex);
                    logger.info("Connect the node " + httpPrefix
                            + nodes.get(nodeIndex).Url + " failed. The reason is "
                            + e.getMessage() + ". Please check. Now try send other node...");
                    return "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace
                            + "\",\"id\":\"-1\",\"code\":\"-9999\","
                            + "\"message\":\"network problem, request failed, please try again.\"}";
                }
                if (!response.isSuccessful()) {
                    String errMsg = response.message();
                    logger.error("Request failed, the reason is : " + errMsg);
                    // HTTP failures are returned as error JSON rather than thrown: a status
                    // message starting with "Request Entity Too Large" gives code -9995, any other
                    // gives -9996, both as strings.
                    if (errMsg.matches("^(Request Entity Too Large).*")) {
                        return "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace
                                + "\",\"id\":\"-1\",\"code\":\"-9995\","
                                + "\"message\":\"Request failed! " + errMsg.trim() + "\"}";
                    } else {
                        return "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace
                                + "\",\"id\":\"-1\",\"code\":\"-9996\","
                                + "\"message\":\"Request failed! " + errMsg.trim() + "\"}";
                    }
                }
                // Returns the node's raw reply text; the finally block still closes the body
                // afterwards.
                return response.body().string();
            } catch (IOException e) {
                nodes.get(nodeIndex).Status = false;
                runNodeReconnect(nodeIndex);
                logger.info("Connect the node " + httpPrefix
                        + nodes.get(nodeIndex).Url + " failed. The reason is "
                        + e.getMessage() + ". Please check. Now try send other node...");
                return "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace
                        + "\",\"id\":\"-1\",\"code\":\"-9999\","
                        + "\"message\":\"Get response body failed!\"}";
            } finally {
                // Closing here releases the connection on every return path, including those that
                // return error JSON.
                if (response != null && response.body() != null) {
                    try {
                        response.body().close();
                    } catch (IOException e) {
                        logger.debug("close connection error");
                    }
                }
            }
        } else {
            logger.error("Cannot support this request method type!");
        }
        // Non-POST methods get an empty string rather than error JSON.
        return "";
    }

    /**
     * Each call starts a new, unpooled thread that only builds and enqueues the request; OkHttp
     * then invokes the callback on its own dispatcher threads.
     */
    public void AsyncRequest(String params, Callback callback, RequestMethod requestMethod, String specificUrl) {
        AsyncReq asyncReq = new AsyncReq(params, callback, requestMethod, this, specificUrl);
        new Thread(asyncReq).start();
    }

    /**
     * Expects the full prefixed URL; null, empty or unknown URLs give -1.
     */
    public int getNodeIndex(String url) {
        if (url != null && !url.equals("")) {

            for (int i = 0; i < nodes.size(); i++) {

                if (url.equals(httpPrefix + nodes.get(i).Url)) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Makes up to 2n draws of Utils.randInt(0, n-1) over n nodes and returns the first node whose
     * Status is true, then scans linearly from index 0. For example, with 3 nodes it tries 6
     * random indices before the scan. It throws when no node is up, which includes an empty list.
     */
    private String getRandomNodeURL() {
        // 从认为能够通信的节点中挑选一个
        int nodenum = nodes.size();
        for (int randomNum = nodenum * 2; randomNum > 0; randomNum--) {
            int nodeIndex = Utils.randInt(0, nodenum - 1);
            if (nodes.get(nodeIndex).Status) {
                return nodes.get(nodeIndex).Url;
            }
        }
        // 如果随机次数达到了也没能选到正常的节点，就从头开始找
        for (int i = 0; i < nodenum; i++) {
            if (nodes.get(i).Status) {
                return nodes.get(i).Url;
            }
        }
        logger.error("All nodes are bad, please check it or wait for reconnecting successfully!");
        throw new RuntimeException("No node to connect!");
    }

    /**
     * @param nodeIndex 进行重连的节点编号
     */
    public void runNodeReconnect(final int nodeIndex) {
        // The Url is captured once, so the loop keeps probing this address even if setUrl changes
        // the node later.
        final String nodeUrl = nodes.get(nodeIndex).Url;
        // The probe is a getNodes JSON-RPC call; any 2xx reply counts as success, whatever its
        // JSON content.
        final APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.NODE, "getNodes", "[]", 1);
        // The loop runs on ThreadPoolImpl rather than the calling thread, so SyncRequest can
        // return its error at once.
        ThreadPoolImpl.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        String params = apiRequest.serialize();
                        // Exits on success or when interrupted; until then it retries every
                        // reConnectTime ms.
                        while (true) {
                            // Passing nodeUrl explicitly skips the random choice, so the down node
                            // is contacted even though its Status is false, with the same headers
                            // as normal requests.
                            Request request = Post(params, nodeUrl);
                            Response response = null;
                            try {
                                response = httpClient.newCall(request).execute();
                            } catch (IOException e) {
                                logger.error("reconnect error");
                            }
                            try {
                                if (response != null && response.isSuccessful()) {
                                    try {
                                        // The body is read in full before the node is marked up; a
                                        // failed read falls through to the sleep and retry.
                                        response.body().string();
                                        nodes.get(nodeIndex).Status = true;
                                        logger.info("Node " + nodeUrl + " Reconnect Success!");
                                        break;
                                    } catch (IOException e) {
                                    }
                                }
                                logger.debug("Node " + nodeUrl + " Reconnect failed, will try again " + reConnectTime + "ms later.");
                                try {
                                    Thread.sleep(reConnectTime);
                                } catch (InterruptedException e) {
                                    logger.debug("System Error");
                                    // Restores the interrupt flag and stops probing, which leaves
                                    // the node marked down.
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                            } finally {
                                // Closes each attempt's body, whether the attempt succeeded, will
                                // be retried or was interrupted.
                                if (response != null && response.body() != null) {
                                    try {
                                        response.body().close();
                                    } catch (IOException e) {
                                        logger.error("close connection error");
                                    }
                                }
                            }
                        }
                    }
                });
    }
}
