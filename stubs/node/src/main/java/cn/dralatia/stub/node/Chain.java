// Stand-in for the blockchain node: its ledger (blocks, transactions, receipts, contracts) and the RPC methods on it.
package cn.dralatia.stub.node;

import cn.dralatia.stub.node.NodeServer.RpcError;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.util.encoders.Hex;

/**
 * In-memory chain. Block 0 is the genesis block (no transactions); each accepted transaction goes
 * into a block of its own. Times (writeTime, startTime/endTime, executeTime, avgTime) are in ns;
 * counts and heights are "0x" hex. Every account starts with a balance of 10^12; value
 * transactions move balance and are refused (-32002) beyond it. Refused transactions are kept as
 * discarded ones. Checks happen when a transaction is sent (signature, duplicate -32007, balance,
 * contract state, maintain rights), so an accepted one always gets a successful receipt.
 * Contract status: "normal", "frozen", "destroyed"; maintain opcodes 1 upgrade (code = payload),
 * 2 freeze, 3 unfreeze, 5 destroy, creator only. Private transactions: the extra's
 * "__privateData__" ({payload, collection, publicSignature}) is kept apart; public queries show the
 * extra without it and payload "", the private ones (tx_getPrivateTransaction*) show it and use its
 * payload; their receipts exist only for tx_getPrivateTransactionReceipt.
 */
final class Chain {
    private static final BigInteger START_BALANCE = BigInteger.TEN.pow(12);
    private static final String ZERO_HASH = "0x" + "0".repeat(64);

    private final NodeServer node;
    private final List<Block> blocks = new ArrayList<>();
    private final Map<String, Tx> txs = new HashMap<>();
    private final List<Tx> discarded = new ArrayList<>();
    private final Map<String, JsonObject> receipts = new HashMap<>();
    private final Map<String, JsonObject> privReceipts = new HashMap<>();
    private final Set<String> asked = new HashSet<>();
    private final Map<String, Contract> contracts = new LinkedHashMap<>();
    private final Map<String, BigInteger> balances = new HashMap<>();
    private final Map<String, JsonObject> snapshots = new LinkedHashMap<>();
    private final List<String> pending = new ArrayList<>();
    private final Map<String, JsonObject> queues = new LinkedHashMap<>();
    private final Map<String, JsonArray> radar = new LinkedHashMap<>();
    private final List<String> brokers = new ArrayList<>();
    private String exchanger;
    private String nodeStatus = "NORMAL";

    private static final class Block {
        long number;
        long writeTime;
        long avgTime;
        String hash;
        String parent;
        String merkle;
        List<Tx> txs;
    }

    private static final class Tx {
        String hash;
        String from;
        String to;
        String kind;
        String payload;
        String extra;
        String fullExtra;
        String vmType;
        String invalidMsg = "";
        JsonObject priv;
        BigInteger value;
        long timestamp;
        long nonce;
        long execNs;
        long time;
        int opcode;
        int index;
        Block block;
    }

    private static final class Contract {
        String creator;
        String code;
        String status = "normal";
        long createTime;
    }

    Chain(NodeServer node) {
        this.node = node;
        blocks.add(newBlock(Collections.emptyList()));
    }

