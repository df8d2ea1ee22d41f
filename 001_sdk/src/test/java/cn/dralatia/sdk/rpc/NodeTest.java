/*
 * Runs DralatiaAPI against one stub node that the properties list twice, under two host names, so
 * the SDK has node ids 1 and 2 that both reach the same server. The tests check node info and
 * hashes, range checks on node ids, pinning and unpinning the request node, the delete calls, and
 * the error for a namespace the node does not serve. The api is a static field shared by every
 * test, so a test that changes its namespace or request node sets it back.
 */
package cn.dralatia.sdk.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.dralatia.sdk.NodeTestSupport;
import cn.dralatia.sdk.exception.ParamErrorException;
import cn.dralatia.sdk.rpc.returns.NodeInfoReturn;
import cn.dralatia.sdk.rpc.returns.SingleValueReturn;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class NodeTest extends NodeTestSupport {

    /** The one node is listed twice in hpc.properties, as ids 1 (localhost) and 2 (127.0.0.1). */
    @BeforeClass
    public static void setUp() throws Exception {
        // Both host entries are given the stub node's ports.
        api = new DralatiaAPI(NodeTestSupport.properties("nodes = {\"nodes\":[\"localhost\",\"127.0.0.1\"]}", node, node));
    }

    @Test
    public void nodesStatesAndHashesDescribeTheConnectedNode() throws Exception {
        List<NodeInfoReturn> nodes = api.getNodes();
        // Two ids are configured, but the node reports itself only once.
        assertEquals(1, nodes.size());
        JSONObject info = JSONObject.fromObject(nodes.get(0).getResult());
        assertEquals(node.getRpcPort(), info.getInt("rpcport"));
        assertEquals(node.getWsPort(), info.getInt("wsport"));
        String hash = api.getNodeHash();
        assertEquals(hash, info.getString("hash"));
        assertEquals(hash, api.getNodeStates().get(0).getHash());
        assertEquals("0x0", api.getNodeStates().get(0).getBlockHeight());
        assertEquals(hash, api.getNodeHashByID(2));
    }

    @Test
    public void nodeIdsOutsideTheListAreRefused() {
        // 0 and 3 are the nearest values outside the valid range on each side.
        for (int id : new int[]{0, 3}) {
            try {
                api.getNodeHashByID(id);
                fail("getNodeHashByID " + id);
            } catch (ParamErrorException expected) {
                // ids are 1..2
            }
            try {
                api.setRequestNode(id);
                fail("setRequestNode " + id);
            } catch (ParamErrorException expected) {
                // ids are 1..2
            }
        }
    }

    @Test
    public void requestNodeIsFixedUntilUnset() throws Exception {
        api.setRequestNode(2);
        for (int i = 0; i < 4; i++) {
            api.getChainHeight();
            // setRequestNode takes a 1-based id while getCurrentRequestNode reports a 0-based
            // index, so pinning id 2 shows index 1 on every call.
            assertEquals(1, api.getCurrentRequestNode());
        }
        api.setRequestNode(1);
        api.getChainHeight();
        assertEquals(0, api.getCurrentRequestNode());
        api.unSetRequestNode();
        Set<Integer> seen = new HashSet<>();
        // Once unpinned, 20 calls must land on both indexes, which gives a set of size 2.
        for (int i = 0; i < 20; i++) {
            api.getChainHeight();
            seen.add(api.getCurrentRequestNode());
        }
        assertEquals(2, seen.size());
    }

    @Test
    public void deleteCallsSucceedOnlyForTheNodesHash() {
        String hash = api.getNodeHash();
        // A well-formed 64-hex-character hash that is not this node's hash is refused with false.
        assertFalse(api.deleteNVP("ab".repeat(32)));
        assertTrue(api.deleteNVP(hash));
        assertEquals("DELETED", api.getNodeStates().get(0).getStatus());
        assertTrue(api.deleteVP(hash));
        assertTrue(api.deleteNode(hash));
    }

    @Test
    public void namespaceTheNodeDoesNotServeIsAnError() {
        api.setNamespace("ns2");
        SingleValueReturn wrong = api.getChainHeight();
        // The namespace is restored before any assertion, so a failing assertion cannot leave the
        // shared api on "ns2" for later tests.
        api.setNamespace("global");
        assertEquals(-32602, wrong.getRawcode());
        assertEquals("0x0", api.getChainHeight().getResult());
    }
}
