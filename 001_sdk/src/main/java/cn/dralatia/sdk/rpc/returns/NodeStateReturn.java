package cn.dralatia.sdk.rpc.returns;

import java.util.HashMap;

/**
 * One element of node_getNodeStates, filled by json-lib with every key of the node's state
 * ({"id","ip","port","hash","status","blockHeight","blockHash",...}).
 */
public class NodeStateReturn extends HashMap<String, Object> {

    public String getHash() {
        return (String) get("hash");
    }

    public String getStatus() {
        return (String) get("status");
    }

    /**
     * Hex with "0x".
     */
    public String getBlockHeight() {
        return (String) get("blockHeight");
    }
}