    synchronized JsonElement call(String m, JsonArray p, String ns) throws RpcError {
        switch (m) {
            case "tx_sendTransaction":
            case "tx_sendPrivateTransaction":
                return submit(obj(p, 0), "send", m.contains("Private"));
            case "contract_deployContract":
            case "contract_deployPrivateContract":
                return submit(obj(p, 0), "deploy", m.contains("Private"));
            case "contract_invokeContract":
            case "contract_invokePrivateContract":
                return submit(obj(p, 0), "invoke", m.contains("Private"));
            case "contract_maintainContract":
            case "contract_maintainPrivateContract":
                return submit(obj(p, 0), "maintain", m.contains("Private"));
            case "tx_getSignHash":
                return new JsonPrimitive(NodeCrypto.hash(NodeCrypto.needHash(obj(p, 0), !obj(p, 0).has("to"))));
            case "tx_getTransactionReceipt":
            case "tx_getPrivateTransactionReceipt": {
                String h = norm(str(p, 0));
                JsonObject r = (m.contains("Private") ? privReceipts : receipts).get(h);
                if (r == null || asked.add(h)) {
                    throw new RpcError(-32001, "receipt of " + h + " not found or not ready yet");
                }
                return r;
            }
            case "tx_getBatchReceipt": {
                JsonArray a = new JsonArray();
                for (JsonElement h : obj(p, 0).getAsJsonArray("hashes")) {
                    if (receipts.containsKey(norm(h.getAsString()))) {
                        a.add(receipts.get(norm(h.getAsString())));
                    }
                }
                return a;
            }
            case "tx_getTransactions":
                return txArray(txsIn(range(obj(p, 0)), t -> true));
            case "tx_getDiscardTransactions":
                return txArray(discarded);
            case "tx_getTransactionByHash":
                return txJson(find(str(p, 0)), false);
            case "tx_getPrivateTransactionByHash": {
                Tx t = find(str(p, 0));
                if (t.priv == null) {
                    throw new RpcError(-32001, t.hash + " is not a private transaction");
                }
                return txJson(t, true);
            }
            case "tx_getBatchTransactions": {
                List<Tx> l = new ArrayList<>();
                for (JsonElement h : obj(p, 0).getAsJsonArray("hashes")) {
                    l.add(find(h.getAsString()));
                }
                return txArray(l);
            }
            case "tx_getTransactionByBlockHashAndIndex":
                return txJson(blockByHash(str(p, 0)).txs.get((int) num(p.get(1))), false);
            case "tx_getTransactionByBlockNumberAndIndex":
                return txJson(block(num(p.get(0))).txs.get((int) num(p.get(1))), false);
            case "tx_getBlockTransactionCountByHash":
                return hex(blockByHash(str(p, 0)).txs.size());
            case "tx_getBlockTransactionCountByNumber":
                return hex(block(num(p.get(0))).txs.size());
            case "tx_getTransactionsCount":
                return hex(txs.size());
            case "tx_getTxAvgTimeByBlockNumber": {
                List<Tx> l = txsIn(range(obj(p, 0)), t -> true);
                return hex(l.isEmpty() ? 0 : l.stream().mapToLong(t -> t.execNs).sum() / l.size());
            }
            case "tx_getTransactionsCountByContractAddr": {
                JsonObject o = obj(p, 0);
                boolean extra = bool(o.get("txExtra"));
                String a = norm(o.get("address").getAsString());
                return hex(txsIn(range(o), t -> t.to.equals(a) && (!extra || !t.extra.isEmpty())).size());
            }
            case "tx_getTransactionsCountByMethodID": {
                JsonObject o = obj(p, 0);
                String a = norm(o.get("address").getAsString());
                String id = strip(o.get("methodID").getAsString());
                return hex(txsIn(range(o), t -> t.to.equals(a) && strip(code(t)).startsWith(id)).size());
            }
            case "tx_getTransactionsCountByTime":
                return hex(byTime(txs.values(), obj(p, 0)).size());
            case "tx_getTransactionsByTime":
                return txArray(byTime(txsIn(blocks, t -> true), obj(p, 0)));
            case "tx_getDiscardTransactionsByTime":
                return txArray(byTime(discarded, obj(p, 0)));
            case "tx_getNextPageTransactions":
            case "tx_getPrevPageTransactions":
                return txArray(page(obj(p, 0), m.contains("Next")));
            case "contract_compileContract":
                return compile(str(p, 0));
            case "contract_getCode":
                return new JsonPrimitive(contract(str(p, 0)).code);
            case "contract_getContractCountByAddr":
                return hex(deployedBy(str(p, 0)).size());
            case "contract_getStatus":
                return new JsonPrimitive(contract(str(p, 0)).status);
            case "contract_getCreator":
                return new JsonPrimitive(contract(str(p, 0)).creator);
            case "contract_getCreateTime":
                return new JsonPrimitive(Instant.ofEpochSecond(0, contract(str(p, 0)).createTime).toString());
            case "contract_getDeployedList":
                return deployedBy(str(p, 0));
            case "account_getBalance":
                return new JsonPrimitive("0x" + balance(norm(str(p, 0))).toString(16));
            case "block_latestBlock":
                return blockJson(blocks.get(blocks.size() - 1), false);
            case "block_getBlocks": {
                JsonArray a = new JsonArray();
                range(obj(p, 0)).forEach(b -> a.add(blockJson(b, bool(obj(p, 0).get("isPlain")))));
                return a;
            }
            case "block_getBlockByHash":
                return blockJson(blockByHash(str(p, 0)), p.size() > 1 && bool(p.get(1)));
            case "block_getBlockByNumber":
                return blockJson(block(num(p.get(0))), p.size() > 1 && bool(p.get(1)));
            case "block_getBatchBlocksByHash":
            case "block_getBatchBlocksByNumber": {
                boolean byHash = m.contains("Hash");
                boolean plain = p.size() > 1 && bool(obj(p, 1).get("isPlain"));
                JsonArray a = new JsonArray();
                for (JsonElement e : obj(p, 0).getAsJsonArray(byHash ? "hashes" : "numbers")) {
                    a.add(blockJson(byHash ? blockByHash(e.getAsString()) : block(num(e)), plain));
                }
                return a;
            }
            case "block_getAvgGenerateTimeByBlockNumber": {
                List<Block> l = range(obj(p, 0));
                return hex(l.size() < 2 ? 0 : (l.get(l.size() - 1).writeTime - l.get(0).writeTime) / (l.size() - 1));
            }
            case "block_getBlocksByTime": {
                List<Block> l = blocksByTime(obj(p, 0));
                JsonObject o = new JsonObject();
                o.add("sumOfBlocks", hex(l.size()));
                o.add("startBlock", l.isEmpty() ? null : hex(l.get(0).number));
                o.add("endBlock", l.isEmpty() ? null : hex(l.get(l.size() - 1).number));
                return o;
            }
            case "block_queryTPS": {
                JsonObject q = obj(p, 0);
                List<Block> l = blocksByTime(q);
                double secs = Math.max(1, big(q.get("endTime")).subtract(big(q.get("startTime"))).longValue()) / 1e9;
                long n = l.stream().mapToLong(b -> b.txs.size()).sum();
                JsonObject o = new JsonObject();
                o.add("startTime", q.get("startTime"));
                o.add("endTime", q.get("endTime"));
                o.add("totalBlockNum", hex(l.size()));
                o.addProperty("blocksPerSecond", l.size() / secs);
                o.addProperty("txsPerSecond", n / secs);
                return o;
            }
            case "block_getGenesisBlock":
                return hex(blocks.get(0).number);
            case "block_getChainHeight":
                return hex(height());
            case "node_getNodes":
            case "node_getNodeStates": {
                JsonObject o = new JsonObject();
                o.addProperty("id", 1);
                o.addProperty("ip", "127.0.0.1");
                o.addProperty("port", node.getRpcPort());
                o.addProperty("namespace", ns);
                o.addProperty("hash", node.getNodeHash());
                o.addProperty("status", nodeStatus);
                o.addProperty("isPrimary", true);
                if (m.equals("node_getNodes")) {
                    o.addProperty("rpcport", node.getRpcPort());
                    o.addProperty("wsport", node.getWsPort());
                    o.addProperty("hostname", "node1");
                    o.addProperty("isvp", true);
                } else {
                    o.add("blockHeight", hex(height()));
                    o.addProperty("blockHash", blocks.get(blocks.size() - 1).hash);
                }
                JsonArray a = new JsonArray();
                a.add(o);
                return a;
            }
            case "node_getNodeHash":
                return new JsonPrimitive(node.getNodeHash());
            case "node_delNode":
            case "node_disconnectVP":
            case "node_deleteNVP":
            case "node_deleteVP": {
                String h = strip(obj(p, 0).get("nodehash").getAsString());
                if (!h.equalsIgnoreCase(node.getNodeHash())) {
                    throw new RpcError(-32602, "node " + h + " not found");
                }
                nodeStatus = m.equals("node_disconnectVP") ? "DISCONNECTED" : "DELETED";
                JsonObject ev = new JsonObject();
                ev.addProperty("module", "p2p");
                ev.addProperty("subType", m.substring(5));
                ev.addProperty("errorCode", 0);
                ev.addProperty("message", "node " + h + " " + nodeStatus.toLowerCase());
                ev.addProperty("date", now());
                node.events().publish("systemStatus", ev);
                return new JsonPrimitive(nodeStatus);
            }
            case "archive_snapshot": {
                Block b = block(num(p.get(0)));
                String id = NodeCrypto.hash("snapshot" + b.hash + snapshots.size() + now()).substring(0, 34);
                JsonObject s = new JsonObject();
                s.addProperty("filterId", id);
                s.add("height", hex(b.number));
                s.addProperty("merkleRoot", b.merkle);
                s.addProperty("date", now());
                s.addProperty("archived", false);
                snapshots.put(id, s);
                return new JsonPrimitive(id);
            }
            case "archive_querySnapshotExist":
                return new JsonPrimitive(snapshots.containsKey(str(p, 0)));
            case "archive_checkSnapshot":
                snapshot(str(p, 0));
                return new JsonPrimitive(true);
            case "archive_deleteSnapshot":
                snapshots.remove(snapshot(str(p, 0)).get("filterId").getAsString());
                return new JsonPrimitive(true);
            case "archive_listSnapshot": {
                JsonArray a = new JsonArray();
                snapshots.values().forEach(a::add);
                return a;
            }
            case "archive_readSnapshot":
                return snapshot(str(p, 0));
            case "archive_archive":
            case "archive_restore": {
                JsonObject s = snapshot(str(p, 0));
                boolean archive = m.equals("archive_archive");
                if (s.get("archived").getAsBoolean() == archive) {
                    throw new RpcError(-32602, str(p, 0) + (archive ? " is already archived" : " is not archived"));
                }
                s.addProperty("archived", archive);
                if (!bool(p.get(1))) {
                    pending.add(str(p, 0));
                }
                return new JsonPrimitive(true);
            }
            case "archive_restoreAll":
                for (JsonObject s : snapshots.values()) {
                    if (s.get("archived").getAsBoolean() && !bool(p.get(0))) {
                        pending.add(s.get("filterId").getAsString());
                    }
                    s.addProperty("archived", false);
                }
                return new JsonPrimitive(true);
            case "archive_queryArchiveExist":
                return snapshot(str(p, 0)).get("archived");
            case "archive_pending": {
                // asynchronous archive/restore calls are reported once, then count as done
                JsonArray a = new JsonArray();
                pending.forEach(a::add);
                pending.clear();
                return a;
            }
            case "mq_register": {
                JsonObject meta = obj(p, 0);
                String q = NodeCrypto.text(meta, "queueName", "");
                q = q.isEmpty() ? ns + "_queue_" + (queues.size() + 1) : q;
                if (queues.containsKey(q)) {
                    throw new RpcError(-32602, "queue " + q + " already registered");
                }
                exchanger = exchanger == null ? ns + "_exchanger" : exchanger;
                queues.put(q, meta);
                JsonObject o = new JsonObject();
                o.addProperty("queueName", q);
                o.addProperty("exchangerName", exchanger);
                return o;
            }
            case "mq_unRegister":
                if (!str(p, 1).equals(exchanger) || queues.remove(str(p, 0)) == null) {
                    throw new RpcError(-32602, "queue " + str(p, 0) + " not registered on " + str(p, 1));
                }
                return new JsonPrimitive(true);
            case "mq_getAllQueueNames": {
                JsonArray a = new JsonArray();
                queues.keySet().forEach(a::add);
                return a;
            }
            case "mq_informNormal":
                brokers.add(str(p, 0));
                return new JsonPrimitive(true);
            case "mq_getExchangerName":
                if (exchanger == null) {
                    throw new RpcError(-32001, "no exchanger");
                }
                return new JsonPrimitive(exchanger);
            case "mq_deleteExchanger":
                if (!str(p, 0).equals(exchanger) || !queues.isEmpty()) {
                    throw new RpcError(-32602, "exchanger " + str(p, 0) + " not found or still has queues");
                }
                exchanger = null;
                return new JsonPrimitive(true);
            case "radar_registerContract": {
                JsonObject o = obj(p, 0);
                String a = norm(o.get("address").getAsString());
                contract(a);
                radar.put(a, compile(o.get("source").getAsString()).getAsJsonArray("types"));
                return radar.get(a);
            }
            case "sub_getAllSubscription":
                return node.events().list();
            default:
                throw new RpcError(-32601, "method " + m + " not found");
        }
    }

