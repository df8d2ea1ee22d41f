/*
 * Turns a node's JSON-RPC interface into Java calls: nearly every method builds an APIRequest from
 * RPC version 2.0, the current namespace, an API group, a method name and ParamsFactory
 * parameters, serializes it, posts it through the shared HttpRequestManager and wraps the reply in
 * a return type. init reads ApiProperities, checks the retry counters and builds that manager
 * either plainly or around a TCertPool. Send, deploy, invoke and maintain calls go through Resend,
 * which retries the post and then polls for a receipt in two timed rounds. Asynchronous forms run
 * the same path on a new thread or inside an OkHttp callback. Static helpers create and encrypt EC
 * and SM2 accounts, and websocket subscriptions share one WebsocketConnect.
 */
package cn.dralatia.sdk.rpc;

import cn.dralatia.sdk.Handler.AsyncHandler;
import cn.dralatia.sdk.HttpRequestManager.HttpRequestManager;
import cn.dralatia.sdk.crypto.Algo;
import cn.dralatia.sdk.crypto.ECKey;
import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.crypto.EncryptKey;
import cn.dralatia.sdk.crypto.EncryptoUtils;
import cn.dralatia.sdk.crypto.Version;
import cn.dralatia.sdk.exception.APIProException;
import cn.dralatia.sdk.exception.CertPathException;
import cn.dralatia.sdk.exception.CompileException;
import cn.dralatia.sdk.exception.ParamErrorException;
import cn.dralatia.sdk.exception.PwdException;
import cn.dralatia.sdk.rpc.Transaction.Transaction;
import cn.dralatia.sdk.rpc.account.Account;
import cn.dralatia.sdk.rpc.base.APIRequest;
import cn.dralatia.sdk.rpc.base.APIType;
import cn.dralatia.sdk.rpc.base.MethodType;
import cn.dralatia.sdk.rpc.base.RPCVersion;
import cn.dralatia.sdk.rpc.cert.TCertPool;
import cn.dralatia.sdk.rpc.function.FunctionDecode;
import cn.dralatia.sdk.rpc.params.ArrayParam;
import cn.dralatia.sdk.rpc.params.BooleanParam;
import cn.dralatia.sdk.rpc.params.IntParams;
import cn.dralatia.sdk.rpc.params.JsonParams;
import cn.dralatia.sdk.rpc.params.KeyIntegerParams;
import cn.dralatia.sdk.rpc.params.KeyValueParams;
import cn.dralatia.sdk.rpc.params.Params;
import cn.dralatia.sdk.rpc.params.ParamsFactory;
import cn.dralatia.sdk.rpc.params.QueryTxParams;
import cn.dralatia.sdk.rpc.params.StringParams;
import cn.dralatia.sdk.rpc.returns.BlockNumReturn;
import cn.dralatia.sdk.rpc.returns.BlockReturn;
import cn.dralatia.sdk.rpc.returns.CompileReturn;
import cn.dralatia.sdk.rpc.returns.NodeInfoReturn;
import cn.dralatia.sdk.rpc.returns.NodeStateReturn;
import cn.dralatia.sdk.rpc.returns.ReceiptReturn;
import cn.dralatia.sdk.rpc.returns.SingleValueReturn;
import cn.dralatia.sdk.rpc.returns.StatusReturn;
import cn.dralatia.sdk.rpc.returns.StdReturn;
import cn.dralatia.sdk.rpc.returns.TPSReturn;
import cn.dralatia.sdk.rpc.utils.ByteUtil;
import cn.dralatia.sdk.sm.sm2.SM2Facade;
import cn.dralatia.sdk.websocket.EventListener;
import cn.dralatia.sdk.websocket.WebSocketAsyncHandler;
import cn.dralatia.sdk.websocket.WebsocketConnect;
import cn.dralatia.sdk.websocket.returns.SubscriptionReturn;
import cn.dralatia.sdk.websocket.type.WebSocketEvent;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * Every request method reads the namespace field when it is called, so setNamespace redirects all
 * later calls. The object returned by getInstance is one shared instance, so its namespace, chosen
 * request node and archive node are shared by every caller that uses it.
 */
public class DralatiaAPI {

    private static Logger logger = Logger.getLogger(DralatiaAPI.class);

    /**
     * Filled lazily by getInstance from hpc.properties. The public constructors never touch it, so
     * an instance built directly is independent of the singleton.
     */
    private static DralatiaAPI singletonDralatiaAPI;

    /**
     * Built once at the end of init and never replaced. It carries every HTTP request, the node
     * list that turns ids into URLs, the request-node choice and TCert handling, so each request
     * method depends on init having succeeded.
     */
    private HttpRequestManager httpRM;

    private String namespace;

    /**
     * Created eagerly and shared by eventConnect, subscribeEvent, unSubscribeEvent and
     * closeWebSocket; those methods talk to this object and not to httpRM, except that
     * eventConnect passes httpRM in so the connection can be derived from its node list.
     */
    private WebsocketConnect websocketConnect = new WebsocketConnect();

    // first polling interval
    private int firstPollingInterval;
    // first polling times
    private int firstPollingTimes;
    // second polling interval
    private int secondPollingInterval;
    // second polling times
    private int secondPollingTimes;
    // resend times
    private int resendTimes;
    // reconnect times
    private int reConnectTime;
    // ip url
    private String nodeUrl;
    /**
     * Set only by setArchiveNode and read only by the deprecated snapshot and archive overloads
     * through getNodeID. It stays null until setArchiveNode runs, and getNodeID calls equals on
     * it, so those overloads need setArchiveNode first.
     */
    private String singleNodeUrl;

    /**
     * Both ports are handed to HttpRequestManager in init; nothing else in this class reads them
     * again.
     */
    private String jsonRpcPort;

    private String webSocketPort;

    /**
     * Chooses the TCert branch in init and is also passed to WebsocketConnect.getConnect, so
     * websocket connections follow the same certificate mode as HTTP requests.
     */
    private boolean sendTcert;

    /**
     * Passed to both HttpRequestManager constructors together with the TLS CA, peer certificate
     * and peer key paths read in init.
     */
    private boolean isHttps;

    /**
     * These three HTTP timeouts are used only as constructor arguments for HttpRequestManager;
     * changing them after init has no effect on requests.
     */
    private int readTimeoutInHttpRm;
    private int writeTimeoutInHttpRm;
    private int connectTimeoutInHttpRm;

    /**
     * Unlike the HTTP timeouts, these are read on every eventConnect call, which passes them to
     * WebsocketConnect.getConnect for each new connection.
     */
    private int readTimeoutInWebsocket;
    private int writeTimeoutInWebsocket;
    private int connectTimeoutInWebsocket;

    /**
     * Passed to websocketConnect.connect on each eventConnect call, together with the handler.
     */
    private int heartbeatInterval;

    /**
     * 构造方法
     * @param apiProperities 配置类
     * @throws Exception 初始化异常
     */
    public DralatiaAPI(ApiProperities apiProperities) throws Exception {
        init(apiProperities);
    }

    /**
     * 默认根据hpc.properties创建
     * @throws Exception 初始化异常
     */
    public DralatiaAPI() throws Exception {
        final ApiProperities apiProperities = new ApiProperities("hpc.properties");
        init(apiProperities);
    }

    /**
     * 获取单例
     * @return 单例
     * @throws Exception 初始化异常
     */
    public synchronized static DralatiaAPI getInstance() throws Exception {
        // The method is synchronized on the class, so two first callers cannot both build an
        // instance. If the constructor throws, the field stays null and the next call tries again
        // from hpc.properties.
        if (singletonDralatiaAPI == null) {
            singletonDralatiaAPI = new DralatiaAPI();
        }
        return singletonDralatiaAPI;
    }

    /**
     * 传递的是tcert的情况下，需要传入生成的公私钥路径
     * @param ecertPath cert路径
     * @param ecertPriPath cert私钥路径
     * @param uniquePrivPath unique的私钥路径
     * @param uniquePubPath unique的公钥路径
     * @throws Exception 初始化异常
     */
    public DralatiaAPI(String ecertPath, String ecertPriPath, String uniquePrivPath, String uniquePubPath) throws Exception{
        // Starts from hpc.properties and overrides only the four key paths. init reads these paths
        // only in the branch where the file turns sendTcert on; otherwise they are ignored.
        final ApiProperities apiProperities = new ApiProperities("hpc.properties");
        apiProperities.setEcertPath(ecertPath);
        apiProperities.setEcertPriPath(ecertPriPath);
        apiProperities.setUniquePrivPath(uniquePrivPath);
        apiProperities.setUniquePubPath(uniquePubPath);
        init(apiProperities);
    }

    /**
     * 根据填写的hpc.properties配置文件位置创建，无需替换hpc.properties文件
     * @param path 配置路径
     * @throws Exception 初始化异常
     */
    public DralatiaAPI(String path) throws Exception {
        final ApiProperities apiProperities = new ApiProperities(path);
        init(apiProperities);
    }

    /**
     * 初始化配置
     * @param apiProperities 配置类
     * @throws Exception 创建异常
     */
    private void init(ApiProperities apiProperities) throws Exception {
        // A null configuration is rejected before any field is set. Every constructor routes
        // through here, so this is the single place where the object gets its state.
        if(apiProperities == null)
            throw new APIProException(1, null);
        try {
            // Values are copied into fields before they are checked. A rejected value still leaves
            // the fields partly set, but the exception escapes the constructor, so no half-built
            // object is returned.
            sendTcert = apiProperities.getSendTcert();
            firstPollingInterval = apiProperities.getFirstPollingInterval();
            firstPollingTimes = apiProperities.getFirstPollingTimes();
            secondPollingInterval = apiProperities.getSecondPollingInterval();
            secondPollingTimes = apiProperities.getSecondPollingTimes();
            resendTimes = apiProperities.getResendTimes();
            reConnectTime = apiProperities.getReConnectTime();
            namespace = apiProperities.getNamespace();

            isHttps = apiProperities.isHttps();

            // Only these five counters are checked, and zero passes. A zero resendTimes makes
            // Resend and sendBatchTx send nothing and return null. A zero firstPollingTimes or
            // secondPollingTimes skips that polling round. reConnectTime and the timeouts are
            // passed on unchecked.
            if(firstPollingInterval < 0) {
                throw new ParamErrorException(1,"Param firstPollingInterval must greater than or equal to 0！",null);
            }
            if(firstPollingTimes < 0){
                throw new ParamErrorException(1,"Param firstPollingTimes must greater than or equal to 0！",null);
            }
            if(secondPollingInterval < 0){
                throw new ParamErrorException(1,"Param secondPollingInterval must greater than or equal to 0！", null);
            }
            if(secondPollingTimes < 0){
                throw new ParamErrorException(1,"Param secondPollingTimes must greater than or equal to 0！",null);
            }
            if(resendTimes < 0){
                throw new ParamErrorException(1,"Param resendTimes must greater than or equal to 0！",null);
            }

            // A missing or empty namespace becomes "global". setNamespace later applies no such
            // default, so a null passed there reaches every request as is.
            if(namespace==null||namespace.equals("")){
                namespace="global";
            }

            jsonRpcPort = apiProperities.getJsonRpcPort();
            webSocketPort = apiProperities.getWebSocketPort();
            // The node setting is parsed as a JSON object. Only its "nodes" member is read, as a
            // string, and HttpRequestManager receives that string unparsed. A setting that is not
            // JSON, or that lacks "nodes", fails here and is logged and rethrown by the catch
            // below.
            String node = apiProperities.getNode();
            JSONObject nodes = JSONObject.fromObject(node);
            nodeUrl = nodes.getString("nodes");
            String tlsca = apiProperities.getTlsca();
            String tlspeerCert = apiProperities.getTlspeerCert();
            String tlspeerPriv = apiProperities.getTlspeerPriv();

            readTimeoutInHttpRm = apiProperities.getReadTimeoutInHttpRm();
            writeTimeoutInHttpRm = apiProperities.getWriteTimeoutInHttpRm();
            connectTimeoutInHttpRm = apiProperities.getConnectTimeoutInHttpRm();

            readTimeoutInWebsocket = apiProperities.getReadTimeoutInWebsocket();
            writeTimeoutInWebsocket = apiProperities.getWriteTimeoutInWebsocket();
            connectTimeoutInWebsocket = apiProperities.getConnectTimeoutInWebsocket();
            heartbeatInterval = apiProperities.getHeartbeatInterval();
            //配置TCert 与 CFCA ECert两种模式。
            if(!sendTcert){
                // Plain mode needs no certificate paths; the manager gets only the URLs, ports,
                // namespace, reconnect count, TLS files and HTTP timeouts.
                httpRM = new HttpRequestManager(nodeUrl,jsonRpcPort, webSocketPort, namespace, reConnectTime, isHttps, tlsca, tlspeerCert, tlspeerPriv, readTimeoutInHttpRm, writeTimeoutInHttpRm, connectTimeoutInHttpRm);
            }else{
                // TCert mode checks the four paths in a fixed order and throws CertPathException
                // for the first one that is null or empty, so a configuration missing several
                // paths reports only the earliest in that order.
                boolean useCFCA = apiProperities.useCFCA();
                String ecertPath = apiProperities.getEcertPath();
                String ecertPriPath = apiProperities.getEcertPriPath();
                String uniquePrivPath = apiProperities.getUniquePrivPath();
                String uniquePubPath = apiProperities.getUniquePubPath();
                if(ecertPath == null || ecertPath.equals("")) {
                    throw new CertPathException(1,"Ecert Path is null,please check ecertpath!", null);
                }else if(ecertPriPath == null || ecertPriPath.equals("")) {
                    throw new CertPathException(1,"Ecert PrivateKey Path is null,please check ecert private Key!", null);
                }else if(uniquePrivPath == null || uniquePrivPath.equals("")) {
                    throw new CertPathException(1,"Unique privateKey path is null,please check unique private Key!", null);
                }else if(uniquePubPath == null || uniquePubPath.equals("")) {
                    throw new CertPathException(1,"Unique publicKey path is null,please check unique public Key!", null);
                }
                // The pool is built from the ECert, its private key and the unique key pair, and
                // is handed to the manager together with useCFCA. Any failure to load those files
                // surfaces from this constructor through the catch below.
                TCertPool tcertPool = new TCertPool(ecertPath, ecertPriPath, uniquePrivPath, uniquePubPath);
                httpRM = new HttpRequestManager(nodeUrl,jsonRpcPort, webSocketPort, namespace, tcertPool, reConnectTime, isHttps, tlsca, tlspeerCert, tlspeerPriv, useCFCA, readTimeoutInHttpRm, writeTimeoutInHttpRm, connectTimeoutInHttpRm);
            }

        } catch (Exception e) {
            // Every exception from init is logged and rethrown unchanged, including the
            // ParamErrorException and CertPathException thrown above, so callers see the original
            // type.
            logger.error("init DralatiaAPI error ",e);
            throw e;
        }
    }

