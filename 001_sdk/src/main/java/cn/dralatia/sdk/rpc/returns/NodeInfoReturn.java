package cn.dralatia.sdk.rpc.returns;

import java.util.ArrayList;

/**
 * One node of node_getNodes; getResult gives the node's JSON.
 */
public class NodeInfoReturn extends StdReturn {
    public NodeInfoReturn(String jsonString) {
        super(jsonString);
    }

    public static ArrayList<NodeInfoReturn> getNodeInfos(String jsonString) {
        return split(jsonString, NodeInfoReturn::new);
    }
}