    // ---- transactions ----

    private JsonElement submit(JsonObject j, String kind, boolean isPrivate) throws RpcError {
        long t0 = System.nanoTime();
        boolean deploy = kind.equals("deploy");
        String need = NodeCrypto.needHash(j, deploy);
        Tx t = new Tx();
        t.kind = kind;
        t.hash = NodeCrypto.hash(need);
        t.from = norm(NodeCrypto.text(j, "from", ""));
        t.to = deploy ? "0x0" : norm(NodeCrypto.text(j, "to", "0x0"));
        t.payload = NodeCrypto.text(j, "payload", "");
        t.value = NodeCrypto.isValueTx(j) ? new BigInteger(NodeCrypto.text(j, "value", "0")) : null;
        t.timestamp = j.get("timestamp").getAsLong();
        t.nonce = j.get("nonce").getAsLong();
        t.opcode = Integer.parseInt(NodeCrypto.text(j, "opcode", "0"));
        t.vmType = NodeCrypto.text(j, "vmType", "EVM");
        t.fullExtra = NodeCrypto.text(j, "extra", "");
        t.extra = t.fullExtra;
        if (t.fullExtra.startsWith("{")) {
            JsonObject ex = JsonParser.parseString(t.fullExtra).getAsJsonObject();
            if (ex.has("__privateData__")) {
                t.priv = ex.remove("__privateData__").getAsJsonObject();
                t.extra = ex.toString();
            }
        }
        String signer = NodeCrypto.signer(need, NodeCrypto.text(j, "signature", ""));
        String err = signer == null || !signer.equals(t.from) ? "invalid signature"
                : isPrivate && t.priv == null ? "private transaction without __privateData__" : check(t);
        boolean simulate = bool(j.get("simulate"));
        if (err != null) {
            if (!simulate) {
                t.time = now();
                t.invalidMsg = err;
                discarded.add(t);
            }
            throw new RpcError(-32002, err);
        }
        if (txs.containsKey(t.hash)) {
            String msg = "duplicate transaction " + t.hash + " is already on chain";
            throw new RpcError(-32007, msg, msg);
        }
        Block b = newBlock(Collections.singletonList(t));
        JsonObject receipt = execute(t, b, simulate);
        t.execNs = System.nanoTime() - t0;
        b.avgTime = t.execNs;
        if (simulate) {
            return receipt;
        }
        blocks.add(b);
        txs.put(t.hash, t);
        (t.priv != null ? privReceipts : receipts).put(t.hash, receipt);
        node.events().publish("block", blockJson(b, false));
        if (t.priv == null) {
            receipt.getAsJsonArray("log").forEach(l -> node.events().publish("logs", l.getAsJsonObject()));
        }
        return new JsonPrimitive(t.hash);
    }