    /**
     * 修改命名空间
     * @param namespace 命名空间
     */
    public void setNamespace(String namespace){
        // Both copies must change together: the field is what every APIRequest here embeds, and
        // httpRM keeps its own copy for the requests it builds itself.
        this.namespace=namespace;
        httpRM.setNamespace(namespace);
    }

    /**
     * 获取一定范围内的区块交易
     * @param start 开始交易index
     * @param end 结束交易index
     * @return getTransactions返回值
     */
    public SingleValueReturn getTx(String start, String end){
        // start and end travel as one QueryTxParams value; getBlocks(String, String) sends the
        // same parameter type for a block range.
        QueryTxParams queryTxParams = new QueryTxParams(start, end);

        // Single requests here always carry request id 1; only sendBatch numbers its requests, so
        // reply ids are meaningful only for batches.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getTransactions", ParamsFactory.getParams(queryTxParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * Sends an empty parameter list from ParamsFactory.getParams() instead of the literal "[]"
     * used by getTxCount and others.
     */
    public SingleValueReturn getDiscardTx() {
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getDiscardTransactions", ParamsFactory.getParams(), 1);

        return new SingleValueReturn(
            httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 根据hash 获取交易
     * @param txHash 交易hash
     * @return getTransactionByHash返回值
     */
    public SingleValueReturn getTxByHash(String txHash){
        // Delegates with id 0 and public-transaction mode; HttpRequestManager decides what id 0
        // selects.
        return getTxByHash(txHash, 0, false);
    }

    /**
     * 根据hash 获取交易
     * @param txHash 交易hash
     * @param id 节点id
     * @param isPrivateTx 是否是隐私交易
     * @return getTransactionByHash返回值
     */
    public SingleValueReturn getTxByHash(String txHash, int id, boolean isPrivateTx) {
        StringParams stringParams = new StringParams(txHash);
        // The same string parameter goes to one of two RPC methods, so a private transaction hash
        // must be queried with isPrivateTx set to true.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                isPrivateTx?"getPrivateTransactionByHash":"getTransactionByHash", ParamsFactory.getParams(stringParams), 1);

        // This is the overload of SyncRequest that takes an int node id instead of a URL.
        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, id));
    }

    /**
     * 批量获取交易
     * @param txHashList 交易hash列表
     * @return getBatchTransactions返回值
     */
    public SingleValueReturn getBatchTxByHash(ArrayList<String> txHashList){
        // The list is wrapped under the key "hashes" in a single JSON object, the same shape used
        // by getBatchTxReceipt and getBatchBlkByHash.
        ArrayParam<String> arrayParam = new ArrayParam<>(txHashList);
        JsonParams jsonParams = new JsonParams("hashes", arrayParam);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getBatchTransactions", ParamsFactory.getParams(jsonParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 获取一段时间内的交易数量
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return getTransactionsCountByTime返回值
     */
    public SingleValueReturn getTxsCountByTime(BigInteger startTime, BigInteger endTime){
        // startTime and endTime become two keys of one parameter object. getTxByTime,
        // getDiscardTxByTime and queryTPS build the same object.
        KeyIntegerParams kvParams = new KeyIntegerParams("startTime", startTime);
        kvParams.addKeyValue("endTime", endTime);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getTransactionsCountByTime", ParamsFactory.getParams(kvParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 根据区块hash和交易在区块中的index获取交易
     * @param blkHash 所在区块hash
     * @param index 交易index
     * @return getTransactionByBlockHashAndIndex返回值
     */
    public SingleValueReturn getTxByBlkHashAndIdx(String blkHash, int index) {
        StringParams stringParams1 = new StringParams(blkHash);
        // The index is sent as a string parameter, just like the block hash, and is not checked
        // for range here.
        StringParams stringParams2 = new StringParams(String.valueOf(index));

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getTransactionByBlockHashAndIndex", ParamsFactory.getParams(stringParams1, stringParams2), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 根据区块序列号和交易在区块中的index获取交易
     * @param blkNumber 所在区块序列号
     * @param index 交易index
     * @return getTransactionByBlockNumberAndIndex返回值
     */
    public SingleValueReturn getTxByBlkNumAndIdx(int blkNumber, int index) {
        // Converts the number to its decimal string and reuses the string overload, which sends it
        // as the first positional parameter.
        return getTxByBlkNumAndIdx(String.valueOf(blkNumber), index);
    }


    /**
     * 根据区块序列号和交易在区块中的index的字符串获取交易
     * @param blkNumber 所在区块序列号
     * @param index 交易index
     * @return getTransactionByBlockNumberAndIndex返回值
     */
    public SingleValueReturn getTxByBlkNumAndIdx(String blkNumber, int index) {
        StringParams stringParams1 = new StringParams(blkNumber);
        StringParams stringParams2 = new StringParams(String.valueOf(index));

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getTransactionByBlockNumberAndIndex", ParamsFactory.getParams(stringParams1, stringParams2), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 发送交易
     * @param transaction 签名后交易
     * @return 发送交易返回值
     */
    public ReceiptReturn sendTx(Transaction transaction) throws InterruptedException{
        // A null URL leaves node selection to HttpRequestManager.
        return sendTx(transaction, null);
    }

    /**
     * 发送交易
     * @param transaction 签名后交易
     * @param specificUrl 制定节点的ip
     * @return 发送交易返回值
     */
    @Deprecated
    public ReceiptReturn sendTx(Transaction transaction, String specificUrl) throws InterruptedException {
        // The signed transaction picks the RPC method through isPrivateTx, so a private and a
        // public transaction with the same content go to different endpoints.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                transaction.isPrivateTx() ? "sendPrivateTransaction" : "sendTransaction", ParamsFactory.getParams(transaction), 1);
        logger.debug("[send_signedTransaction] 签名后交易： " + apiRequest.serialize());
        // A simulated transaction is sent once through SyncRequest and its reply becomes the
        // receipt directly; it is never retried or polled, because no receipt would be committed
        // for it.
        if(transaction.isSimulate()) {
            return new ReceiptReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, specificUrl));
        }
        // Resend returns null when all retries end without a receipt, and this method then builds
        // a failure receipt whose message names the send case.
        final ReceiptReturn receiptReturn = Resend(apiRequest, specificUrl, transaction.isPrivateTx());
        if (receiptReturn != null) {
            return receiptReturn;
        }
        return new ReceiptReturn(
            "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace
                + "\",\"id\":\"-1\",\"code\":\"-9998\",\"message\":\"cannot get transication, request failed\"}");
    }

    /**
     * 发送交易
     * @param transaction 签名后交易
     * @param id 制定id的ip
     * @return 发送交易返回值
     */
    public ReceiptReturn sendTx(Transaction transaction, int id) throws InterruptedException{
        // The id is 1-based: id 1 selects the first entry of httpRM.getNodes(). Unlike
        // setRequestNode, no range check is made first.
        return sendTx(transaction, httpRM.getNodes().get(id - 1).getUrl());
    }

    public ArrayList<ReceiptReturn> sendBatch(ArrayList<Transaction> transactions, ArrayList<MethodType> methodTypes)
        throws InterruptedException, ParamErrorException {
        // With no URL, node selection is left to HttpRequestManager, and all entries are treated
        // as public transactions.
        return sendBatch(transactions, methodTypes, null, false);
    }

    public ArrayList<ReceiptReturn> sendBatch(ArrayList<Transaction> transactions, ArrayList<MethodType> methodTypes, int id, boolean isPrivateTx)
        throws InterruptedException, ParamErrorException{
        // isPrivateTx applies to the whole batch: sendBatchTx uses it for every receipt it polls,
        // while each entry's RPC method still comes from its MethodType.
        return sendBatch(transactions, methodTypes, httpRM.getNodes().get(id - 1).getUrl(), isPrivateTx);
    }

    /**
     * 批量发送交易
     * @param transactions 交易队列
     * @param methodTypes 交易类型
     * @param specificUrl 指定节点ip
     * @return 批量交易的结果
     */
    @Deprecated
    public ArrayList<ReceiptReturn> sendBatch(ArrayList<Transaction> transactions, ArrayList<MethodType> methodTypes, String specificUrl, boolean isPrivateTx)
        throws InterruptedException, ParamErrorException {
        // indexId both selects the MethodType and, after the pre-increment, becomes the request
        // id, so the i-th transaction uses methodTypes.get(i) and id i + 1; for three transactions
        // the ids are 1, 2 and 3.
        int indexId = 0;
        // Each transaction needs exactly one MethodType; a size mismatch throws before anything is
        // serialized or sent.
        if (transactions.size() != methodTypes.size()) {
        	throw new ParamErrorException(0,"Array size does not match !", null);
        }
        // The requests are joined by hand into a JSON array: each serialized request is followed
        // by a comma.
        StringBuilder resultRequest = new StringBuilder("[");
        boolean[] txSimulate = new boolean[transactions.size()];
        for (int i = 0; i < transactions.size(); i++) {
            APIRequest apiRequest =
                new APIRequest(RPCVersion.V2_0, namespace,
                					methodTypes.get(indexId).getMethodType(), methodTypes.get(indexId).getTypeString(),
                					ParamsFactory.getParams(transactions.get(i)), ++indexId);

            resultRequest.append(apiRequest.serialize());
            resultRequest.append(",");
            // Simulation flags are stored by position so sendBatchTx can return those entries
            // without polling for a receipt; the order must match the order of requests in the
            // array.
            txSimulate[i] = transactions.get(i).isSimulate();
        }
        // The last character is always the comma after the last request, and overwriting it with
        // ']' closes the array.
        resultRequest.setCharAt(resultRequest.length() - 1, ']');
        logger.debug("[send_signedTransactions] 签名后交易： " + resultRequest.toString());
        // 批量发送，失败时重发
        ReceiptReturn[] receiptReturn = sendBatchTx(resultRequest.toString(), transactions.size(), txSimulate, specificUrl, isPrivateTx);
        // A non-null array has one slot per transaction, in request order; slots whose reply was
        // neither success nor a retry code stay null.
        if (receiptReturn != null) {
            return new ArrayList<>(Arrays.asList(receiptReturn));
        }
        // When sendBatchTx gives up it returns null, and every transaction then receives a
        // placeholder failure receipt whose id is its 1-based position.
        receiptReturn = new ReceiptReturn[transactions.size()];
        for (int i = 0; i < transactions.size(); i++) {
            receiptReturn[i] =
                new ReceiptReturn(
                    "{\"jsonrpc\":\"2.0\",\"id\":\"" + (i + 1) + "\",\"code\":-9998,"
                        + "\"message\":\"FAILURE\",\"result\":\"\"}");
        }
        return new ArrayList<>(Arrays.asList(receiptReturn));
    }

    /**
     * 异步方式发送交易
     * @param transaction 交易
     * @param specificUrl 目标ip
     * @return 线程
     */
    public FutureTask sendAsyncTx(final Transaction transaction, final String specificUrl) {
        // The callable calls the synchronous sendTx, so the task's result includes the full Resend
        // and polling cycle, and any exception reaches the caller through FutureTask.get as an
        // ExecutionException.
        Callable<StdReturn> callable = new Callable<StdReturn>() {
            @Override
            public StdReturn call() throws Exception {
                return sendTx(transaction, specificUrl);
            }
        };
        FutureTask<StdReturn> futureTask = new FutureTask<StdReturn>(callable);
        // Each call starts a new unpooled thread, which stays busy through all retries and polling
        // sleeps.
        new Thread(futureTask).start();
        return futureTask;
    }

    /**
     * 异步方式发送交易
     * @param transaction 交易
     * @return 线程
     */
    @Deprecated
    public FutureTask sendAysncTx(final Transaction transaction) {
        // Identical to sendAsyncTx(Transaction); the cast to String chooses the URL overload,
        // since null would otherwise also match AsyncHandler.
        return sendAsyncTx(transaction, (String) null);
    }

    /**
     * 异步方式发送交易
     * @param transaction 交易
     * @return 线程
     */
    public FutureTask sendAsyncTx(final Transaction transaction) {
        return sendAsyncTx(transaction, (String) null);
    }

    /**
     * 异步方式发送交易
     * @param transaction 交易
     * @param id 执行id
     * @return 线程
     */
    public FutureTask sendAsyncTx(Transaction transaction, int id) {
        // The id is 1-based and is turned into a URL before the thread starts, so a bad id throws
        // in the caller's thread rather than inside the task.
        return sendAsyncTx(transaction, httpRM.getNodes().get(id - 1).getUrl());
    }

    /**
     * 回调方式发送交易
     * @param transaction 交易
     * @param callBack 回调函数
     * @param specificUrl 制定ip发送
     */
    @Deprecated
    public void sendAsyncTx(Transaction transaction, AsyncHandler callBack, String specificUrl) {
        // The request is built in the caller's thread and posted asynchronously; asyncHandle then
        // decides between a direct reply, polling, or an error receipt. Unlike sendTx, no resend
        // is tried.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                transaction.isPrivateTx() ? "sendPrivateTransaction" : "sendTransaction", ParamsFactory.getParams(transaction), 1);
        logger.debug("[send_signedTransaction] 签名后交易： " + apiRequest.serialize());
        asyncHandle(apiRequest, transaction, callBack, specificUrl);
    }


    /**
     * 回调方式发送交易
     * @param transaction 交易
     * @param callBack 回调函数
     */
    @Deprecated
    public void sendAysncTx(Transaction transaction, AsyncHandler callBack) {
        sendAsyncTx(transaction, callBack, null);
    }

    /**
     * 回调方式发送交易
     * @param transaction 交易
     * @param callBack 回调函数
     */
    public void sendAsyncTx(Transaction transaction, AsyncHandler callBack) {
        sendAsyncTx(transaction, callBack, null);
    }

    /**
     * 回调方式发送交易
     * @param transaction 交易
     * @param callBack 回调函数
     * @param id 制定节点id发送
     */
    public void sendAsyncTx(Transaction transaction, AsyncHandler callBack, int id) {
        // The id is 1-based, as in the other id overloads that go through getNodes().get(id - 1).
        sendAsyncTx(transaction, callBack, httpRM.getNodes().get(id - 1).getUrl());
    }


    /**
     * 根据起始区块，获取平均生成时间
     * @param from 开始区块
     * @param to 终止区块
     * @return getTxAvgTimeByBlockNumber平均区块生成时间
     */
    public SingleValueReturn getTxAvgTimeByBlkNum(int from, int to) {
        // The block numbers go out as decimal strings; the string overload sends them under the
        // keys "from" and "to".
        return getTxAvgTimeByBlkNum(String.valueOf(from), String.valueOf(to));
    }

    /**
     * 根据起始区块，获取平均生成时间
     * @param from 开始区块
     * @param to 终止区块
     * @return getTxAvgTimeByBlockNumber平均区块生成时间
     */
    public SingleValueReturn getTxAvgTimeByBlkNum(String from, String to) {
        // Unlike getTx, the range goes as a key-value object, not as a QueryTxParams.
        KeyValueParams kvParams = new KeyValueParams("from", from);
        kvParams.addKeyValue("to", to);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getTxAvgTimeByBlockNumber", ParamsFactory.getParams(kvParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 根据交易hash获取交易的回执
     * @param TxHash 交易hash
     * @return 交易回执
     */
    @Deprecated
    public ReceiptReturn getTransactionReceipt(String TxHash, String specificUrl) {
        // Forwards to the three-argument overload in public-transaction mode.
        return getTransactionReceipt(TxHash, specificUrl, false);
    }

    /**
     * 根据交易hash获取交易的回执
     * @param TxHash 交易hash
     * @return 交易回执
     */
    public ReceiptReturn getTransactionReceipt(String TxHash) {
        return getTransactionReceipt(TxHash, null, false);
    }

    public ReceiptReturn getTransactionReceipt(String txHash, int id) {
        // This overload and the next one index getNodes() with id directly, without the minus one
        // the send and deploy overloads use, so id 0 here selects the first node.
        return getTransactionReceipt(txHash, httpRM.getNodes().get(id).getUrl(), false);
    }

    public ReceiptReturn getTransactionReceipt(String txHash, int id, boolean isPrivateTx) {
        return getTransactionReceipt(txHash, httpRM.getNodes().get(id).getUrl(), isPrivateTx);
    }

    /**
     * Always a single request: no retries and no polling. polling calls this method repeatedly and
     * reads the raw code of what it returns.
     */
    @Deprecated
    public ReceiptReturn getTransactionReceipt(String txHash, String specificUrl, boolean isPrivateTx) {
        StringParams stringParams = new StringParams(txHash);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
            isPrivateTx ? "getPrivateTransactionReceipt" : "getTransactionReceipt", ParamsFactory.getParams(stringParams), 1);

        return new ReceiptReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, specificUrl));
    }

    /**
     * 批量交易回执查询，接口 getBatchReceipt
     * @param txHashList 交易hash列表
     * @return 交易回执
     */
    public ArrayList<ReceiptReturn> getBatchTxReceipt(ArrayList<String> txHashList){
        // The reply is split into one ReceiptReturn per entry by ReceiptReturn.getReceipts.
        ArrayParam<String> param = new ArrayParam<>(txHashList);
        JsonParams jsonParams = new JsonParams("hashes", param);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getBatchReceipt", ParamsFactory.getParams(jsonParams), 1);

        return ReceiptReturn.getReceipts(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 获取block hash中的交易总数
     * @param blkHash 目标区块hash
     * @return getBlockTransactionCountByHash返回值
     */
    public SingleValueReturn getBlkTxCountByHash(String blkHash){
        StringParams stringParams = new StringParams(blkHash);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getBlockTransactionCountByHash", ParamsFactory.getParams(stringParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 获取block序列号中的交易总数
     * @param blkNum 区块序列号
     * @return getBlockTransactionCountByNumber返回值
     */
    public SingleValueReturn getBlkTxCountByNum(String blkNum){
        StringParams stringParams = new StringParams(blkNum);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getBlockTransactionCountByNumber", ParamsFactory.getParams(stringParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 签名hash预处理
     * @param transaction 交易
     * @return 签名hash
     */
    public SingleValueReturn getSignHash(Transaction transaction) {
        // The transaction goes as the only parameter, the same way sendTx sends it, but the reply
        // is returned as a plain SingleValueReturn rather than a receipt.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getSignHash", ParamsFactory.getParams(transaction), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 获取区块链当前交易总数
     * @return 交易总数
     */
    public SingleValueReturn getTxCount() {
        // Sends the literal "[]" as the parameter list instead of going through ParamsFactory.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getTransactionsCount", "[]", 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * txExtra is sent as a Boolean under its own key, together with the block range and contract
     * address.
     */
    public SingleValueReturn getTxCountByContractAddr(String from, String to, String contractAddress, Boolean txExtra) {
        KeyValueParams keyValueParams = new KeyValueParams("from", from);
        keyValueParams.addKeyValue("to", to);
        keyValueParams.addKeyValue("address", contractAddress);
        keyValueParams.addKeyValue("txExtra", txExtra);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getTransactionsCountByContractAddr", ParamsFactory.getParams(keyValueParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * Same shape as getTxCountByContractAddr, but the last key is methodID instead of txExtra.
     */
    public SingleValueReturn getTxCountByMethodID(String from, String to, String contractAddress, String methodID) {
        KeyValueParams keyValueParams = new KeyValueParams("from", from);
        keyValueParams.addKeyValue("to", to);
        keyValueParams.addKeyValue("address", contractAddress);
        keyValueParams.addKeyValue("methodID", methodID);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getTransactionsCountByMethodID",
                ParamsFactory.getParams(keyValueParams), 1);

        return new SingleValueReturn(
                httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    public SingleValueReturn getTxByTime(BigInteger startTime, BigInteger endTime) {
        KeyIntegerParams kvParams = new KeyIntegerParams("startTime", startTime);
        kvParams.addKeyValue("endTime", endTime);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getTransactionsByTime", ParamsFactory.getParams(kvParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    public SingleValueReturn getDiscardTxByTime(BigInteger startTime, BigInteger endTime) {
        KeyIntegerParams kvParams = new KeyIntegerParams("startTime", startTime);
        kvParams.addKeyValue("endTime", endTime);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getDiscardTransactionsByTime", ParamsFactory.getParams(kvParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * All eight arguments go as keys of one object; getPrevPageTxs sends exactly the same keys to
     * the matching backward method.
     */
    public SingleValueReturn getNextPageTxs(String blkNum, int txIndex, String minBlkNum, String maxBlkNum, int separated, int pageSize, boolean containCurrent, String address) {
        KeyValueParams kvParams = new KeyValueParams("blkNumber", blkNum);
        kvParams.addKeyValue("txIndex", txIndex);
        kvParams.addKeyValue("minBlkNumber", minBlkNum);
        kvParams.addKeyValue("maxBlkNumber", maxBlkNum);
        kvParams.addKeyValue("separated", separated);
        kvParams.addKeyValue("pageSize", pageSize);
        kvParams.addKeyValue("containCurrent", containCurrent);
        kvParams.addKeyValue("address", address);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
            "getNextPageTransactions", ParamsFactory.getParams(kvParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    public SingleValueReturn getPrevPageTxs(String blkNum, int txIndex, String minBlkNum, String maxBlkNum, int separated, int pageSize, boolean containCurrent, String address) {
        KeyValueParams kvParams = new KeyValueParams("blkNumber", blkNum);
        kvParams.addKeyValue("txIndex", txIndex);
        kvParams.addKeyValue("minBlkNumber", minBlkNum);
        kvParams.addKeyValue("maxBlkNumber", maxBlkNum);
        kvParams.addKeyValue("separated", separated);
        kvParams.addKeyValue("pageSize", pageSize);
        kvParams.addKeyValue("containCurrent", containCurrent);
        kvParams.addKeyValue("address", address);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.TRANSACTION,
                "getPrevPageTransactions", ParamsFactory.getParams(kvParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 合约编译
     * @param sourceCode 合约源码
     * @return 编译结果
     */
    public CompileReturn compileContract(String sourceCode) {
        // Compilation happens on the node: the source text is sent as one string parameter and the
        // reply is parsed by CompileReturn.
        StringParams strParams = new StringParams(sourceCode);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.CONTRACT,
                "compileContract", ParamsFactory.getParams(strParams), 1);

        return new CompileReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * Compiles local Java contract sources with the JDK compiler and does not contact any node.
     * Each of the three paths must be non-empty, and sourceDir must be an existing, non-empty
     * directory.
     */
    public static String compileContractJava(String sdkPath, String sourceDir, String destDir) throws ParamErrorException, CompileException {
        if (sdkPath == null || sdkPath.equals(""))
            throw new ParamErrorException(0,"sdKPath is should not be null", null);
        if (sourceDir == null || sourceDir.equals(""))
            throw new ParamErrorException(0, "sourceDir is should not be null", null);
        if (destDir == null || destDir.equals(""))
            throw new ParamErrorException(0, "destDir is should not be null", null);
        List<File> files = new ArrayList<>();
        File source = new File(sourceDir);
        if (!source.isDirectory())
            throw new ParamErrorException(0, "sourceDir should be a directory",null);
        // listFiles returns null on an I/O error, so both null and an empty listing are rejected.
        File[] fls = source.listFiles();
        if (fls == null || fls.length == 0)
            throw new ParamErrorException(0, "sourceDir should not be empty !",null);
        for (File file : fls) {
            String fileName = file.getName();
            // Only direct children whose names end exactly in ".java" are compiled; subdirectories
            // are not searched and the suffix check is case-sensitive.
            if (fileName.length() >= 5 && fileName.substring(fileName.length() - 5).equals(".java"))
                files.add(file);
        }
        // getSystemJavaCompiler returns null when the running Java has no compiler, so this method
        // needs a JDK rather than a bare runtime.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);
        Iterable<? extends JavaFileObject> compilationUnits1 = fileManager.getJavaFileObjectsFromFiles(files);
        // -sourcepath lets the compiler find referenced classes in sdkPath, and -d writes class
        // files into destDir. The diagnostic listener is null, so compiler errors are not gathered
        // here, and failure shows only as the false result checked below.
        JavaCompiler.CompilationTask task =
            compiler.getTask(null, fileManager, null, Arrays.asList("-sourcepath", sdkPath, "-d", destDir), null,
                compilationUnits1);
        boolean isOk = task.call();
        // The file manager is closed whether compilation passed or not; a close error is only
        // logged and does not change the result.
        try {
            fileManager.close();
        } catch (IOException e) {
            logger.error(e);
        }
        // On success the caller gets destDir back unchanged.
        if (!isOk)
            throw new CompileException(1,"Compile run failed, Please check.",null);
        else
            return destDir;
    }

    /**
     * 部署合约（接口 deployContract）
     * @param transaction 签名的交易
     * @return 合约上链的结果
     */
    public ReceiptReturn deployContract(Transaction transaction) throws InterruptedException {
        return deployContract(transaction, null);
    }

    /**
     * 部署合约（接口 deployContract）
     * @param transaction 签名的交易
     * @param specificUrl 指定节点上链的ip
     * @return 合约上链的结果
     */
    @Deprecated
    public ReceiptReturn deployContract(Transaction transaction, String specificUrl) throws InterruptedException {
        // Follows the same flow as sendTx: build the request, return a simulation reply directly,
        // otherwise Resend, then a failure receipt if Resend returns null.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.CONTRACT,
                transaction.isPrivateTx() ? "deployPrivateContract" : "deployContract", ParamsFactory.getParams(transaction), 1);
        // Simulated deployment goes to the node once and is not polled, so no contract is
        // committed by this path.
        if(transaction.isSimulate()) {
            return new ReceiptReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, specificUrl));
        }
        final ReceiptReturn receiptReturn = Resend(apiRequest, specificUrl, transaction.isPrivateTx());
        if (receiptReturn != null) {
            return receiptReturn;
        }
        // The failure receipt has the same code as sendTx's fallback but a deploy-specific
        // message.
        return new ReceiptReturn(
            "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace
                + "\",\"id\":\"-1\",\"code\":\"-9998\",\"message\":\"deploy timeout, request failed\"}");
    }

    /**
     * 部署合约（接口 deployContract）
     * @param transaction 签名的交易
     * @param id 指定节点id上链的ip
     * @return 合约上链的结果
     */
    public ReceiptReturn deployContract(Transaction transaction, int id) throws InterruptedException{
        // The id is 1-based and is converted to a URL before delegating.
        return deployContract(transaction, httpRM.getNodes().get(id - 1).getUrl());
    }

    /**
     * 异步方式部署合约
     * @param transaction 交易
     * @param specificUrl 制定节点ip发送
     * @return 线程
     */
    @Deprecated
    public FutureTask deployAsyncContract(final Transaction transaction, final String specificUrl) {
        // The task runs the synchronous deployContract on a new thread; its result is what that
        // call returns, including its fallback receipt.
        Callable<StdReturn> callable = new Callable<StdReturn>() {
            @Override
            public StdReturn call() throws Exception {
                return deployContract(transaction, specificUrl);
            }
        };
        FutureTask<StdReturn> futureTask = new FutureTask<StdReturn>(callable);
        new Thread(futureTask).start();
        return futureTask;
    }

    @Deprecated
    public FutureTask deployAysncContract(final Transaction transaction) {
        // Deprecated spelling that forwards to deployAsyncContract(Transaction); the cast selects
        // the URL overload.
        return deployAsyncContract(transaction, (String) null);
    }
    /**
     * 异步方式部署合约
     * @param transaction 交易
     * @return 线程
     */
    public FutureTask deployAsyncContract(final Transaction transaction) {
        return deployAsyncContract(transaction, (String) null);
    }

    /**
     * 异步方式部署合约
     * @param transaction 交易
     * @param id 制定id节点ip发送
     * @return 线程
     */
    public FutureTask deployAsyncContract(Transaction transaction, int id) {
        return deployAsyncContract(transaction, httpRM.getNodes().get(id - 1).getUrl());
    }

    /**
     * 回调方式部署合约
     * @param transaction 交易
     * @param callBack 回调函数
     * @param specificUrl 制定ip发送
     */
    @Deprecated
    public void deployAsyncContract(Transaction transaction, AsyncHandler callBack, String specificUrl) {
        // Builds the deploy request as deployContract does but hands it to asyncHandle, so the
        // result reaches the callback without Resend.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.CONTRACT,
                transaction.isPrivateTx() ? "deployPrivateContract" : "deployContract", ParamsFactory.getParams(transaction), 1);
        logger.debug("[send_signedTransaction] 签名后交易： " + apiRequest.serialize());
        asyncHandle(apiRequest, transaction, callBack, specificUrl);
    }


    @Deprecated
    public void deployAysncContract(Transaction transaction, AsyncHandler callBack) {
        deployAsyncContract(transaction, callBack, null);
    }

    /**
     * 回调方式部署合约
     * @param transaction 交易
     * @param callBack 回调函数
     */
    public void deployAsyncContract(Transaction transaction, AsyncHandler callBack) {
        deployAsyncContract(transaction, callBack, null);
    }

    /**
     * 回调方式部署合约
     * @param transaction 交易
     * @param callBack 回调函数
     * @param id 指定节点id发送
     */
    public void deployAsyncContract(Transaction transaction, AsyncHandler callBack, int id) {
        deployAsyncContract(transaction, callBack, httpRM.getNodes().get(id - 1).getUrl());
    }

    /**
     * 调用合约（接口 invokeContract）
     * @param transaction 签名的交易
     * @return 合约调用的结果
     */
    public ReceiptReturn invokeContract(Transaction transaction) throws InterruptedException {
        return invokeContract(transaction, null);
    }

    /**
     * 调用合约（接口 invokeContract）
     * @param transaction 签名的交易
     * @param specificUrl 指定节点上执行的ip
     * @return 合约调用的结果
     */
    @Deprecated
    public ReceiptReturn invokeContract(Transaction transaction, String specificUrl) throws InterruptedException {
        // Same flow as sendTx and deployContract; only the RPC method names and the fallback
        // message differ.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.CONTRACT,
                transaction.isPrivateTx() ? "invokePrivateContract" : "invokeContract", ParamsFactory.getParams(transaction), 1);
        if(transaction.isSimulate()) {
            return new ReceiptReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, specificUrl));
        }
        final ReceiptReturn receiptReturn = Resend(apiRequest, specificUrl, transaction.isPrivateTx());
        if (receiptReturn != null) {
            return receiptReturn;
        }
        return new ReceiptReturn(
            "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace
                + "\",\"id\":\"-1\",\"code\":\"-9998\",\"message\":\"invoke timeout, request failed\"}");
    }

    /**
     * Sends the contract address as one string parameter to the contract group's getCode method.
     */
    public SingleValueReturn getCode(String address) {
        StringParams stringParams = new StringParams(address);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.CONTRACT,
                "getCode", ParamsFactory.getParams(stringParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }


    /**
     * 根据cid，获取cid创建合约的数量
     * @param address cid
     * @return 创建合约的数量
     */
    public SingleValueReturn getContractCountByAddr(String address) {
        // The address is sent as one string parameter; the count comes back as the raw result
        // value.
        StringParams stringParams = new StringParams(address);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.CONTRACT,
                "getContractCountByAddr", ParamsFactory.getParams(stringParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 调用合约（接口 invokeContract）
     * @param transaction 签名的交易
     * @param id 制定节点id上执行的ip
     * @return 合约调用的结果
     */
    public ReceiptReturn invokeContract(Transaction transaction, int id) throws InterruptedException{
        // The id is 1-based here, unlike getTransactionReceipt(String, int).
        return invokeContract(transaction, httpRM.getNodes().get(id - 1).getUrl());
    }

    /**
     * Posts once and returns the node's direct reply without Resend or polling, so no receipt is
     * fetched; the result is whatever the send itself returns.
     */
    @Deprecated
    public SingleValueReturn invokeContractReturnTxHash(Transaction transaction, String specificUrl) throws InterruptedException {
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.CONTRACT,
                transaction.isPrivateTx() ? "invokePrivateContract" : "invokeContract", ParamsFactory.getParams(transaction), 1);
        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, specificUrl));
    }
    /**
     * 调用合约，会返回交易hash （接口 invokeContract）
     * @param transaction 签名的交易
     * @return 交易hash
     */
    @Deprecated
    public SingleValueReturn invokeContractReturnTxHash(Transaction transaction) throws InterruptedException {
        return invokeContractReturnTxHash(transaction, null);
    }

    /**
     * 异步方式调用合约
     * @param transaction 交易
     * @param specificUrl 指定节点ip
     * @return 线程
     */
    public FutureTask invokeContractAsync(final Transaction transaction, final String specificUrl) {
        // Runs the synchronous invokeContract(Transaction, String) on a new thread, so the task
        // finishes only after retries and polling end.
        Callable<StdReturn> callable = new Callable<StdReturn>() {
            @Override
            public StdReturn call() throws Exception {
                return invokeContract(transaction, specificUrl);
            }
        };
        FutureTask<StdReturn> futureTask = new FutureTask<StdReturn>(callable);
        new Thread(futureTask).start();
        return futureTask;
    }

    @Deprecated
    public FutureTask invokeContractAysnc(final Transaction transaction) {
        return invokeContractAsync(transaction, (String) null);
    }

    /**
     * 异步方式调用合约
     * @param transaction 交易
     * @return 线程
     */
    public FutureTask invokeContractAsync(final Transaction transaction) {
        return invokeContractAsync(transaction, (String) null);
    }

    /**
     * 异步方式调用合约
     * @param transaction 交易
     * @param id 制定节点id
     * @return 线程
     */
    public FutureTask invokeContractAsync(Transaction transaction, int id) {
        return invokeContractAsync(transaction, httpRM.getNodes().get(id - 1).getUrl());
    }

    /**
     * 回调方式调用合约
     * @param transaction 交易
     * @param callBack 回调函数
     * @param specificUrl 制定节点ip
     */
    @Deprecated
    public void invokeContractAsync(Transaction transaction, AsyncHandler callBack, String specificUrl) {
        // Builds the invoke request and hands it to asyncHandle without method name and ABI, so
        // the callback receives an undecoded receipt.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.CONTRACT,
                transaction.isPrivateTx() ? "invokePrivateContract" : "invokeContract", ParamsFactory.getParams(transaction), 1);
        logger.debug("[send_signedTransaction] 签名后交易： " + apiRequest.serialize());
        asyncHandle(apiRequest, transaction, callBack, specificUrl);
    }

    @Deprecated
    public void invokeContractAysnc(final Transaction transaction, AsyncHandler callBack) {
        invokeContractAsync(transaction, callBack, null);
    }

    /**
     * 回调方式调用合约
     * @param transaction 交易
     * @param callBack 回调函数
     */
    public void invokeContractAsync(final Transaction transaction, AsyncHandler callBack) {
        invokeContractAsync(transaction, callBack, null);
    }

    /**
     * 回调方式调用合约
     * @param transaction 交易
     * @param callBack 回调函数
     * @param id 指定id节点
     */
    public void invokeContractAsync(Transaction transaction, AsyncHandler callBack, int id) {
        invokeContractAsync(transaction, callBack, httpRM.getNodes().get(id - 1).getUrl());
    }

    /**
     * 调用合约，并解析返回值和log（接口 invokeContract）
     * @param transaction 签名的交易
     * @param methodName 合约方法名
     * @param abi 调用方法和参数的abi
     * @return 合约调用的结果
     */
    public ReceiptReturn invokeContract(Transaction transaction, String methodName, String abi) throws Exception {
        return invokeContract(transaction, methodName, abi, null);
    }

    /**
     * 调用合约，并解析返回值和log（接口 invokeContract）
     * @param transaction 签名的交易
     * @param methodName 合约方法名
     * @param abi 调用方法和参数的abi
     * @param specificUrl 指定节点上执行的ip
     * @return 合约调用的结果
     */
    @Deprecated
    public ReceiptReturn invokeContract(Transaction transaction, String methodName, String abi, String specificUrl) throws Exception{
        // A null URL goes to the one-argument overload, which itself passes null on, so both
        // branches end in the same call.
        ReceiptReturn receiptReturn = null;
        if(specificUrl == null) {
            receiptReturn = invokeContract(transaction);
        } else {
            receiptReturn = invokeContract(transaction, specificUrl);
        }
        // Decoding runs only for a successful receipt; a failure receipt is returned without
        // decodedRet or decodedLog set.
        if(receiptReturn.isSuccess()) {
            receiptDecode(receiptReturn, methodName, abi);
        }
        return receiptReturn;
    }

    /**
     * 调用合约，并解析返回值和log（接口 invokeContract）
     * @param transaction 签名的交易
     * @param methodName 合约方法名
     * @param abi 调用方法和参数的abi
     * @param id 指定id的节点上执行
     * @return 合约调用的结果
     */
    public ReceiptReturn invokeContract(Transaction transaction, String methodName, String abi, int id)
        throws Exception {
        // The 1-based id is handled inside invokeContract(Transaction, int) before decoding.
        ReceiptReturn receiptReturn = invokeContract(transaction, id);
        if (receiptReturn.isSuccess()) {
            receiptDecode(receiptReturn, methodName, abi);
        }
        return receiptReturn;
    }

    /**
     * receipt解析
     * @param receiptReturn sendTx返回的交易回执
     * @param methodName 合约方法名
     * @param abi 调用方法和参数的abi
     * @return 合约调用的结果
     */
    public static ReceiptReturn receiptDecode(ReceiptReturn receiptReturn, String methodName, String abi) throws UnsupportedEncodingException {
        // Changes the given receipt in place and returns the same object. The return value is
        // decoded against the named method's outputs in the ABI, and the log against the ABI's
        // event definitions; both decoders return JSON array text, which is parsed and stored.
        String ret = receiptReturn.getRet();
        String decodeRet = FunctionDecode.resultDecode(methodName, abi, ret);
        JSONArray jsonArray = JSONArray.fromObject(decodeRet);
        receiptReturn.setDecodedRet(jsonArray);
        String decodeLog = FunctionDecode.logDecode(abi, receiptReturn.getLog());
        JSONArray jsonArrayLog = JSONArray.fromObject(decodeLog);
        receiptReturn.setDecodedLog(jsonArrayLog);
        return receiptReturn;
    }

    /**
     * 异步方式调用合约，并解析返回值和log(接口 invokeContract)
     * @param transaction 签名的交易
     * @param methodName 合约方法名
     * @param abi 调用方法和参数的abi
     * @return 线程
     */
    public FutureTask invokeContractAsync(final Transaction transaction, final String methodName, final String abi) {
        // The task runs the decoding invokeContract on a new thread, so decode exceptions also
        // surface through FutureTask.get.
        Callable<ReceiptReturn> callable = new Callable<ReceiptReturn>() {
            @Override
            public ReceiptReturn call() throws Exception {
                return invokeContract(transaction, methodName, abi);
            }
        };
        FutureTask<ReceiptReturn> futureTask = new FutureTask<ReceiptReturn>(callable);
        new Thread(futureTask).start();
        return futureTask;
    }

    /**
     * 异步方式调用合约，并解析返回值和log(接口 invokeContract)
     * @param transaction 签名的交易
     * @param methodName 合约方法名
     * @param abi 调用方法和参数的abi
     * @return 线程
     */
    @Deprecated
    public FutureTask invokeContractAysnc(final Transaction transaction, final String methodName, final String abi) {
        return invokeContractAsync(transaction, methodName, abi);
    }

    /**
     * 回调方式调用合约，并解析返回值和log(接口 invokeContract)
     * @param transaction 签名的交易
     * @param methodName 合约方法名
     * @param abi 调用方法和参数的abi
     */
    @Deprecated
    public void invokeContractAsync(Transaction transaction, String methodName, String abi, AsyncHandler callBack, String specificUrl) throws Exception {
        // Passes methodName and abi to the six-argument asyncHandle, which decodes the receipt
        // before calling onSuccess.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.CONTRACT,
            transaction.isPrivateTx() ? "invokePrivateContract":"invokeContract", ParamsFactory.getParams(transaction), 1);
        logger.debug("[send_signedTransaction] 签名后交易： " + apiRequest.serialize());
        asyncHandle(apiRequest, transaction, callBack, methodName, abi, specificUrl);
    }

    /**
     * 回调方式调用合约，并解析返回值和log(接口 invokeContract)
     * @param transaction 签名的交易
     * @param methodName 合约方法名
     * @param abi 调用方法和参数的abi
     */
    @Deprecated
    public void invokeContractAysnc(Transaction transaction, String methodName, String abi, AsyncHandler callBack)
            throws Exception {
        invokeContractAsync(transaction, methodName, abi, callBack);
    }

    /**
     * 回调方式调用合约，并解析返回值和log(接口 invokeContract)
     * @param transaction 签名的交易
     * @param methodName 合约方法名
     * @param abi 调用方法和参数的abi
     */
    public void invokeContractAsync(Transaction transaction, String methodName, String abi, AsyncHandler callBack)
            throws Exception {
        // Forwards with a null URL, leaving node choice to HttpRequestManager.
        invokeContractAsync(transaction, methodName, abi, callBack, null);
    }

    /**
     * 回调方式调用合约，并解析返回值和log(接口 invokeContract)
     * @param transaction 签名的交易
     * @param methodName 合约方法名
     * @param abi 调用方法和参数的abi
     * @param id 指定节点的id
     */
    public void invokeContractAsync(Transaction transaction, String methodName, String abi, AsyncHandler callBack,
        int id) throws Exception {
        // The 1-based id is turned into a URL and the deprecated URL overload does the work.
        invokeContractAsync(transaction, methodName, abi, callBack, httpRM.getNodes().get(id - 1).getUrl());
    }



    /**
     * 维护合约，接口maintainContract
     * @param transaction 签名后交易
     * @return 合约维护操作的结果
     */
    public ReceiptReturn maintainContract(Transaction transaction) throws InterruptedException{
        return maintainContract(transaction, null);
    }

    /**
     * 维护合约，接口maintainContract
     * @param transaction 签名后交易
     * @param id 指定节点id
     * @return 合约维护操作的结果
     */
    public ReceiptReturn maintainContract(Transaction transaction, int id) throws InterruptedException{
        return maintainContract(transaction, httpRM.getNodes().get(id - 1).getUrl());
    }

    /**
     * 维护合约，接口maintainContract
     * @param transaction 签名后交易
     * @param specificUrl 指定节点上执行的ip
     * @return 合约维护操作的结果
     */
    @Deprecated
    public ReceiptReturn maintainContract(Transaction transaction, String specificUrl) throws InterruptedException{
        // Unlike send, deploy and invoke, this method has no simulation branch, so even a
        // simulated transaction goes through Resend and polling.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.CONTRACT,
                transaction.isPrivateTx() ? "maintainPrivateContract" : "maintainContract",
                ParamsFactory.getParams(transaction), 1);
        final ReceiptReturn receiptReturn = Resend(apiRequest, specificUrl, transaction.isPrivateTx());
        if (receiptReturn != null) {
            return receiptReturn;
        }
        // Its fallback code differs from the -9998 used by sendTx, deployContract and
        // invokeContract, so callers cannot rely on one code for a timeout from every write
        // method.
        return new ReceiptReturn(
            "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace
                + "\",\"id\":\"-1\",\"code\":\"-9997\",\"message\":\"Request Timeout, no response!\"}");
    }

    /**
     * 查询合约体状态
     * @param contractAddress 合约地址
     * @return 合约体状态
     */
    public SingleValueReturn getContractStatus(String contractAddress) {
        // The address is the single parameter of the contract group's getStatus method; the state
        // comes back as the raw result.
        StringParams params = new StringParams(contractAddress);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.CONTRACT,
                "getStatus", ParamsFactory.getParams(params), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 获取合约creator
     * @param contractAddress 合约地址
     * @return 合约creator
     */
    public SingleValueReturn getCreator(String contractAddress) {
        StringParams stringParams = new StringParams(contractAddress);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.CONTRACT,
                "getCreator", ParamsFactory.getParams(stringParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 获取合约创建时间
     * @param contractAddress 合约地址
     * @return 合约创建时间
     */
    public SingleValueReturn getCreateTime(String contractAddress) {
        StringParams stringParams = new StringParams(contractAddress);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.CONTRACT,
                "getCreateTime", ParamsFactory.getParams(stringParams), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }


    /**
     * 获取指定账户下部署的合约列表
     * @param address 账户地址
     * @return 指定账户下部署的合约列表
     */
    public SingleValueReturn getDeployedList(String address) {
        StringParams params = new StringParams(address);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.CONTRACT,
                "getDeployedList", ParamsFactory.getParams(params), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 查询账户余额
     * @param address 账户地址
     * @return 账户余额
     */
    public SingleValueReturn getBalance(String address){
        // getBalance is the only call here in the ACCOUNT group; the address is its one string
        // parameter.
        StringParams params = new StringParams(address);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.ACCOUNT,
                "getBalance", ParamsFactory.getParams(params), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 创建一个新账户
     * @param password 私钥加密密码
     * @return 新创建的账户
     */
    public static String newAccount(String password) throws GeneralSecurityException {
        // Defaults to Algo.ECDES, so the stored private key is protected by password.
        return newAccount(password, Algo.ECDES);
    }

    /**
     * Create a new account
     *
     * @throws GeneralSecurityException
     */
    public static String newAccountRaw() throws GeneralSecurityException {
        // The empty password pairs with Algo.ECRAW; what EncryptKey does with the password under
        // that algorithm is decided there.
        return newAccount("", Algo.ECRAW);
    }

    /**
     * 创建一个新账户
     * @param password 私钥加密密码
     * @return 新创建的账户
     */
    public static String newAccount(String password, Algo algo) throws GeneralSecurityException {
        // A fresh key comes from SecureRandom; the address is derived from the public key, and the
        // address and private key bytes are serialized by EncryptKey into the returned string.
        ECKey ecKey = new ECKey(new SecureRandom());
        byte[] address = ECKey.computeAddress(ecKey.getPubKey());
        byte[] prikey = ecKey.getPrivKeyBytes();
        return EncryptKey.encryptKey(address, prikey, password, algo);
    }

    /**
     * Create a new unencrypted account
     *
     * @throws GeneralSecurityException
     */
    public static ECPriv newAccount() throws GeneralSecurityException {
        // Returns the key pair in memory without encryption; encryptAccount can turn it into
        // stored form later.
        ECKey ecKey = new ECKey(new SecureRandom());

        return new ECPriv(ecKey);
    }

    /**
     * generate encrypted json string from priv key;
     *
     * @throws GeneralSecurityException
     */
    public static String encryptAccount(ECPriv privateKey, String password)
            throws GeneralSecurityException {
        return encryptAccount(privateKey, password, Algo.ECDES);
    }

    /**
     * generate encrypted json string from priv key;
     *
     * @throws GeneralSecurityException
     */
    public static String encryptAccount(ECPriv privateKey, String password, Algo algo)
            throws GeneralSecurityException {
        // Takes the address and key bytes from the ECPriv and encrypts them in the same way
        // newAccount does, so output from both methods has the same shape for the same algorithm.
        byte[] address = privateKey.getAddressByte();
        byte[] prikey = privateKey.getPrivateKeyByte();
        return EncryptKey.encryptKey(address, prikey, password, algo);
    }

    /**
     * generate account fromm encrypted json string
     *
     * @throws Exception
     */
    public static ECPriv decryptAccount(String accountJson, String pwd) throws Exception {

        // ECKey.fromPrivateJSON does the decryption with pwd; a wrong password or malformed JSON
        // surfaces as its exception.
        return new ECPriv(ECKey.fromPrivateJSON(accountJson, pwd));
    }


    /**
     * 创建一个新账户
     *
     * @return 新创建的账户
     */
    public static String newAccountRawSM2() throws GeneralSecurityException {
        // Creates an SM2 account with an empty password and Algo.SMRAW.
        return newAccountSM2("", Algo.SMRAW);
    }

    /**
     * 创建一个新账户
     *
     * @param password 私钥加密密码
     * @return 新创建的账户
     */
    public static String newAccountSM2(String password) throws GeneralSecurityException, PwdException {
        // Uses Algo.SMDES, the SM2 counterpart of newAccount's default.
        return newAccountSM2(password, Algo.SMDES);
    }

    /**
     * 创建一个新账户
     *
     * @param password 账户密码
     * @param algo 算法
     * @return 新创建的账户
     */
    public static String newAccountSM2(String password, Algo algo) {
        // A null key pair from SM2Facade becomes a null return, not an exception, so callers must
        // check for null.
        String[] keypair = SM2Facade.generateKeyPair();
        if (keypair == null) {
            return null;
        }
        // The code takes element 0 of the generated array as the public key and element 3 as the
        // private key.
        String publicKey = keypair[0];
        String privateKey = keypair[3];
        // The Account is built with Version.V3 and the given algorithm; its toString is parsed as
        // JSON and re-serialized, so the return is json-lib's rendering of that text.
        Account account = new Account(publicKey, privateKey, password, Version.V3, algo);
        JSONObject jsonObject = JSONObject.fromObject(account.toString());
        return jsonObject.toString();
    }

    /**
     * 加密账户
     *
     * @param plainAccountJson 加密前账户json串
     * @param password 加密密码
     * @return 加密后账户json串
     */
    public static String encryptAccountSM2(String plainAccountJson, String password) throws PwdException  {
        // Input must be a JSON object holding privateKeyEncrypted, publicKey and privateKey.
        JSONObject jsonObject = JSONObject.fromObject(plainAccountJson);

        // Already-encrypted input is returned as given, so calling this twice does not encrypt a
        // key twice.
        boolean privateKeyEncrypted = jsonObject.getBoolean("privateKeyEncrypted");
        if (privateKeyEncrypted) {
            return plainAccountJson;
        }

        String publicKey = jsonObject.getString("publicKey");
        String privateKey = jsonObject.getString("privateKey");

        // Always uses Algo.SMDES with Version.V3, whatever algorithm the plain account used
        // before.
        Account account = new Account(publicKey, privateKey, password, Version.V3, Algo.SMDES) ;
        JSONObject encryptedJsonObject = JSONObject.fromObject(account.toString());
        return encryptedJsonObject.toString();
    }

    /**
     * 解密账户
     *
     * @param encryptedAccountJson 加密后账户json串
     * @param password 加密密码
     * @return 加密前账户json串
     */
    public static String decryptAccountSM2(String encryptedAccountJson, String password) throws Exception {
        // The mirror of encryptAccountSM2: reads the same three keys and returns input that is
        // already plain as given.
        JSONObject jsonObject = JSONObject.fromObject(encryptedAccountJson);

        boolean privateKeyEncrypted = jsonObject.getBoolean("privateKeyEncrypted");
        if (!privateKeyEncrypted) {
            return encryptedAccountJson;
        }

        String publicKey = jsonObject.getString("publicKey");
        // The stored key is upper-cased before hexStringToBytes, and the decrypted bytes are
        // hex-encoded and upper-cased again below, so the stored key is always upper-case hex.
        String encryptedPrivateKey = jsonObject.getString("privateKey").toUpperCase();
        // The password is applied in EncryptoUtils.decrypt; a wrong password surfaces as its
        // exception, which this method declares as Exception.
        String privateKey = ByteUtil.toHexString(
            EncryptoUtils.decrypt(ByteUtil.hexStringToBytes(encryptedPrivateKey), password));

        // The rebuilt account has an empty password and Algo.SMRAW, so its JSON is the plain form
        // that encryptAccountSM2 accepts.
        Account account = new Account(publicKey, privateKey.toUpperCase(), "", Version.V3, Algo.SMRAW);
        JSONObject plainJsonObject = JSONObject.fromObject(account.toString());
        return plainJsonObject.toString();
    }

    // ---------------------------------websocket-------------------------------------//

    /**
     * 使用websocket连接
     * @param id 节点id
     * @return websocket连接后的返回值
     */
    public FutureTask<WebSocketAsyncHandler> eventConnect(int id, WebSocketAsyncHandler webSocketAsyncHandler) {
        // getConnect builds the connection to node id from httpRM's node list, the certificate
        // mode and the websocket timeouts; connect starts it with the handler and heartbeat and
        // returns a task the caller can wait on.
        return websocketConnect.connect(WebsocketConnect
                .getConnect(id, sendTcert, httpRM, readTimeoutInWebsocket, writeTimeoutInWebsocket, connectTimeoutInWebsocket),
                webSocketAsyncHandler, heartbeatInterval);
    }

    /**
     * 手动关闭websocket
     * @return 是否关闭成功
     */
    public boolean closeWebSocket() {
        // Closes the connection held by the shared websocketConnect; the result is what
        // closeConnect reports.
        return websocketConnect.closeConnect();
    }

    /**
     * 订阅事件
     * @param event 事件类型
     * @param eventListener 事件监听
     * @param param 参数（区块参数或日志参数）
     */
    public String subscribeEvent(WebSocketEvent event, EventListener eventListener, Params param) {
        // The event name comes first and the caller's block or log parameter second in the
        // subscribe parameter list.
        Params params = new StringParams(event.getEvent());
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.SUB,
                "subscribe", ParamsFactory.getParams(params, param), 1);
        // The request travels over the websocket, not HTTP, and the listener is registered
        // together with it; the returned string is what addListener yields.
        return websocketConnect.addListener(apiRequest.serialize(), eventListener);
    }

    /**
     * 取消订阅
     * @param id 订阅id
     */
    public boolean unSubscribeEvent(String id) {
        // The same id is both the single unsubscribe parameter and the key removeListener uses to
        // drop the listener.
        Params params = new StringParams(id);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.SUB,
                "unsubscribe", ParamsFactory.getParams(params), 1);
        return websocketConnect.removeListener(apiRequest.serialize(), id);
    }

    /**
     * 获取订阅列表
     *
     * @param id 节点编号
     * @return 订阅列表的返回
     */
    public SubscriptionReturn getAllSubscription(int id) {
        // Unlike subscribe and unsubscribe, this listing is fetched over HTTP from the node with
        // the given id.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.SUB,
                "getAllSubscription", ParamsFactory.getParams(), 1);

        return new SubscriptionReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, id));
    }


    /**
     * 设置归档使用连接的节点id
     *
     * @param id 需要连接的节点id
     */
    public void setArchiveNode(int id) {
        // The id is 1-based. Only the deprecated snapshot and archive overloads read the stored
        // URL, through getNodeID.
        singleNodeUrl = httpRM.getNodes().get(id-1).getUrl();
    }

    /**
     * 根据url查询到id
     *
     * @param url ip地址
     * @return 节点id
     */
    private int getNodeID(String url) {
        // Linear search that returns the 1-based position of the first node whose URL equals url,
        // or -1 if none does; with three nodes and a match on the second, it returns 2.
        for (int i = 1; i <= httpRM.getNodes().size(); i++) {
            if (url.equals(httpRM.getNodes().get(i-1).getUrl())) {
               return i;
            }
        }
        return -1;
    }

    /**
     * 创建快照
     *
     * @param blockHeight 区块高度
     */
    @Deprecated
    public SingleValueReturn makeSnapshot(int blockHeight) {
        // getNodeID turns the URL saved by setArchiveNode back into a 1-based id for the node-id
        // overload.
        return makeSnapshot(blockHeight, getNodeID(singleNodeUrl));
    }

    public SingleValueReturn makeSnapshot(int blockHeight, int nodeId) {
        // The block height goes as an integer parameter here; the string overload below sends it
        // as a string to the same snapshot method.
        Params params = new IntParams(blockHeight);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.ARCHIVE,
                "snapshot", ParamsFactory.getParams(params), 1);
        return new SingleValueReturn(
                httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, nodeId));
    }

    /**
     * 创建快照
     *
     * @param blockHeightString 区块高度
     */
    @Deprecated
    public SingleValueReturn makeSnapshot(String blockHeightString) {
        return makeSnapshot(blockHeightString, getNodeID(singleNodeUrl));
    }

    public SingleValueReturn makeSnapshot(String blockHeightString, int nodeId) {
        // This overload lets a height exceed int range or be written in a form only the node
        // understands, since it is sent as text.
        Params params = new StringParams(blockHeightString);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.ARCHIVE,
                "snapshot", ParamsFactory.getParams(params), 1);
        return new SingleValueReturn(
                httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, nodeId));
    }

