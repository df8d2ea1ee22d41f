/*
 * Sends JSON-RPC strings to a seed node and moves to another known node when a call fails. The
 * constructors fill a private Node list from the seed's node_getNodes reply. With a TCertPool they
 * first fetch a TCert and then sign every request; otherwise requests go unsigned. request keeps
 * one mutable SourceURL shared by all calls, so after a switch later calls go to the new node. In
 * PLANTEXT mode Post reads stored JSON files, named by method, from the directory in SourceURL
 * instead of sending anything.
 */
package cn.dralatia.sdk.HttpRequestManager;

import cn.dralatia.sdk.rpc.Output;
import cn.dralatia.sdk.rpc.cert.TCertPool;
import cn.dralatia.sdk.rpc.utils.Utils;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.IOException;
import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class HttpRequestManager {



    private String SourceURL;

    private HttpProvider httpProvider;

    /**
     * Filled once by the constructor from the seed's reply; request reads and clears Status flags
     * but never adds nodes.
     */
    private ArrayList<Node> Nodes;
    private TCertPool tCertPool;

    /**
     * Status true means the node may be tried in a switch; request sets it false when the node
     * fails or its probe is rejected.
     */
    private class Node{
        String Url;

        Node(String url, Boolean status){
            this.Status = status;
            this.Url = url;
        }
        Boolean Status;
    }

    /**
     * True only after the TCertPool constructor; makes request send tcert, signature and msg
     * headers.
     */
    private boolean SignDataFlag = false;

    /**
     * The TCert request runs first because the node list request below is signed with a TCert from
     * the pool. A failure in either step is printed and leaves the object usable with whatever
     * nodes were read.
     */
    public HttpRequestManager(HttpProvider httpProvider, String SourceUrl, TCertPool tCertPool){
        this.tCertPool = tCertPool;
        this.SignDataFlag = true;
        this.httpProvider = httpProvider;
        this.SourceURL = SourceUrl;
        this.Nodes = new ArrayList<Node>();

        if(httpProvider == HttpProvider.INTERNET){
            try {
                requestTCert(SourceUrl);
            }catch (Exception e){
                e.printStackTrace();
                System.out.println("Cannot Connect to Seed Node!");
            }

            //从证书池取出 tcert
            String tcert = this.tCertPool.getTCert();
            String getNodesInfoReqStr = "{\"jsonrpc\":\"2.0\", \"method\": \"node_getNodes\",\"params\":[],\"id\":1}";
            try{
                HttpRequest request = HttpRequest.post(SourceUrl)
                        .header("tcert", tcert)
                        .header("signature", this.tCertPool.signData(getNodesInfoReqStr, this.tCertPool.getUniqueKeyPair()))
                        .header("msg", Utils.transportEncode(getNodesInfoReqStr))
                        .contentType("application/json")
                        .send(getNodesInfoReqStr);
                String nodeInfoString = request.body();


                JSONObject nodeObj = JSONObject.fromObject(nodeInfoString);
                JSONArray nodes = nodeObj.getJSONArray("result");
                for(int i = 0; i < nodes.size(); i++){
                    JSONObject tempNode = JSONObject.fromObject(nodes.get(i));
                    int rpcPort = tempNode.getInt("rpcport");
                    this.Nodes.add(new Node("http://" + tempNode.get("ip") + ":" + String.valueOf(rpcPort),
                            tempNode.get("status").equals(0)));
                }
            }catch (Exception e){
                e.printStackTrace();
                System.out.println("Cannot Connect to Seed Node!");
            }
        }

    }

    /**
     * Asks the seed for a TCert bound to the unique key pair's public key, authenticating with the
     * ECert and signing with the ECert key pair. The tcert from the reply is decoded and
     * re-encoded through Utils before it enters the pool.
     */
    private void requestTCert(String SourceUrl)throws Exception{
        String TCertReqStr = "{\"jsonrpc\":\"2.0\", \"method\": \"cert_getTCert\",\"params\":[{\"pubkey\":\"" + tCertPool.getUniqueKeyPair().getPublicKeyString() + "\"}],\"id\":1}";
        HttpRequest request = HttpRequest.post(SourceUrl)
                .header("tcert", tCertPool.getECertTansEncoded())
                .header("signature", tCertPool.signData(TCertReqStr, tCertPool.getEcertKeyPair()))
                .header("msg", Utils.transportEncode(TCertReqStr))
                .contentType("application/json")
                .send(TCertReqStr);
        String tcertString = request.body();
        System.out.println(tcertString);
        //生成cert解析类
        JSONObject tcertObj = JSONObject.fromObject(tcertString);
        JSONObject tcertJson = tcertObj.getJSONObject("result");
        String tcertStr = tcertJson.getString("tcert");
        //放入证书池
        this.tCertPool.addTCert(Utils.transportEncode((Utils.transportDecode(tcertStr))));
        Output.println("tcert response:");
        Output.println(tcertStr);
        Output.println(Utils.transportDecode(tcertStr));

    }

    /**
     * Unsigned variant: there is no TCertPool, SignDataFlag stays false, and the node list is
     * requested without headers.
     */
    public HttpRequestManager(HttpProvider httpProvider, String SourceUrl){
        this.httpProvider = httpProvider;
        this.SourceURL = SourceUrl;
        this.Nodes = new ArrayList<Node>();
        if(httpProvider == HttpProvider.INTERNET){
            try{
                String getNodesInfoReqStr = "{\"jsonrpc\":\"2.0\", \"method\": \"node_getNodes\",\"params\":[],\"id\":1}";
                HttpRequest request = HttpRequest.post(SourceUrl)
                        .contentType("application/json")
                        .send(getNodesInfoReqStr);
                String nodeInfoString = request.body();
                JSONObject nodeObj = JSONObject.fromObject(nodeInfoString);
                JSONArray nodes = nodeObj.getJSONArray("result");
                for(int i = 0; i < nodes.size(); i++){
                    JSONObject tempNode = JSONObject.fromObject(nodes.get(i));
                    int rpcPort = tempNode.getInt("rpcport");
                    this.Nodes.add(new Node("http://" + tempNode.get("ip") + ":" + String.valueOf(rpcPort),
                            tempNode.get("status").equals(0)));
                }

            }catch (Exception e){
                e.printStackTrace();
                System.out.println("Cannot Connect to Seed Node!");
            }
        }
    }

    /**
     * Always goes through request, so GET is sent over the network even in PLANTEXT mode.
     */
    public String Get(String params) throws HttpRequest.HttpRequestException {
        return request(params, RequestMethod.GET, 0);
    }

    public String Post(String params) throws HttpRequest.HttpRequestException{
        if(httpProvider == HttpProvider.INTERNET){
            return request(params, RequestMethod.POST, 0);
        }else{
            return plainPost(params);
        }
    }

    public String Post(String params, String hash) throws HttpRequest.HttpRequestException{

        if(httpProvider == HttpProvider.INTERNET){
            return request(params, RequestMethod.POST, 0);
        }else{
            return plainPost(params);
        }
    }

    private enum RequestMethod {
        POST, GET, PUT, DELETE
    }

    /**
     * recursionTimes counts node switches. Calls at 0 to 3 proceed and the call at 4 throws, so a
     * request is tried on the first node and replayed at most three more times.
     */
    private String request(String params, RequestMethod method, int recursionTimes) throws HttpRequest.HttpRequestException {
        Output.println("[REQUEST] " + params);
        Output.println("[REQUEST] CURL： curl -X POST --data \'" + params + "\'");
        HttpRequest request;
        if(recursionTimes >= 4){
            throw new HttpRequest.HttpRequestException(new IOException("cannot request, params: " + params + "method" + method));
        }
        try {
            if (method == RequestMethod.POST) {
                if(!SignDataFlag){
                    request = HttpRequest.post(SourceURL)
                            .contentType("application/json")
                            .send(params);
                    return request.body();
                }
                request = HttpRequest.post(SourceURL)
                        .header("tcert", tCertPool.getTCert())
                        .header("signature", tCertPool.signData(params, tCertPool.getUniqueKeyPair()))
                        .header("msg", Utils.transportEncode(params))
                        .contentType("application/json")
                        .send(params);
                return request.body();
            } else if (method == RequestMethod.GET) {
                if(!SignDataFlag){
                    request = HttpRequest.get(SourceURL)
                            .send(params);
                    return request.body();
                }
                // In signed mode the GET also carries the signature headers, and its body is read
                // after the branch.
                request = HttpRequest.get(SourceURL)
                        .header("tcert", tCertPool.getTCert())
                        .header("signature", tCertPool.signData(params, tCertPool.getUniqueKeyPair()))
                        .header("msg", Utils.transportEncode(params))
                        .send(params);
            } else if (method == RequestMethod.DELETE) {
                // DELETE and PUT get a text marker back rather than a request.
                return "UNSUPPORT DELETE METHOD!";
            } else if (method == RequestMethod.PUT) {
                return "UNSUPPORT PUT METHOD!";
            } else {
                return "UNSUPPORT REQUEST METHOD!";
            }
            return request.body();
        }catch (Exception httpException){
            // 当前节点请求失败，标记为不可用并切换到下一个可用节点
            for(int i = 0; i < this.Nodes.size(); i++){
                // Every node whose Url equals the failing SourceURL is marked unusable, so the
                // loop below skips it.
                if(this.Nodes.get(i).Url.equals(SourceURL))
                    this.Nodes.get(i).Status = false;
            }
            // The first still-usable node in list order is tried. Each node is probed before the
            // original request is replayed on it.
            // Set just before the replay, so the probe's catch passes the replay's failure on.
            boolean replayed = false;
            for(int i = 0; i < this.Nodes.size(); i++) {
                if(this.Nodes.get(i).Status) {
                    // SourceURL is switched before the probe, so it stays on the last node tried
                    // even when every probe fails.
                    this.SourceURL = this.Nodes.get(i).Url;
                    try{
                        if(SignDataFlag){
                            // A fresh TCert is fetched from this node. On success the pool is
                            // emptied and the new tcert is stored as received, without the Utils
                            // re-encoding, and then the request is replayed here.
                            String TCertReqStr = "{\"jsonrpc\":\"2.0\", \"method\": \"cert_getTCert\",\"params\":[{\"pubkey\":\"" + tCertPool.getUniqueKeyPair().getPublicKeyString() + "\"}],\"id\":1}";
                            request = HttpRequest.post(SourceURL)
                                    .header("tcert", tCertPool.getECertTansEncoded())
                                    .header("signature", tCertPool.signData(TCertReqStr, tCertPool.getEcertKeyPair()))
                                    .header("msg", Utils.transportEncode(TCertReqStr))
                                    .contentType("application/json")
                                    .send(TCertReqStr);
                            if (request.ok()) {
                                tCertPool.cleanTCert();
                                String tcertString = request.body();
                                //生成cert解析类
                                JSONObject tcertObj = JSONObject.fromObject(tcertString);
                                JSONObject tcertJson = tcertObj.getJSONObject("result");
                                String tcertStr = tcertJson.getString("tcert");
                                tCertPool.addTCert(tcertStr);
                                System.out.println("Warnning: switch node");
                                replayed = true;
                                return request(params, method, recursionTimes+1);
                            } else {
                                this.Nodes.get(i).Status = false;
                            }
                            continue;
                        }else{
                            // Unsigned mode probes with node_getNodes and replays only if the node
                            // answers with HTTP 200.
                            String getNodesInfoReqStr = "{\"jsonrpc\":\"2.0\", \"method\": \"node_getNodes\",\"params\":[],\"id\":1}";
                            request = HttpRequest.post(SourceURL)
                                    .contentType("application/json")
                                    .send(getNodesInfoReqStr);
                            if (request.ok()) {
                                System.out.println("Warnning: switch node");
                                replayed = true;
                                return request(params, method, recursionTimes+1);
                            } else {
                                this.Nodes.get(i).Status = false;
                            }
                            continue;
                        }
                    }catch (Exception e){
                        if (replayed) {
                            // A failure from the replay, including the cap throw, is passed on
                            // unchanged; the cast holds for HttpRequestException, which is a
                            // RuntimeException.
                            throw (RuntimeException) e;
                        }
                        this.Nodes.get(i).Status = false;
                        // Only a probe exception on the list's last node throws. If that last node
                        // instead answers without 200, the loop ends and the error string below is
                        // returned.
                        if(i == this.Nodes.size()-1){
                            throw new HttpRequest.HttpRequestException(new IOException("cannot request, params: " + params + "method" + method));
                        }
                    }
                }
            }
            // Reached when no node is still usable, or when every probe ended without a replay and
            // without the throw above.
            return "{error:\"cannot request,please retry\"}";
        }
    }

    /**
     * Maps a JSON-RPC method name to a stored reply file under SourceURL, for example
     * tx_getTransactionReceipt to tx_getTransactionReceipt_2.json. An unknown method or an
     * IOException while reading gives an empty string.
     */
    private String plainPost(String params){
        JSONObject jsonObject = JSONObject.fromObject(params);
        String methodName = jsonObject.getString("method");
        try {
            if (methodName.equals("tx_getTransactions")) {
                return Utils.readFile(SourceURL + "/tx_getTransactions.json");
            } else if (methodName.equals("tx_sendTransaction")) {
                return Utils.readFile(SourceURL + "/tx_sendTransaction.json");
            } else if (methodName.equals("contract_compileContract")) {
                return Utils.readFile(SourceURL + "/contract_compileContract.json");
            } else if (methodName.equals("contract_deployContract")) {
                return Utils.readFile(SourceURL + "/contract_deployContract.json");
            } else if (methodName.equals("tx_getTransactionReceipt")) {
                return Utils.readFile(SourceURL + "/tx_getTransactionReceipt_2.json");
            } else if (methodName.equals("contract_invokeContract")) {
                return Utils.readFile(SourceURL + "/contract_invokeContract.json");
            } else if (methodName.equals("account_unlockAccount")) {
                return Utils.readFile(SourceURL + "/account_unlockAccount.json");
            } else if (methodName.equals("tx_getSignHash")) {
                return Utils.readFile(SourceURL + "/tx_getSignHash.json");
            } else {
                return "";
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return "";
    }
}
