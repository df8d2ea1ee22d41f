package cn.dralatia.sdk.rpc.base;

/**
 * JSON-RPC protocol version written into "jsonrpc".
 */
public enum RPCVersion {
    V2_0("2.0");

    private final String rpcVersion;

    RPCVersion(String rpcVersion) {
        this.rpcVersion = rpcVersion;
    }

    public String getRpcVersion() {
        return rpcVersion;
    }
}