    /** Refusal reason, or null when the transaction can run. */
    private String check(Tx t) {
        Contract c = contracts.get(t.to);
        switch (t.kind) {
            case "send":
                return t.value != null && balance(t.from).compareTo(t.value) < 0 ? "insufficient balance" : null;
            case "invoke":
                return c == null ? "contract " + t.to + " not found"
                        : !c.status.equals("normal") ? "contract " + t.to + " is " + c.status
                        : strip(code(t)).length() < 8 ? "payload has no method selector" : null;
            case "maintain":
                if (c == null || c.status.equals("destroyed")) {
                    return "contract " + t.to + " not found";
                }
                if (!c.creator.equals(t.from)) {
                    return "only the creator may maintain " + t.to;
                }
                return t.opcode == 1 || t.opcode == 5 || t.opcode == 2 && c.status.equals("normal")
                        || t.opcode == 3 && c.status.equals("frozen") ? null
                        : "opcode " + t.opcode + " not allowed on a " + c.status + " contract";
            default:
                return null;
        }
    }

    private JsonObject execute(Tx t, Block b, boolean simulate) {
        String address = t.to;
        String ret = "0x";
        JsonArray logs = new JsonArray();
        String code = code(t);
        if (t.kind.equals("send") && t.value != null && !simulate) {
            balances.put(t.from, balance(t.from).subtract(t.value));
            balances.put(t.to, balance(t.to).add(t.value));
        } else if (t.kind.equals("deploy")) {
            String seed = t.from + t.nonce;
            address = "0x" + Hex.toHexString(NodeCrypto.keccak(seed.getBytes(StandardCharsets.UTF_8))).substring(24);
            ret = code;
            if (!simulate) {
                Contract c = new Contract();
                c.creator = t.from;
                c.code = code;
                c.createTime = b.writeTime;
                contracts.put(address, c);
            }
        } else if (t.kind.equals("invoke")) {
            String hex = strip(code);
            ret = "0x" + hex.substring(8);
            JsonObject log = new JsonObject();
            log.addProperty("address", address);
            JsonArray topics = new JsonArray();
            topics.add("0x" + "0".repeat(56) + hex.substring(0, 8));
            log.add("topics", topics);
            log.addProperty("data", ret);
            log.addProperty("blockNumber", b.number);
            log.addProperty("blockHash", b.hash);
            log.addProperty("txHash", t.hash);
            log.addProperty("txIndex", 0);
            log.addProperty("index", 0);
            logs.add(log);
        } else if (t.kind.equals("maintain") && !simulate) {
            Contract c = contracts.get(t.to);
            if (t.opcode == 1) {
                c.code = code;
            }
            c.status = t.opcode == 2 ? "frozen" : t.opcode == 5 ? "destroyed" : "normal";
        } else if (!t.kind.equals("maintain")) {
            address = "0x0";
        }
        JsonObject r = new JsonObject();
        r.addProperty("version", "1.0");
        r.addProperty("txHash", t.hash);
        r.addProperty("vmType", t.vmType);
        r.addProperty("contractAddress", address);
        r.addProperty("ret", ret);
        r.add("log", logs);
        return r;
    }

