package cn.dralatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cn.dralatia.sdk.rpc.DralatiaAPI;
import cn.dralatia.stub.node.NodeServer;

import org.junit.Test;

/** Two stand-in nodes: a stopped one is marked down, skipped, reconnected once it is back. */
public class FailoverTest {

    @Test
    public void downNodeIsSkippedAndReconnected() throws Exception {
        NodeServer a = NodeServer.start(0, 0), b = NodeServer.start(0, 0);
        // The extra lines set the reconnect interval and the resend count; node b is the second
        // node listed, so it is node index 2.
        DralatiaAPI api = new DralatiaAPI(NodeTestSupport.properties("reConnectTime = 50\nresendTimes = 1", a, b));
        // The ports are saved before the stop so that the restarted node listens where the API's
        // configured address still points.
        int rpc = b.getRpcPort(), ws = b.getWsPort();
        b.stop();
        assertEquals(-9999, api.listSnapshot(2).getRawcode());
        assertEquals("node status problem, request failed, please try again.", api.listSnapshot(2).getError());
        assertEquals(0, api.sendTx(NodeTestSupport.valueTx()).getRawcode());
        // Each of the four reads must see the one transaction sent, 0x1, while node b is down.
        for (int i = 0; i < 4; i++) {
            assertEquals("0x1", api.getTxCount().getResult());
        }
        b = NodeServer.start(rpc, ws);
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 s, because the node is only reconnected after the
        // reconnect interval has passed.
        while (api.listSnapshot(2).getRawcode() != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, api.listSnapshot(2).getRawcode());
        a.stop();
        b.stop();
        // Calling each node once after both stops comes before the getTxCount that must find no
        // node left.
        api.listSnapshot(1);
        api.listSnapshot(2);
        assertEquals("No node to connect!", assertThrows(RuntimeException.class, api::getTxCount).getMessage());
    }
}
