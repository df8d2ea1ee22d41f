/*
 * Starts a separate stub node, builds an API on it and opens the event WebSocket. It then
 * subscribes to block, logs and system-status events and checks that all three appear in the
 * subscription list. An invoke must then deliver a block event holding its hash and a log event
 * with its address and data. A last subscription closes the socket from inside a block event; the
 * test checks that the log of that block is not delivered. The node is stopped in finally, even
 * when an assertion fails.
 */
package cn.dralatia.sdk.websocket;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.dralatia.sdk.NodeTestSupport;
import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.rpc.DralatiaAPI;
import cn.dralatia.sdk.rpc.Transaction.Transaction;
import cn.dralatia.sdk.rpc.utils.ByteUtil;
import cn.dralatia.sdk.websocket.params.LogsParam;
import cn.dralatia.sdk.websocket.params.SystemStatusParam;
import cn.dralatia.sdk.websocket.type.WebSocketEvent;
import cn.dralatia.stub.node.NodeServer;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import net.sf.json.JSONObject;

import org.junit.Test;

/** Events over the WebSocket: connect, subscribe block/logs/systemStatus, list, unsubscribe, close. */
public class EventTest {

    @Test
    public void subscriptionsDeliverBlockAndLogEvents() throws Exception {
        NodeServer node = NodeServer.start(0, 0);
        try {
            DralatiaAPI api = NodeTestSupport.api(node);
            // Latches turn the connect and close callbacks into waits with a 5-second limit.
            CountDownLatch open = new CountDownLatch(1), closed = new CountDownLatch(1);
            // The connection id 1 is the same id that getAllSubscription is queried with below.
            api.eventConnect(1, new WebSocketAsyncHandler() {
                public void onSuccess() {
                    open.countDown();
                }

                public void onClose(String reason) {
                    closed.countDown();
                }

                public void onFailed(IOException e) {
                }
            });
            assertTrue(open.await(5, SECONDS));
            ECPriv key = DralatiaAPI.newAccount();
            String from = "0x" + ByteUtil.toHexString(key.getAddressByte());
            Transaction deploy = new Transaction(from, "0x6080604052", false);
            deploy.sign(key);
            String contract = api.deployContract(deploy).getContractAddress();

            // The queues collect the raw event strings that the subscriptions hand over.
            BlockingQueue<String> blocks = new LinkedBlockingQueue<>(), logs = new LinkedBlockingQueue<>();
            String blockSub = api.subscribeEvent(WebSocketEvent.BLOCK, blocks::add, new LogsParam.Builder().build());
            // The log filter uses the contract address and a topic made of the 4-byte value
            // 12345678 left-padded to 32 bytes. This is the same value that the invoke helper puts
            // at the front of its payload.
            String logSub = api.subscribeEvent(WebSocketEvent.LOGS, logs::add, new LogsParam.Builder().addAddress(contract)
                    .addTopics(new String[]{"0x" + "0".repeat(56) + "12345678"}).build());
            String statusSub = api.subscribeEvent(WebSocketEvent.SYSTEMSTATUS, data -> { },
                    new SystemStatusParam.Builder().addModules("p2p").build());
            String subs = api.getAllSubscription(1).getSubArray().toString();
            assertTrue(subs.contains(blockSub) && subs.contains(logSub) && subs.contains(statusSub));

            // 42 as 64 hex characters; the log event must carry it as its data with a "0x" prefix.
            String args = String.format("%064x", 42);
            String hash = invoke(api, key, from, contract, args);
            // poll returns null after 5 seconds without an event, so a missing event fails the
            // test here.
            assertTrue(blocks.poll(5, SECONDS).contains(hash));
            JSONObject log = JSONObject.fromObject(logs.poll(5, SECONDS));
            assertEquals(contract, log.getString("address"));
            assertEquals("0x" + args, log.getString("data"));

            assertTrue(api.unSubscribeEvent(blockSub));
            // After the block subscription is removed, the logs and system-status subscriptions
            // remain.
            assertEquals(2, api.getAllSubscription(1).getSubArray().size());
            // closed on the block event, the socket still gets the log event of that block: not delivered
            api.subscribeEvent(WebSocketEvent.BLOCK, data -> api.closeWebSocket(), new LogsParam.Builder().build());
            invoke(api, key, from, contract, args);
            assertTrue(closed.await(5, SECONDS));
            // The log event of that block arrives after the socket was closed, so the logs queue
            // stays empty.
            assertNull(logs.poll());
        } finally {
            node.stop();
        }
    }

    private static String invoke(DralatiaAPI api, ECPriv key, String from, String contract, String args) throws Exception {
        // Payload = the 4-byte prefix 12345678 followed by the 32-byte argument.
        Transaction tx = new Transaction(from, contract, "0x12345678" + args, false);
        tx.sign(key);
        return api.invokeContract(tx).getTxHash();
    }
}