    /** The code or call data the transaction runs: the private payload for a private one. */
    private static String code(Tx t) {
        return t.priv != null ? NodeCrypto.text(t.priv, "payload", "") : t.payload;
    }

    private JsonObject txJson(Tx t, boolean priv) {
        JsonObject o = new JsonObject();
        o.addProperty("version", "1.0");
        o.addProperty("hash", t.hash);
        if (t.block != null && t.invalidMsg.isEmpty()) {
            o.add("blockNumber", hex(t.block.number));
            o.addProperty("blockHash", t.block.hash);
            o.add("txIndex", hex(t.index));
        }
        o.addProperty("from", t.from);
        o.addProperty("to", t.to);
        o.addProperty("amount", t.value == null ? BigInteger.ZERO : t.value);
        if (t.value == null) {
            o.addProperty("payload", priv ? code(t) : t.payload);
        }
        o.addProperty("timestamp", t.timestamp);
        o.addProperty("nonce", t.nonce);
        o.addProperty("extra", priv ? t.fullExtra : t.extra);
        o.addProperty("vmType", t.vmType);
        o.add("executeTime", hex(t.execNs));
        o.addProperty("invalid", !t.invalidMsg.isEmpty());
        o.addProperty("invalidMsg", t.invalidMsg);
        return o;
    }