    /**
     * 查看快照是否完成，以及对应快照块高度
     */
    @Deprecated
    public SingleValueReturn querySnapshotResult(String snapShotID) {
        // Uses the archive node from setArchiveNode, like the other deprecated archive overloads.
        return querySnapshotResult(snapShotID, getNodeID(singleNodeUrl));
    }

    public SingleValueReturn querySnapshotResult(String snapShotID, int nodeId) {
        Params params = new StringParams(snapShotID);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.ARCHIVE,
                "querySnapshotExist", ParamsFactory.getParams(params), 1);
        return new SingleValueReturn(
                httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, nodeId));
    }

    /**
     * 查看快照文件是否存在
     */
    @Deprecated
    public SingleValueReturn checkSnapshot(String snapShotID) {
        return checkSnapshot(snapShotID, getNodeID(singleNodeUrl));
    }

    public SingleValueReturn checkSnapshot(String snapShotID, int nodeId) {
        Params params = new StringParams(snapShotID);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.ARCHIVE,
                "checkSnapshot", ParamsFactory.getParams(params), 1);
        return new SingleValueReturn(
                httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, nodeId));
    }

    /**
     * 删除快照文件
     */
    public SingleValueReturn deleteSnapshot(String filterId, int nodeId) {
        // filterId is the only parameter; the node id picks which node's snapshot files are
        // affected.
        Params params = new StringParams(filterId);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.ARCHIVE,
                "deleteSnapshot", ParamsFactory.getParams(params), 1);
        return new SingleValueReturn(
                httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, nodeId));
    }

    /**
     * 列出所有快照文件
     */
    public SingleValueReturn listSnapshot(int nodeId) {
        // Sends the literal "[]" parameters to the chosen node.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.ARCHIVE,
                "listSnapshot", "[]", 1);
        return new SingleValueReturn(
                httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, nodeId));
    }

    /**
     * 读取快照到内存
     */
    public SingleValueReturn readSnapshot(String filterId, int nodeId) {
        Params params = new StringParams(filterId);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.ARCHIVE,
                "readSnapshot", ParamsFactory.getParams(params), 1);
        return new SingleValueReturn(
                httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, nodeId));
    }

    /**
     * 归档快照信息
     */
    @Deprecated
    public SingleValueReturn archiveSnapshot(String snapShotID, Boolean syncReturn) {
        return archiveSnapshot(snapShotID, syncReturn, getNodeID(singleNodeUrl));
    }

    public SingleValueReturn archiveSnapshot(String snapShotID, Boolean syncReturn, int nodeId) {
        Params params1 = new StringParams(snapShotID);
        // The Boolean goes as a second positional parameter after the snapshot id; restoreArchive
        // sends the same two parameters.
        Params params2 = new BooleanParam(syncReturn);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.ARCHIVE,
                "archive", ParamsFactory.getParams(params1, params2), 1);
        return new SingleValueReturn(
                httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, nodeId));
    }

    /**
     * 恢复归档快照信息
     */
    public SingleValueReturn restoreArchive(String snapShotID, Boolean syncReturn, int nodeId) {
        Params params1 = new StringParams(snapShotID);
        Params params2 = new BooleanParam(syncReturn);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.ARCHIVE,
                "restore", ParamsFactory.getParams(params1, params2), 1);
        return new SingleValueReturn(
                httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, nodeId));
    }

    /**
     * 恢复指定账本的所有已归档的快照
     */
    public SingleValueReturn restoreAllArchive(Boolean syncReturn, int nodeId) {
        // Only the Boolean is sent; there is no snapshot id because every archived snapshot of the
        // ledger is restored.
        Params params = new BooleanParam(syncReturn);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.ARCHIVE,
                "restoreAll", ParamsFactory.getParams(params), 1);
        return new SingleValueReturn(
                httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, nodeId));
    }

    /**
     * 检查快照归档标志
     */
    @Deprecated
    public SingleValueReturn queryArchive(String snapShotID) {
        return queryArchive(snapShotID, getNodeID(singleNodeUrl));
    }

    public SingleValueReturn queryArchive(String snapShotID, int nodeId) {
        Params params = new StringParams(snapShotID);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.ARCHIVE,
                "queryArchiveExist", ParamsFactory.getParams(params), 1);
        return new SingleValueReturn(
                httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, nodeId));
    }

    /**
     * 查询指定账本下所有异步归档/恢复正在执行的归档/恢复操作的快照
     */
    public SingleValueReturn queryPendingSnapshot(int nodeId) {
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.ARCHIVE,
                "pending", "[]", 1);
        return new SingleValueReturn(
                httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, nodeId));
    }

    /**
     * 获取TCert
     * @param publicKeyPath 公钥路径
     * @param privKeyPath 私钥路径
     * @param id 获取TCERT的节点id
     * @return TCert
     * @throws Exception 获取证书时的异常
     */
    public String getTCert(String publicKeyPath, String privKeyPath, int id) throws Exception {
        // Forwards unchanged to httpRM, which loads both key files and asks the node with that id.
        return httpRM.getTCert(publicKeyPath, privKeyPath, id);
    }

    /**
     * 获取当前链上最新高度的区块信息
     * @return getLatestBlock返回值
     */
    public BlockReturn getLatestBlock(){
        // Queries the BLOCK group's latestBlock method with no parameters; BlockReturn parses the
        // single block.
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "latestBlock", "[]", 1);

        return new BlockReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 获取一定范围内的区块信息
     * @param from 起始区块
     * @param to 终止区块
     * @return getBlocks返回值
     */
    public ArrayList<BlockReturn> getBlocks(BigInteger from, BigInteger to){
        // BigInteger.toString gives decimal text, which the string overload sends inside a
        // QueryTxParams.
        return getBlocks(from.toString(), to.toString());
    }

    /**
     * 获取一定范围内的区块信息
     * @param start 起始区块
     * @param end 终止区块
     * @return getBlocks返回值
     */
    public ArrayList<BlockReturn> getBlocks(String start, String end){
        // BlockReturn.getBlocks splits the reply into one BlockReturn per block.
        QueryTxParams queryTxParams = new QueryTxParams(start, end);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "getBlocks", ParamsFactory.getParams(queryTxParams), 1);

        return BlockReturn.getBlocks(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 获取一定范围内的区块精简信息（去掉交易列表）
     * @param from 起始区块
     * @param to 终止区块
     * @param isPlain true精简信息false详情
     * @return getBlocks返回值
     */
    public ArrayList<BlockReturn> getBlocks(BigInteger from, BigInteger to, boolean isPlain){
        return getBlocks(from.toString(), to.toString(), isPlain);
    }

    /**
     * 获取一定范围内的区块精简信息（去掉交易列表）
     * @param from 起始区块
     * @param to 终止区块
     * @param isPlain true精简信息false详情
     * @return getBlocks返回值
     */
    public ArrayList<BlockReturn> getBlocks(String from, String to, boolean isPlain){
        // Same RPC method as the two-argument form but with a key-value object, because isPlain
        // needs its own key next to from and to.
        KeyValueParams param1 = new KeyValueParams("from", from);
        param1.addKeyValue("to", to);
        param1.addKeyValue("isPlain", isPlain);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "getBlocks", ParamsFactory.getParams(param1), 1);

        return BlockReturn.getBlocks(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 根据hash获取单一block信息
     * @param blockHash 区块hash
     * @param isPlain true精简信息false详情
     * @return getBlockByHash返回值
     */
    public BlockReturn getBlkByHash(String blockHash, boolean isPlain){
        StringParams param1 = new StringParams(blockHash);
        // The hash and the isPlain flag go as two positional parameters.
        Params param2 = new BooleanParam(isPlain);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "getBlockByHash", ParamsFactory.getParams(param1,param2), 1);

        return new BlockReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 批量根据区块hash获取block信息
     * @param blockHashList 区块hash列表
     * @return getBatchBlocksByHash返回值
     */
    public ArrayList<BlockReturn> getBatchBlkByHash(ArrayList<String> blockHashList) {
        ArrayParam<String> param = new ArrayParam<>(blockHashList);
        JsonParams jsonParams = new JsonParams("hashes", param);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "getBatchBlocksByHash", ParamsFactory.getParams(jsonParams), 1);

        return BlockReturn.getBlocks(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 批量根据区块hash获取block信息
     * @param blockHashList 区块hash列表
     * @param isPlain true精简信息false详情
     * @return getBatchBlocksByHash返回值
     */
    public ArrayList<BlockReturn> getBatchBlkByHash(ArrayList<String> blockHashList, boolean isPlain) {
        ArrayParam<String> param = new ArrayParam<>(blockHashList);
        JsonParams jsonParam = new JsonParams("hashes", param);
        BooleanParam booleanParam = new BooleanParam(isPlain);
        // Both values end up as separate JsonParams parameters passed together, one holding
        // "hashes" and one holding "isPlain".
        JsonParams jsonParam2 = new JsonParams("isPlain", booleanParam);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "getBatchBlocksByHash", ParamsFactory.getParams(jsonParam, jsonParam2), 1);

        return BlockReturn.getBlocks(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 根据区块号获取block信息
     * @param blkNumber 区块号
     * @param isPlain true精简信息false详情
     * @return getBlockByNumber返回值
     */
    public BlockReturn getBlkByNum(BigInteger blkNumber, boolean isPlain){
        return getBlkByNum(blkNumber.toString(), isPlain);
    }

    /**
     * 根据区块号获取block信息
     * @param blkNumber 区块号
     * @param isPlain true精简信息false详情
     * @return getBlockByNumber返回值
     */
    public BlockReturn getBlkByNum(String blkNumber, boolean isPlain){
        StringParams param1 = new StringParams(blkNumber);
        BooleanParam param2 = new BooleanParam(isPlain);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "getBlockByNumber", ParamsFactory.getParams(param1, param2), 1);

        return new BlockReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 批量根据区块号获取block信息
     * @param blkNumberList 区块号列表
     * @return getBatchBlocksByNumber返回值
     */
    public ArrayList<BlockReturn> getBatchBlkByNum(ArrayList<BigInteger> blkNumberList){
        // Block numbers go as BigInteger values under "numbers"; getBatchBlkByStrNum sends strings
        // under the same key.
        ArrayParam<BigInteger> param = new ArrayParam<>(blkNumberList);
        JsonParams jsonParams = new JsonParams("numbers", param);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "getBatchBlocksByNumber", ParamsFactory.getParams(jsonParams), 1);

        return BlockReturn.getBlocks(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * Same request as getBatchBlkByNum, but with the numbers as strings, so forms the node accepts
     * as text need no conversion.
     */
    public ArrayList<BlockReturn> getBatchBlkByStrNum(ArrayList<String> blkNumberList){
        ArrayParam<String> param = new ArrayParam<>(blkNumberList);
        JsonParams jsonParams = new JsonParams("numbers", param);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "getBatchBlocksByNumber", ParamsFactory.getParams(jsonParams), 1);

        return BlockReturn.getBlocks(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 批量根据区块号获取block信息
     * @param blkNumberList 区块号列表
     * @param isPlain true精简信息false详情
     * @return getBatchBlocksByNumber返回值
     */
    public ArrayList<BlockReturn> getBatchBlkByNum(ArrayList<BigInteger> blkNumberList, boolean isPlain){
        ArrayParam<BigInteger> param = new ArrayParam<>(blkNumberList);
        JsonParams jsonParam = new JsonParams("numbers", param);
        BooleanParam booleanParam = new BooleanParam(isPlain);
        JsonParams jsonParam2 = new JsonParams("isPlain", booleanParam);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "getBatchBlocksByNumber", ParamsFactory.getParams(jsonParam, jsonParam2), 1);

        return BlockReturn.getBlocks(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    public ArrayList<BlockReturn> getBatchBlkByStrNum(ArrayList<String> blkNumberList, boolean isPlain){
        ArrayParam<String> param = new ArrayParam<>(blkNumberList);
        JsonParams jsonParam = new JsonParams("numbers", param);
        BooleanParam booleanParam = new BooleanParam(isPlain);
        JsonParams jsonParam2 = new JsonParams("isPlain", booleanParam);

        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "getBatchBlocksByNumber", ParamsFactory.getParams(jsonParam, jsonParam2), 1);

        return BlockReturn.getBlocks(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 根据一段范围的block计算平均生成出块时间
     * @param from 起始区块
     * @param to 终止区块
     * @return getAvgGenerateTimeByBlockNumber返回值
     */

    public SingleValueReturn getAvgGenTimeByBlkNum(BigInteger from, BigInteger to){
        return getAvgGenTimeByBlkNum(from.toString(), to.toString());
    }

    /**
     * 根据一段范围的block计算平均生成出块时间
     * @param from 起始区块
     * @param to 终止区块
     * @return getAvgGenerateTimeByBlockNumber返回值
     */
    public SingleValueReturn getAvgGenTimeByBlkNum(String from, String to){
        KeyValueParams params = new KeyValueParams("from",from);
        params.addKeyValue("to",to);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "getAvgGenerateTimeByBlockNumber",ParamsFactory.getParams(params), 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 根据起始时间，获取区块号范围
     * @param startTime 开始时间
     * @param endTime 结束时间
     */
    public BlockNumReturn getBlksByTime(BigInteger startTime, BigInteger endTime) {
        // Sends the start and end under startTime and endTime in one object; BlockNumReturn parses
        // the resulting block-number range.
        KeyValueParams kvParams = new KeyValueParams("startTime", startTime);
        kvParams.addKeyValue("endTime", endTime);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "getBlocksByTime", ParamsFactory.getParams(kvParams), 1);

        return new BlockNumReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }
    public BlockNumReturn getBlksByTime(String startTime, String endTime) {
        // Both strings must be decimal integers; new BigInteger throws NumberFormatException
        // before any request is sent.
        return getBlksByTime(new BigInteger(startTime), new BigInteger(endTime));
    }

    /**
     * 获取创始区块
     * @return getGenesisBlock返回值
     */
    public SingleValueReturn getGenesisBlk(){
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "getGenesisBlock","[]", 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 获取当前链高度
     * @return getChainHeight返回值
     */
    public SingleValueReturn getChainHeight(){
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "getChainHeight","[]", 1);

        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 查询一段时间内的 Dralatia Transactions Per Second(HPS)
     *
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return queryTPS返回值
     */
    public TPSReturn queryTPS(final BigInteger startTime, final BigInteger endTime) {
        // TPSReturn parses the reply for the time window given by the two keys.
        KeyIntegerParams kvParams = new KeyIntegerParams("startTime", startTime);
        kvParams.addKeyValue("endTime", endTime);
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.BLOCK,
                "queryTPS", ParamsFactory.getParams(kvParams), 1);
        return new TPSReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 获取网络中所有验证节点的信息
     * @return getNodes返回值
     */
    public ArrayList<NodeInfoReturn> getNodes(){
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.NODE,
                "getNodes","[]", 1);
        // NodeInfoReturn.getNodeInfos splits the reply into one entry per node.
        return NodeInfoReturn.getNodeInfos(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
    }

    /**
     * 获取所有节点的状态
     * @return list of node state
     */
    public List<NodeStateReturn> getNodeStates() {
        APIRequest apiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.NODE,
                "getNodeStates","[]", 1);

        // getResult is the JSON array text of the states; json-lib turns each element into a
        // NodeStateReturn bean.
        String result = new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST)).getResult();
        return JSONArray.toList(JSONArray.fromObject(result), NodeStateReturn.class);
    }

    /**
     * 获取当前连接的节点hash
     *
     * @return 节点Hash
     */
    public String getNodeHash() {
        // Asks whichever node HttpRequestManager picks, so the hash belongs to that node, not a
        // fixed one.
        APIRequest getNodesApiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.NODE,
                "getNodeHash", "[]", 1);
        return new SingleValueReturn(
                httpRM.SyncRequest(getNodesApiRequest.serialize(), HttpRequestManager.RequestMethod.POST)).getResult();
    }

    /**
     * 获取节点hash
     *
     * @return 节点Hash
     */
    public String getNodeHashByID(int id) throws ParamErrorException {
        // Checks the 1-based id against the node list before using id - 1, so ids outside 1 to
        // size throw ParamErrorException instead of failing on the list.
        if (id<1||id>httpRM.getNodes().size()){
            throw new ParamErrorException(1, "Id is Wrong, Please check !",null);
        }
        String nodeUrl = httpRM.getNodes().get(id - 1).getUrl();
        APIRequest getNodesApiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.NODE,
            "getNodeHash", "[]", 1);
        // An empty or missing URL for a valid id is reported as a ParamErrorException as well.
        if (nodeUrl != null && !nodeUrl.equals("")) {
            return new SingleValueReturn(
                httpRM.SyncRequest(getNodesApiRequest.serialize(), HttpRequestManager.RequestMethod.POST, nodeUrl)).getResult();
        }
        throw new ParamErrorException(1, "Can not get node url.", null);
    }

    /**
     * 删除peer节点
     * @param nodeHash peer节点的hash值
     * @return 是否删除成功
     */
    @Deprecated
    public boolean deleteNode(String nodeHash) {
        // The node hash goes under the key "nodehash"; deleteNVP, deleteVP and disconnectVP send
        // the same shape.
        KeyValueParams keyValueParams = new KeyValueParams("nodehash", nodeHash);
        APIRequest deleteNodeApiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.NODE,
                "delNode",
                ParamsFactory.getParams(keyValueParams), 1);
        StatusReturn statusReturn = new StatusReturn(httpRM.SyncRequest(deleteNodeApiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
        // Success needs code 0 and the exact message "SUCCESS"; any other reply, including code 0
        // with a different message, counts as failure.
        return statusReturn.getCode() == 0 && statusReturn.getMessage().equals("SUCCESS");
    }

    /**
     * 关闭验证节点通道
     * @param vpNodeHash 验证节点的hash值
     * @return 是否关闭通道成功
     */
    @Deprecated
    boolean disconnectVP(String vpNodeHash) {
        // Package-private, so only code in this package can call it; otherwise it works like
        // deleteNode.
        KeyValueParams keyValueParams = new KeyValueParams("nodehash", vpNodeHash);
        APIRequest deleteNodeApiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.NODE,
                "disconnectVP",
                ParamsFactory.getParams(keyValueParams), 1);
        StatusReturn statusReturn = new StatusReturn(httpRM.SyncRequest(deleteNodeApiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
        return statusReturn.getCode() == 0 && statusReturn.getMessage().equals("SUCCESS");
    }

    /**
     * Same request shape and success test as deleteNode, sent to deleteNVP.
     */
    public boolean deleteNVP(String nodeHash) {
        KeyValueParams keyValueParams = new KeyValueParams("nodehash", nodeHash);
        APIRequest deleteNodeApiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.NODE,
                "deleteNVP",
                ParamsFactory.getParams(keyValueParams), 1);
        StatusReturn statusReturn = new StatusReturn(httpRM.SyncRequest(deleteNodeApiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
        return statusReturn.getCode() == 0 && statusReturn.getMessage().equals("SUCCESS");
    }

    /**
     * Same request shape and success test as deleteNode, sent to deleteVP.
     */
    public boolean deleteVP(String nodeHash) {
        KeyValueParams keyValueParams = new KeyValueParams("nodehash", nodeHash);
        APIRequest deleteNodeApiRequest = new APIRequest(RPCVersion.V2_0, namespace, APIType.NODE,
                "deleteVP",
                ParamsFactory.getParams(keyValueParams), 1);
        StatusReturn statusReturn = new StatusReturn(httpRM.SyncRequest(deleteNodeApiRequest.serialize(), HttpRequestManager.RequestMethod.POST));
        return statusReturn.getCode() == 0 && statusReturn.getMessage().equals("SUCCESS");
    }
    /**
     * 轮询获取Tx回执
     * @param hash txHash
     * @return polling返回值
     */
    private ReceiptReturn polling(String hash, int id, boolean isPrivateTx) throws InterruptedException {
        // Indexes getNodes() with id directly, without subtracting one.
        return polling(hash, httpRM.getNodes().get(id).getUrl(), isPrivateTx);
    }

    /**
     * Polls for a receipt in up to two rounds, first firstPollingTimes tries at
     * firstPollingInterval ms, then secondPollingTimes tries at secondPollingInterval ms, and
     * returns null when both rounds run out. With 10 tries at 1000 ms and 10 at 3000 ms, a receipt
     * that never appears costs 20 requests and about 40 s of sleep.
     */
    private ReceiptReturn polling(String hash, String specificUrl, boolean isPrivateTx) throws InterruptedException {
        // 第一轮轮询
        for (int j = 0; j < firstPollingTimes; j++) {
            // Each attempt is one plain getTransactionReceipt call on the same URL and in the same
            // private mode used to send.
            ReceiptReturn receiptReturn = getTransactionReceipt(hash, specificUrl, isPrivateTx);
            // Codes 0 and -32002 both end polling at once and return the receipt as it is.
            if (receiptReturn.getRawcode() == 0)
                return receiptReturn;
            if (receiptReturn.getRawcode() == -32002)
                return receiptReturn;
            // Only these four codes mean wait and ask again; any other code ends polling at once
            // with that receipt.
            if (receiptReturn.getRawcode() == -32001 ||
                    receiptReturn.getRawcode() == -32006 ||
                    receiptReturn.getRawcode() == -9999 ||
                    receiptReturn.getRawcode() == -9996) {
                // Code -32006 sleeps the interval twice: with firstPollingInterval 1000 it waits
                // 2000 ms before the next try.
                if (receiptReturn.getRawcode() == -32006) {
                    Thread.sleep(firstPollingInterval);
                }
                Thread.sleep(firstPollingInterval);
                continue;
            }
            // Any code not handled above is returned as a final answer rather than polled again.
            return receiptReturn;
        }
        // 第二轮轮询
        for (int j = 0; j < secondPollingTimes; j++) {
            // The second round repeats the first round's rules with the second interval, giving a
            // slower tail after the fast first round.
            ReceiptReturn receiptReturn = getTransactionReceipt(hash, specificUrl, isPrivateTx);
            if (receiptReturn.getRawcode() == 0)
                return receiptReturn;
            if (receiptReturn.getRawcode() == -32002)
                return receiptReturn;
            // Same four retry codes as the first round, with -32006 again sleeping twice as long.
            if (receiptReturn.getRawcode() == -32001 || receiptReturn.getRawcode() == -32006 || receiptReturn.getRawcode() == -9999 || receiptReturn.getRawcode() == -9996) {
                if (receiptReturn.getRawcode() == -32006) {
                    Thread.sleep(secondPollingInterval);
                }
                Thread.sleep(secondPollingInterval);
            } else {
                return receiptReturn;
            }
        }
        // A null result means the receipt never reached a final code; Resend then re-sends the
        // request, and asyncHandle reports failure.
        return null;
    }
        
    /**
     * 重发机制
     * @param apiRequest 封装好的apiRequest
     * @return send或deploy或invoke返回值
     */
    private ReceiptReturn Resend(APIRequest apiRequest) throws InterruptedException{
        // Uses node index 0 through the int overload, which indexes getNodes() directly, so this
        // targets the first listed node.
        return Resend(apiRequest, 0);
    }

    private ReceiptReturn Resend(APIRequest apiRequest, int id) throws InterruptedException {
        return Resend(apiRequest, id, false);
    }

    private ReceiptReturn Resend(APIRequest apiRequest, int id, boolean isPrivateTx) throws InterruptedException {
        // No minus one here: id 0 selects the first node.
        return Resend(apiRequest, httpRM.getNodes().get(id).getUrl(), isPrivateTx);
    }

    @Deprecated
    private ReceiptReturn Resend(APIRequest apiRequest, String specificUrl) throws InterruptedException {
        return Resend(apiRequest, specificUrl, false);
    }

    /**
     * Sends the request up to resendTimes times and polls after each accepted send. Code 0 and
     * -32007 lead to polling; other codes outside the retry set end at once with a receipt that
     * carries that code and error; the retry set sleeps and sends again. A successful send whose
     * polling returns null also leads to another send of the same request.
     */
    @Deprecated
    private ReceiptReturn Resend(APIRequest apiRequest, String specificUrl, boolean isPrivateTx) throws InterruptedException {
        String hash = "";
        SingleValueReturn singleValueReturn = null;
        // Each pass re-serializes the same APIRequest, so a retry sends identical content.
        for (int i = 0; i < resendTimes; i++) {
            singleValueReturn = new SingleValueReturn(
                httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, specificUrl));
            // On code 0 the result is the transaction hash to poll for.
            if (singleValueReturn.getRawcode() == 0) {
                hash = singleValueReturn.getResult();
                final ReceiptReturn receiptReturn = polling(hash, specificUrl, isPrivateTx);
                // A null from polling does not end the loop; the next pass sends the same request
                // again and, on code -32007, recovers the hash from the reply.
                if (receiptReturn != null) {
                    // Private receipts get the hash set from the send reply, so callers can still
                    // see which transaction they belong to.
                    if(isPrivateTx) {
                        receiptReturn.setTxHash(hash);
                    }
                    return receiptReturn;
                }

            } else if (singleValueReturn.getRawcode() == -32007) {
                // For -32007 the hash comes from the reply text: when the result has at least
                // three space-separated words, the third is used; otherwise the hash from an
                // earlier pass is polled.
                String[] res = singleValueReturn.getResult().split(" ");
                if (res.length >= 3) {
                    hash = res[2];
                }
                final ReceiptReturn receiptReturn = polling(hash, specificUrl, isPrivateTx);
                if (receiptReturn != null) {
                    if(isPrivateTx) {
                        receiptReturn.setTxHash(hash);
                    }
                    return receiptReturn;
                }

            } else if (singleValueReturn.getRawcode() != -9999 &&
                singleValueReturn.getRawcode() != -9996 &&
                singleValueReturn.getRawcode() != -32001 &&
                singleValueReturn.getRawcode() != -32006) {
                // Codes outside the retry set end the loop at once; code and error text from the
                // send reply are copied into a new receipt.
                return new ReceiptReturn(
                    "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace + "\",\"id\":\"-1\",\"code\":\"" + singleValueReturn.getRawcode()+ "\",\"message\":\"" + singleValueReturn.getError() + "\"}");
            } else {
                // Retry codes sleep firstPollingInterval plus secondPollingInterval, twice that
                // for -32006: with 1000 and 2000 ms, 3000 ms, or 6000 ms. The sleep runs after the
                // last pass as well.
                if (singleValueReturn.getRawcode() == -32006) {
                    Thread.sleep(firstPollingInterval+secondPollingInterval);
                }
                Thread.sleep(firstPollingInterval+secondPollingInterval);
                logger.debug("send error, now will resend, has been " + (i + 1) + " times");
            }
        }
        // After the loop only a last code of -9996 becomes a receipt. Every other exhausted case,
        // and a resendTimes of 0 that sends nothing, returns null, so the caller adds its own
        // -9998 or -9997 message.
        if (singleValueReturn != null && singleValueReturn.getRawcode() == -9996) {
            return new ReceiptReturn(
                    "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace + "\",\"id\":\"-1\",\"code\":\"" + singleValueReturn.getRawcode()+ "\",\"message\":\"" + singleValueReturn.getError() + "\"}");
        } else {
            return null;
        }
    }

    /**
     * 批量交易发送的重发机制
     * @param apiRequest 封装好的apiRequest
     * @param batchNum 交易数量
     * @param txSimulate 交易的模拟情况
     * @return sendBatch返回值
     */
    private ReceiptReturn[] sendBatchTx(String apiRequest, int batchNum, boolean[] txSimulate) throws InterruptedException{
        // Forwards with no URL and public-transaction mode.
        return sendBatchTx(apiRequest, batchNum, txSimulate, null, false);
    }

    /**
     * Sends the whole batch as one request and tries again up to resendTimes times. A round ends
     * the method unless some entry has code -9999 or -9996, in which case the whole batch is sent
     * again after a pause. Returns null when every round needed a resend or resendTimes is zero.
     */
    private ReceiptReturn[] sendBatchTx(
        String apiRequest, int batchNum, boolean[] txSimulate, String specificUrl, boolean isPrivateTx)  throws InterruptedException {
        String hash = "";
        ReceiptReturn[] receiptReturns = new ReceiptReturn[batchNum];
        SingleValueReturn singleValueReturn = null;
        int idIndex;
        for (int i = 0; i < resendTimes; i++) {
            // Reset on every round, so only a retry code in the current reply triggers another
            // send.
            Boolean resendFlag = false;
            String resultString =
                httpRM.SyncRequest(apiRequest, HttpRequestManager.RequestMethod.POST, specificUrl);
            // A reply that is not an array, such as a single error object, is wrapped into a
            // one-element array so the loop below can read it.
            if(!resultString.startsWith("[")) {
                resultString = "[" + resultString + "]";
            }
            JSONArray resultReturn = JSONArray.fromObject(resultString);
            boolean cont = true;
            // Entries are matched to transactions by position, not by their reply id, so the node
            // must answer in request order.
            for (idIndex = 0; idIndex < resultReturn.size(); idIndex++) {
                singleValueReturn = new SingleValueReturn(resultReturn.get(idIndex).toString());
                // Simulated entries are returned as the node answered and never polled.
                if (txSimulate[idIndex]) {
                    receiptReturns[idIndex] = new ReceiptReturn(singleValueReturn);
                    continue;
                }
                // Success and -32007 are polled one after another on this thread, so a batch of n
                // transactions can take up to n full polling cycles.
                if (singleValueReturn.getRawcode() == 0) {
                    hash = singleValueReturn.getResult();
                    receiptReturns[idIndex] = polling(hash, specificUrl, isPrivateTx);
                } else if (singleValueReturn.getRawcode() == -32007) {
                    // Same hash recovery as in Resend: the third space-separated word of the
                    // result when there are at least three.
                    String[] res = singleValueReturn.getResult().split(" ");
                    if (res.length >= 3) {
                        hash = res[2];
                    }
                    receiptReturns[idIndex] = polling(hash, specificUrl, isPrivateTx);
                } else if (singleValueReturn.getRawcode() == -9999 || singleValueReturn.getRawcode() == -9996) {
                    // One entry with these codes aborts the rest of the round; entries already
                    // polled in this round are sent again with the whole batch.
                    resendFlag = true;
                    break;
                } else if (singleValueReturn.getRawcode() == -32001 || singleValueReturn.getRawcode() == -32006) {
                    // These codes leave their slot null and do not trigger a resend; any code not
                    // named at all also leaves the slot null.
                    continue;
                }
            }

            // The pause between batch rounds is firstPollingInterval plus secondPollingInterval,
            // without Resend's longer wait for -32006.
            if (resendFlag) {
                Thread.sleep(firstPollingInterval+secondPollingInterval);
                logger.debug("send error, now will resend, has been " + (i + 1) + " times");
            } else {
                cont = false;
            }
            // cont is false exactly when resendFlag is false, so the first round without a retry
            // code returns its receipts, null slots included.
            if (!cont) {
                return receiptReturns;
            }
        }
        // Reached only when every round ended in a resend, or when resendTimes is zero; sendBatch
        // then fills in placeholder failures.
        return null;

    }


    /**
     * Posts once and reports through the callback without resending. A network failure calls
     * onFailed; every HTTP reply, whatever its status or code, ends in onSuccess, so the handler
     * must check the receipt's code there.
     */
    private void asyncHandle(final APIRequest apiRequest, final Transaction transaction, final AsyncHandler callBack, final String specificUrl) {
        httpRM.AsyncRequest(apiRequest.serialize(), new Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                // The failed node is marked down and a reconnect is started before the callback
                // runs, so the next requests can avoid it.
                int nodeIndex = httpRM.getNodeIndex(request.urlString());
                if (nodeIndex != -1) {
                    httpRM.getNodes().get(nodeIndex).setStatus(false);
                    httpRM.runNodeReconnect(nodeIndex);
                }

                // Network failures become a receipt with code -9999 passed to onFailed, so callers
                // get the same type as on success.
                ReceiptReturn receiptReturn = new ReceiptReturn(
                    "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace + "\",\"id\":\"-1\",\"code\":\"-9999\",\"message\":\"network cannot connect, request failed\"}");
                callBack.onFailed(receiptReturn);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read without checking the HTTP status, so a non-2xx body is parsed
                // as an RPC reply like any other.
                SingleValueReturn singleValueReturn = new SingleValueReturn(response.body().string());
                String hash = singleValueReturn.getResult();

                if (singleValueReturn.getRawcode() == 0) {
                    // Simulated transactions turn the send reply straight into the receipt,
                    // without polling.
                    if (transaction.isSimulate()) {
                        callBack.onSuccess(new ReceiptReturn(singleValueReturn));
                        return;
                    }
                    ReceiptReturn receiptReturn = null;
                    try {
                        // Polling sleeps on the thread that delivered this OkHttp callback,
                        // holding it for the whole polling time.
                        receiptReturn = polling(hash, specificUrl, transaction.isPrivateTx());
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored, and the null receipt then falls through
                        // to the -9997 result below.
                        logger.error("system error when onResponse");
                        Thread.currentThread().interrupt();
                    }
                    if (receiptReturn != null) {
                        callBack.onSuccess(receiptReturn);
                        return;
                    }
                    // Polling that ran out is reported through onSuccess with code -9997, not
                    // through onFailed.
                    callBack.onSuccess(new ReceiptReturn(
                        "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace + "\",\"id\":\"-1\",\"code\":\"-9997\",\"message\":\"Send Tx failed!\"}"));
                } else {
                    // A non-zero send code is copied with its error text into a receipt and still
                    // delivered through onSuccess.
                    callBack.onSuccess(new ReceiptReturn("{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace + "\",\"id\":\"-1\",\"code\":\"" + singleValueReturn.getRawcode() + "\",\"message\":\""+singleValueReturn.getError()+"\"}"));

                }

            }
        }, HttpRequestManager.RequestMethod.POST, specificUrl);
    }

    /**
     * Same flow as the four-argument asyncHandle, plus two changes: replies are decoded with
     * methodName and abi before onSuccess, and non-2xx HTTP replies go to onFailed.
     */
    private void asyncHandle(final APIRequest apiRequest, final Transaction transaction, final AsyncHandler callBack, final String methodName, final String abi, final String specificUrl) {
        httpRM.AsyncRequest(apiRequest.serialize(), new Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                int nodeIndex = httpRM.getNodeIndex(request.urlString());
                if (nodeIndex != -1) {
                    httpRM.getNodes().get(nodeIndex).setStatus(false);
                    httpRM.runNodeReconnect(nodeIndex);
                }

                ReceiptReturn receiptReturn = new ReceiptReturn(
                    "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace + "\",\"id\":\"-1\",\"code\":\"-9999\",\"message\":\"network cannot connect, request failed\"}");
                callBack.onFailed(receiptReturn);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Only 2xx replies are parsed as RPC results; others take the branch at the end.
                if (response.isSuccessful()) {
                    SingleValueReturn singleValueReturn = new SingleValueReturn(response.body().string());
                    String hash = singleValueReturn.getResult();

                    if (singleValueReturn.getRawcode() == 0) {
                        if (transaction.isSimulate()) {
                            // On the simulation path a decoding failure is not caught here;
                            // UnsupportedEncodingException is an IOException, so it leaves through
                            // onResponse and the callback is not called.
                            callBack.onSuccess(receiptDecode(new ReceiptReturn(singleValueReturn), methodName, abi));
                        } else {
                            try {
                                final ReceiptReturn receiptReturn = polling(hash, specificUrl, transaction.isPrivateTx());
                                if (receiptReturn != null) {
                                    callBack.onSuccess(receiptDecode(receiptReturn, methodName, abi));
                                    return;
                                }
                            } catch (Exception e) {
                                // On the polling path, an interrupt or a decoding failure is only
                                // logged and the -9997 result below is sent.
                                logger.error("get receipt error ", e);
                            }
                            // Reached when polling returns null or throws; reported through
                            // onSuccess, like the four-argument form.
                            callBack.onSuccess(new ReceiptReturn(
                                "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace
                                    + "\",\"id\":\"-1\",\"code\":\"-9997\",\"message\":\"Invoke contract failed!\"}"));
                        }
                    } else {
                        callBack.onSuccess(new ReceiptReturn("{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace + "\",\"id\":\"-1\",\"code\":\"" + singleValueReturn.getRawcode()+ "\",\"message\":\""+singleValueReturn.getError()+"\"}"));

                    }
                } else {
                    // The body is closed because it is never read on this path; the HTTP reason
                    // phrase is all that is kept.
                    String errMsg = response.message();
                    response.body().close();
                    logger.error("Request failed, the reason is : " + errMsg);
                    /*
                     * 根据http返回的请求失败原因，返回结果
                     * */
                    if (errMsg.matches("^(Request Entity Too Large).*")) {
                        // A reason phrase that starts with "Request Entity Too Large" gets code
                        // -9995, so callers can tell an oversized request apart; any other non-2xx
                        // reply gets -9996. Both carry the trimmed phrase.
                        callBack.onFailed(new ReceiptReturn(
                            "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace
                                + "\",\"id\":\"-1\",\"code\":\"-9995\",\"message\":\"Request failed! " + errMsg.trim() + "\"}"));
                    } else {
                        callBack.onFailed(new ReceiptReturn(
                            "{\"jsonrpc\":\"2.0\",\"namespace\":\"" + namespace + "\",\"id\":\"-1\",\"code\":\"-9996\",\"message\":\"Request failed! " + errMsg.trim() + "\"}"));
                    }
                }
            }
        }, HttpRequestManager.RequestMethod.POST, specificUrl);
    }

    /**
     * 设置指定id为当前请求节点
     */
    public void setRequestNode(int id) throws ParamErrorException {
        // Same 1-based range check as getNodeHashByID, made before the id reaches httpRM.
        if (id<1||id>httpRM.getNodes().size()){
            throw new ParamErrorException(1, "Id is Wrong, Please check !",null);
        }
        // The id is passed on unchanged (1-based); how httpRM then routes requests that name no
        // node is up to setNodeNum.
        this.httpRM.setNodeNum(id);
    }

    /**
     * 取消set的请求节点
     */
    public void unSetRequestNode() {
        // -1 is the value this class uses to clear the choice, and setRequestNode never passes it,
        // since it rejects ids below 1.
        this.httpRM.setNodeNum(-1);
    }

    public int getCurrentRequestNode() {
        // Returns whatever httpRM.getNodeIndex reports; this class does not convert it between
        // 0-based and 1-based.
        return this.httpRM.getNodeIndex();
    }

    public int getResndTimes() {
        // Returns the resendTimes value read in init, which no method here changes afterwards.
        return resendTimes;
    }

    /**
     * 设置自身的TCerts，即java-sdk使用自身的sendTcert
     * @param id 控制节点id
     * @param tCert TCert
     */
    public void setTCert(int id, String tCert) {
        // Stored inside httpRM per node id, so only requests sent to that node use this
        // certificate.
        this.httpRM.setSelfTCert(id, tCert);
    }

    /**
     * 取消使用自身TCerts
     * @param id 控制节点id
     */
    public void unSetTCert(int id) {
        // Clears only the certificate set for this node id through setTCert.
        this.httpRM.unSetSelfTcert(id);
    }
    /**
     * 调用队列注册合约
     * @param meta 队列注册合约的参数
     * @return 注册的结果
     */
    public String registerQueue(Params meta, int id) {
        // The caller builds the queue metadata as one Params value; only the result field of the
        // reply is returned, so error codes are not visible to the caller.
        APIRequest apiRequest = new APIRequest(
                RPCVersion.V2_0, namespace, APIType.MQ,
                "register",
                ParamsFactory.getParams(meta), 1);
        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, id)).getResult();
    }

    /**
     * 注销已注册到区块链的队列
     */
    public String unregisterQueue(String qname, String exchName, String from, String signature, int id) {
        // The four strings go as positional parameters in this order: queue name, exchange name,
        // sender, signature.
        Params pqname = new StringParams(qname);
        Params pexchName = new StringParams(exchName);
        Params pfrom = new StringParams(from);
        Params psignature = new StringParams(signature);
        APIRequest apiRequest = new APIRequest(
                RPCVersion.V2_0, namespace, APIType.MQ,
                "unRegister",
                ParamsFactory.getParams(pqname, pexchName, pfrom, psignature), 1);
        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, id)).getResult();
    }

    /**
     * 列出所有已注册的队列名
     */
    public String getAllQueueNames(int id) {
        // Sends an empty parameter list to the given node and returns only the raw result text.
        APIRequest apiRequest = new APIRequest(
                RPCVersion.V2_0, namespace, APIType.MQ,
                "getAllQueueNames",
                ParamsFactory.getParams(), 1);
        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, id)).getResult();
    }


    /**
     * 向队列服务器索要全部/指定队列信息
     */
    public String informNormal(String brokerURL, int id) {
        // The broker URL is the single parameter; the reply is reduced to its result string, like
        // the other queue methods.
        APIRequest apiRequest = new APIRequest(
                RPCVersion.V2_0, namespace, APIType.MQ,
                "informNormal",
                ParamsFactory.getParams(new StringParams(brokerURL)), 1);
        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, id)).getResult();
    }

    /**
     * 查询链上账本关联的交换机名称
     */
    public String getExchName(int id) {
        // Takes no parameters; the node id alone decides which node answers.
        APIRequest apiRequest = new APIRequest(
                RPCVersion.V2_0, namespace, APIType.MQ,
                "getExchangerName",
                ParamsFactory.getParams(), 1);
        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, id)).getResult();
    }

    /**
     * 删除链上账本关联的交换机
     */
    public String deleteExch(String name, int id) {
        // The name is the single parameter of deleteExchanger; as elsewhere in the queue group,
        // only the result text comes back.
        APIRequest apiRequest = new APIRequest(
                RPCVersion.V2_0, namespace, APIType.MQ,
                "deleteExchanger",
                ParamsFactory.getParams(new StringParams(name)), 1);
        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, id)).getResult();
    }

    /**
     * Sends the contract source and address as one object to the RADAR group's registerContract
     * method, and uses index as the node id for SyncRequest.
     */
    public SingleValueReturn listenContract(String sourceCode, String addr, int index) {
        KeyValueParams source = new KeyValueParams("source", sourceCode);
        source.addKeyValue("address", addr);
        APIRequest apiRequest = new APIRequest(
                RPCVersion.V2_0, namespace, APIType.RADAR,
                "registerContract",
                ParamsFactory.getParams(source), 1);
        return new SingleValueReturn(httpRM.SyncRequest(apiRequest.serialize(), HttpRequestManager.RequestMethod.POST, index));
    }
}
