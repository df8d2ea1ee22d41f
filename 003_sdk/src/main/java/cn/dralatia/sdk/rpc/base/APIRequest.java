/*
 * Holds the parts of one JSON-RPC call and renders them as a request string by plain
 * concatenation.
 */
package cn.dralatia.sdk.rpc.base;

/**
 * This class will be used when SDK need to build a request to Blockchain
 */
public class APIRequest {

    private String jsonrpc;
    private String namespace;
    private String method;
    private String params;
    private int id;

    public APIRequest(RPCVersion rpcVersion, APIType apiType, String methodName, String params, int id) {
        jsonrpc = rpcVersion.getRpcVersion();
        // The API type prefix is joined to the method name with an underscore, e.g. BLOCK and
        // latestBlock give block_latestBlock.
        method = apiType.getType() + "_" + methodName;
        this.params = params;
        this.id = id;
    }

    public APIRequest(RPCVersion rpcVersion, String namespace, APIType apiType, String methodName, String params, int id) {
        this(rpcVersion, apiType, methodName, params, id);
        this.namespace = namespace;
    }

    public String serialize() {
        // params is inserted raw, so it must already be a JSON value such as the array
        // ParamsFactory.getParams returns. namespace is left out when null, and id is sent quoted.
        return "{\"jsonrpc\":\""
                + jsonrpc +"\","+(namespace == null ? "" : "\"namespace\":\"" + namespace + "\",")+"\"method\":\""
                + method +"\","+"\"params\":"
                + params +","+"\"id\":\""
                + id +"\"}";
    }
}