    private JsonArray txArray(Collection<Tx> l) {
        JsonArray a = new JsonArray();
        l.forEach(t -> a.add(txJson(t, false)));
        return a;
    }

    private Tx find(String hash) throws RpcError {
        String h = norm(hash);
        Tx t = txs.get(h);
        for (int i = discarded.size() - 1; t == null && i >= 0; i--) {
            t = discarded.get(i).hash.equals(h) ? discarded.get(i) : null;
        }
        if (t == null) {
            throw new RpcError(-32001, "transaction " + h + " not found");
        }
        return t;
    }

    private static List<Tx> txsIn(List<Block> bs, Predicate<Tx> keep) {
        List<Tx> l = new ArrayList<>();
        bs.forEach(b -> b.txs.stream().filter(keep).forEach(l::add));
        return l;
    }

    private static List<Tx> byTime(Collection<Tx> src, JsonObject q) {
        BigInteger from = big(q.get("startTime"));
        BigInteger to = big(q.get("endTime"));
        List<Tx> l = new ArrayList<>();
        for (Tx t : src) {
            BigInteger at = BigInteger.valueOf(t.block != null && t.invalidMsg.isEmpty() ? t.block.writeTime : t.time);
            if (at.compareTo(from) >= 0 && at.compareTo(to) <= 0) {
                l.add(t);
            }
        }
        return l;
    }

