// Stand-in for the blockchain node: its event WebSocket (subscriptions and pushed events).
package cn.dralatia.stub.node;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

/**
 * Text frames carry JSON-RPC requests: {@code sub_subscribe [event, filter]} answers
 * {"jsonrpc":"2.0","namespace":ns,"id":id,"code":0,"message":"SUCCESS","result":"<subscription id>"}
 * (an unknown event: code -32602 with result "error"); {@code sub_unsubscribe [id]} answers result
 * "true" (unknown id: -32602 with result "false"). Events are frames WITHOUT "code":
 * <pre>{"jsonrpc":"2.0","namespace":ns,"result":{"subscription":"&lt;id&gt;","data":&lt;json&gt;}}</pre>
 * Events (names matched ignoring case and "_"): "block": data = the block object (with its
 * transactions) for each new block; "logs": one frame per log whose blockNumber lies in
 * fromBlock..toBlock, address is in addresses and topics[i] is among topics[i] (each when given),
 * data = the log object; "systemStatus": data = {"module","subType","errorCode","message","date"}
 * (node_delNode etc. send module "p2p", subType the method name without "node_"), filtered by
 * modules/subtypes/error_codes and their *_exclude lists. Non-JSON text such as "I am alive" is
 * ignored. Handshakes carrying tcert/signature/msg headers are refused unless they verify.
 */
final class EventHub extends WebSocketServer {
    private final NodeServer node;
    private final Map<String, Sub> subs = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    private long seq;

    private record Sub(String id, String event, String ns, JsonObject filter, WebSocket conn) {
    }

    EventHub(NodeServer node, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.node = node;
        setReuseAddr(true);
    }

    void begin() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || failure != null) {
            throw failure != null ? failure : new IllegalStateException("WebSocket server did not start");
        }
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                                                                       ClientHandshake req) throws InvalidDataException {
        ServerHandshakeBuilder b = super.onWebsocketHandshakeReceivedAsServer(conn, draft, req);
        String err = node.authError(field(req, "tcert"), field(req, "signature"), field(req, "msg"), "");
        if (err != null) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, err);
        }
        return b;
    }

    private static String field(ClientHandshake req, String name) {
        return req.hasFieldValue(name) ? req.getFieldValue(name) : null;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        subs.values().removeIf(s -> s.conn() == conn);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonElement e;
        try {
            e = JsonParser.parseString(text);
        } catch (RuntimeException x) {
            return;
        }
        if (e.isJsonObject()) {
            conn.send(node.answer(e, null, conn).toString());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    private static String key(String event) {
        return event.replace("_", "").toLowerCase();
    }

    synchronized JsonElement subscribe(WebSocket conn, JsonArray p, String ns) throws NodeServer.RpcError {
        String event = key(p.get(0).getAsString());
        if (!event.equals("block") && !event.equals("logs") && !event.equals("systemstatus")) {
            throw new NodeServer.RpcError(-32602, "unknown event " + p.get(0).getAsString(), "error");
        }
        JsonObject f = p.size() > 1 && p.get(1).isJsonObject() ? p.get(1).getAsJsonObject() : new JsonObject();
        String id = NodeCrypto.hash(event + node.getNodeHash() + ++seq + System.nanoTime()).substring(0, 34);
        subs.put(id, new Sub(id, event, ns, f, conn));
        return new JsonPrimitive(id);
    }

    JsonElement unsubscribe(WebSocket conn, JsonArray p) throws NodeServer.RpcError {
        Sub s = subs.get(p.get(0).getAsString());
        if (s == null || s.conn() != conn) {
            throw new NodeServer.RpcError(-32602, "subscription " + p.get(0).getAsString() + " not found", "false");
        }
        subs.remove(s.id());
        return new JsonPrimitive("true");
    }

    /** [{"subscription":id,"event":name,"namespace":ns,"filter":{...}}] */
    JsonArray list() {
        JsonArray a = new JsonArray();
        subs.values().forEach(s -> a.add(Chain.json("subscription", s.id(), "event", s.event(), "namespace", s.ns(),
                "filter", s.filter())));
        return a;
    }

    void publish(String event, JsonObject data) {
        for (Sub s : subs.values()) {
            if (s.event().equals(key(event)) && s.conn().isOpen() && matches(s, data)) {
                s.conn().send(Chain.json("jsonrpc", "2.0", "namespace", s.ns(), "result",
                        Chain.json("subscription", s.id(), "data", data)).toString());
            }
        }
    }

    private static boolean matches(Sub s, JsonObject d) {
        JsonObject f = s.filter();
        if (s.event().equals("logs")) {
            long n = d.get("blockNumber").getAsLong();
            if (n < bound(f, "fromBlock", Long.MIN_VALUE) || n > bound(f, "toBlock", Long.MAX_VALUE)
                    || !allowed(f, "addresses", d.get("address").getAsString())) {
                return false;
            }
            JsonArray topics = f.has("topics") ? f.getAsJsonArray("topics") : new JsonArray();
            JsonArray have = d.getAsJsonArray("topics");
            for (int i = 0; i < topics.size(); i++) {
                JsonArray opts = topics.get(i).isJsonArray() ? topics.get(i).getAsJsonArray() : new JsonArray();
                if (opts.size() > 0 && (i >= have.size() || !contains(opts, have.get(i).getAsString()))) {
                    return false;
                }
            }
            return true;
        }
        if (s.event().equals("systemstatus")) {
            String[][] keys = {{"modules", "module"}, {"subtypes", "subType"}, {"error_codes", "errorCode"}};
            for (String[] k : keys) {
                String v = d.get(k[1]).getAsString();
                if (!allowed(f, k[0], v) || f.has(k[0] + "_exclude") && contains(f.getAsJsonArray(k[0] + "_exclude"), v)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static long bound(JsonObject f, String key, long dflt) {
        String v = f.has(key) ? f.get(key).getAsString() : "";
        return v.isEmpty() || v.equals("latest") ? dflt
                : v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
    }

    private static boolean allowed(JsonObject f, String key, String v) {
        return !f.has(key) || f.getAsJsonArray(key).size() == 0 || contains(f.getAsJsonArray(key), v);
    }

    private static boolean contains(JsonArray a, String v) {
        for (JsonElement e : a) {
            if (e.getAsString().equalsIgnoreCase(v)) {
                return true;
            }
        }
        return false;
    }
}
