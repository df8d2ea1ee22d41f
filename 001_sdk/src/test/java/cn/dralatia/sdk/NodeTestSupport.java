package cn.dralatia.sdk;

import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.rpc.DralatiaAPI;
import cn.dralatia.sdk.rpc.Transaction.Transaction;
import cn.dralatia.sdk.rpc.utils.ByteUtil;
import cn.dralatia.stub.node.NodeServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Test support: an hpc.properties pointing at stand-in nodes started in-process on free ports.
 * Keys the file leaves out take the shipped hpc.properties values. A test class that extends it
 * gets one node and its API for the whole class.
 */
public class NodeTestSupport {
    protected static NodeServer node;
    protected static DralatiaAPI api;

    @BeforeClass
    public static void startNode() throws Exception {
        node = NodeServer.start(0, 0);
        api = api(node);
    }

    @AfterClass
    public static void stopNode() {
        node.stop();
    }

    /** Writes hpc.properties for the given nodes, in order, plus extra "key = value" lines. */
    public static String properties(String extra, NodeServer... nodes) throws IOException {
        StringBuilder hosts = new StringBuilder(), rpc = new StringBuilder(), ws = new StringBuilder();
        for (NodeServer n : nodes) {
            String sep = hosts.length() == 0 ? "" : ",";
            hosts.append(sep).append("\"localhost\"");
            rpc.append(sep).append(n.getRpcPort());
            ws.append(sep).append(n.getWsPort());
        }
        File file = File.createTempFile("hpc", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), ("nodes = {\"nodes\":[" + hosts + "]}\njsonRpcPort = [" + rpc
                + "]\nwebSocketPort = [" + ws + "]\n" + extra + "\n").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** A DralatiaAPI from an hpc.properties file for the given nodes. */
    public static DralatiaAPI api(NodeServer... nodes) throws Exception {
        return new DralatiaAPI(properties("", nodes));
    }

    /** A signed value transaction of 1 from a new account. */
    public static Transaction valueTx() throws Exception {
        ECPriv key = DralatiaAPI.newAccount();
        Transaction tx = new Transaction("0x" + ByteUtil.toHexString(key.getAddressByte()), "0x" + "0".repeat(39) + "b", 1, false);
        tx.sign(key);
        return tx;
    }
}