    /**
     * Transactions of blocks minBlkNumber..maxBlkNumber touching address (all when empty), after
     * (next) or before (prev) position blkNumber/txIndex, that position included when containCurrent;
     * "separated" of them skipped, then pageSize taken; returned in chain order.
     */
    private List<Tx> page(JsonObject o, boolean next) throws RpcError {
        long blk = num(o.get("blkNumber"));
        long idx = o.get("txIndex").getAsLong();
        boolean current = bool(o.get("containCurrent"));
        String addr = norm(NodeCrypto.text(o, "address", ""));
        JsonObject r = new JsonObject();
        r.add("from", o.get("minBlkNumber"));
        r.add("to", o.get("maxBlkNumber"));
        List<Tx> all = txsIn(range(r), t -> addr.equals("0x") || t.from.equals(addr) || t.to.equals(addr));
        List<Tx> side = new ArrayList<>();
        for (Tx t : all) {
            int cmp = t.block.number != blk ? Long.compare(t.block.number, blk) : Long.compare(t.index, idx);
            if (next ? cmp > 0 || cmp == 0 && current : cmp < 0 || cmp == 0 && current) {
                side.add(t);
            }
        }
        if (!next) {
            Collections.reverse(side);
        }
        int from = Math.min(side.size(), o.get("separated").getAsInt());
        List<Tx> l = new ArrayList<>(side.subList(from, Math.min(side.size(), from + o.get("pageSize").getAsInt())));
        if (!next) {
            Collections.reverse(l);
        }
        return l;
    }

    // ---- blocks ----

    private Block newBlock(List<Tx> list) {
        Block b = new Block();
        Block last = blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
        b.number = blocks.size();
        b.parent = last == null ? ZERO_HASH : last.hash;
        b.writeTime = Math.max(now(), last == null ? 0 : last.writeTime + 1);
        b.txs = list;
        StringBuilder hashes = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            list.get(i).block = b;
            list.get(i).index = i;
            hashes.append(list.get(i).hash);
        }
        b.merkle = NodeCrypto.hash(hashes.toString());
        b.hash = NodeCrypto.hash(b.number + b.parent + b.merkle + b.writeTime);
        return b;
    }

    private JsonObject blockJson(Block b, boolean plain) {
        JsonObject o = new JsonObject();
        o.addProperty("version", "1.0");
        o.add("number", hex(b.number));
        o.addProperty("hash", b.hash);
        o.addProperty("parentHash", b.parent);
        o.addProperty("writeTime", b.writeTime);
        o.add("avgTime", hex(b.avgTime));
        o.add("txcounts", hex(b.txs.size()));
        o.addProperty("merkleRoot", b.merkle);
        if (!plain) {
            o.add("transactions", txArray(b.txs));
        }
        return o;
    }

    private long height() {
        return blocks.size() - 1;
    }

    private Block block(long n) throws RpcError {
        if (n < 0 || n > height()) {
            throw new RpcError(-32602, "block " + n + " not found");
        }
        return blocks.get((int) n);
    }

    private Block blockByHash(String hash) throws RpcError {
        for (Block b : blocks) {
            if (b.hash.equals(norm(hash))) {
                return b;
            }
        }
        throw new RpcError(-32602, "block " + hash + " not found");
    }

    /** Blocks from..to of {"from","to"}; "" and "latest" mean the latest block. */
    private List<Block> range(JsonObject o) throws RpcError {
        long from = num(o.get("from"));
        long to = num(o.get("to"));
        if (from > to) {
            throw new RpcError(-32602, "invalid block range " + from + ".." + to);
        }
        return blocks.subList((int) block(from).number, (int) block(to).number + 1);
    }

    private List<Block> blocksByTime(JsonObject q) {
        BigInteger from = big(q.get("startTime"));
        BigInteger to = big(q.get("endTime"));
        List<Block> l = new ArrayList<>();
        for (Block b : blocks) {
            BigInteger at = BigInteger.valueOf(b.writeTime);
            if (at.compareTo(from) >= 0 && at.compareTo(to) <= 0) {
                l.add(b);
            }
        }
        return l;
    }

    // ---- contracts, accounts, snapshots ----

    private Contract contract(String address) throws RpcError {
        Contract c = contracts.get(norm(address));
        if (c == null) {
            throw new RpcError(-32001, "contract " + address + " not found");
        }
        return c;
    }

    private JsonArray deployedBy(String account) {
        JsonArray a = new JsonArray();
        contracts.forEach((addr, c) -> {
            if (c.creator.equals(norm(account))) {
                a.add(addr);
            }
        });
        return a;
    }

    private BigInteger balance(String account) {
        return balances.getOrDefault(account, START_BALANCE);
    }

    private JsonObject snapshot(String id) throws RpcError {
        JsonObject s = snapshots.get(id);
        if (s == null) {
            throw new RpcError(-32602, "snapshot " + id + " not found");
        }
        return s;
    }

    /**
     * Stand-in compiler: no real compilation. Each "contract|library|interface Name" found by regex
     * gives types[i] = Name, bin[i] = "0x" + hex of that contract's source text, abi[i] = the JSON
     * text of its "function f(type a, ...) ... returns (type)" entries as ABI function items.
     */
    private static JsonObject compile(String src) throws RpcError {
        Matcher m = Pattern.compile("\\b(?:contract|library|interface)\\s+(\\w+)").matcher(src);
        List<Integer> starts = new ArrayList<>();
        JsonArray types = new JsonArray();
        while (m.find()) {
            starts.add(m.start());
            types.add(m.group(1));
        }
        if (starts.isEmpty()) {
            throw new RpcError(-32602, "no contract found in source");
        }
        JsonArray abis = new JsonArray();
        JsonArray bins = new JsonArray();
        Pattern fn = Pattern.compile("function\\s+(\\w+)\\s*\\(([^)]*)\\)([^{;]*)");
        for (int i = 0; i < starts.size(); i++) {
            String seg = src.substring(starts.get(i), i + 1 < starts.size() ? starts.get(i + 1) : src.length());
            JsonArray abi = new JsonArray();
            Matcher f = fn.matcher(seg);
            while (f.find()) {
                JsonObject item = new JsonObject();
                item.addProperty("type", "function");
                item.addProperty("name", f.group(1));
                item.add("inputs", abiParams(f.group(2)));
                Matcher r = Pattern.compile("returns\\s*\\(([^)]*)\\)").matcher(f.group(3));
                item.add("outputs", abiParams(r.find() ? r.group(1) : ""));
                abi.add(item);
            }
            abis.add(abi.toString());
            bins.add("0x" + Hex.toHexString(seg.getBytes(StandardCharsets.UTF_8)));
        }
        JsonObject o = new JsonObject();
        o.add("abi", abis);
        o.add("bin", bins);
        o.add("types", types);
        return o;
    }

    private static JsonArray abiParams(String list) {
        JsonArray a = new JsonArray();
        for (String part : list.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                JsonObject p = new JsonObject();
                p.addProperty("name", w.length > 1 ? w[w.length - 1] : "");
                p.addProperty("type", w[0]);
                a.add(p);
            }
        }
        return a;
    }

    // ---- parameter helpers ----

    private static JsonObject obj(JsonArray p, int i) {
        return p.get(i).getAsJsonObject();
    }

    private static String str(JsonArray p, int i) {
        return p.get(i).getAsString();
    }

    private static boolean bool(JsonElement e) {
        return e != null && !e.isJsonNull() && Boolean.parseBoolean(e.getAsString());
    }

    private static BigInteger big(JsonElement e) {
        return new BigInteger(e.getAsString());
    }

    /** A block number: decimal, "0x" hex, or ""/"latest"/absent for the latest. */
    private long num(JsonElement e) {
        String s = e == null || e.isJsonNull() ? "" : e.getAsString();
        return s.isEmpty() || s.equals("latest") ? height()
                : s.startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
    }

    private static JsonPrimitive hex(long n) {
        return new JsonPrimitive("0x" + Long.toHexString(n));
    }

    private static String strip(String h) {
        return h.startsWith("0x") ? h.substring(2) : h;
    }

    /** Lowercase with "0x". */
    private static String norm(String h) {
        return "0x" + strip(h.toLowerCase());
    }

    private static long now() {
        Instant n = Instant.now();
        return n.getEpochSecond() * 1_000_000_000L + n.getNano();
    }
}
