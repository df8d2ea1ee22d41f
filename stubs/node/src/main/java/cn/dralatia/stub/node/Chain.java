// Stand-in for the blockchain node: its ledger (blocks, transactions, receipts, contracts) and the RPC methods on it.
package cn.dralatia.stub.node;

import static cn.dralatia.stub.node.NodeCrypto.text;

import cn.dralatia.stub.node.NodeServer.RpcError;

import com.google.gson.Gson;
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
import java.util.stream.Collectors;

import org.bouncycastle.util.encoders.Hex;

/**
 * In-memory chain. Block 0 is the genesis block (no transactions); each accepted transaction goes
 * into a block of its own. Times (writeTime, startTime/endTime, executeTime, avgTime, date) are in
 * ns; counts, heights and balances are "0x" hex. Every account starts with a balance of 10^12;
 * value transactions move balance. All checks happen when a transaction is sent (signature,
 * duplicate -32007, balance, contract state, maintain rights; refusals answer -32002 and are kept
 * as discarded transactions), so an accepted one always gets a successful receipt.
 * Contract status: "normal", "frozen", "destroyed"; maintain opcodes 1 upgrade (code = payload),
 * 2 freeze, 3 unfreeze, 5 destroy, by the creator only. Private transactions: the extra's
 * "__privateData__" ({payload, collection, publicSignature}) is kept apart; public queries show the
 * extra without it and the public payload (""), tx_getPrivateTransactionByHash shows both; the
 * private payload is what runs, and the receipt is only for tx_getPrivateTransactionReceipt.
 * Reply shapes the SDK leaves open, chosen here: block_getBlocksByTime {"sumOfBlocks","startBlock","endBlock"};
 * block_queryTPS {"startTime","endTime","totalBlockNum","blocksPerSecond","txsPerSecond"};
 * node_getNodes and node_getNodeStates [{"id","ip","port","rpcport","wsport","namespace","hash",
 * "hostname","status","isPrimary","isvp","blockHeight","blockHash"}]; archive_snapshot gives the snapshot id, listSnapshot and
 * readSnapshot the manifests {"filterId","height","merkleRoot","date","archived"};
 * mq_register {"queueName","exchangerName"}; contract_getCreateTime ISO-8601 text.
 */
final class Chain {
    private static final Gson GSON = new Gson();
    private static final BigInteger START_BALANCE = BigInteger.TEN.pow(12);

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
    private final Map<String, JsonElement> radar = new HashMap<>();
    private String exchanger;
    private String nodeStatus = "NORMAL";

    private static final class Block {
        long number, writeTime, avgTime;
        String hash, parent, merkle;
        List<Tx> txs;
    }

    private static final class Tx {
        String hash, from, to, kind, payload, extra, fullExtra, vmType, invalidMsg = "";
        JsonObject priv;
        BigInteger value;
        long timestamp, nonce, execNs, time;
        int opcode, index;
        Block block;
    }

    private static final class Contract {
        String creator, code, status = "normal";
        long createTime;
    }

    Chain(NodeServer node) {
        this.node = node;
        blocks.add(newBlock(Collections.emptyList()));
    }

    synchronized JsonElement call(String m, JsonArray p, String ns) throws RpcError {
        return GSON.toJsonTree(answer(m, p, ns));
    }

    private Object answer(String m, JsonArray p, String ns) throws RpcError {
        Matcher tx = Pattern.compile("(?:tx|contract)_(send|deploy|invoke|maintain)(Private)?(?:Transaction|Contract)").matcher(m);
        if (tx.matches()) {
            return submit(obj(p, 0), tx.group(1), tx.group(2) != null);
        }
        switch (m) {
            case "tx_getSignHash":
                return NodeCrypto.hash(NodeCrypto.needHash(obj(p, 0), !obj(p, 0).has("to")));
            case "tx_getTransactionReceipt":
            case "tx_getPrivateTransactionReceipt": {
                String h = norm(str(p, 0));
                JsonObject r = (m.contains("Private") ? privReceipts : receipts).get(h);
                // The first query for a hash fails with -32001 even when the receipt exists, and
                // the same receipt is returned from the second query on, whereas a real node
                // answers as soon as the transaction has run.
                need(r != null && !asked.add(h), -32001, "receipt of " + h + " not found or not ready yet");
                return r;
            }
            case "tx_getBatchReceipt":
                return hashes(obj(p, 0)).stream().map(receipts::get).filter(r -> r != null)
                        .collect(Collectors.toList());
            case "tx_getTransactions":
                return txArray(txsIn(range(obj(p, 0)), t -> true));
            case "tx_getDiscardTransactions":
                return txArray(discarded);
            case "tx_getTransactionByHash":
                return txJson(find(str(p, 0)), false);
            case "tx_getPrivateTransactionByHash": {
                Tx t = find(str(p, 0));
                need(t.priv != null, -32001, t.hash + " is not a private transaction");
                return txJson(t, true);
            }
            case "tx_getBatchTransactions": {
                List<Tx> l = new ArrayList<>();
                for (String h : hashes(obj(p, 0))) {
                    l.add(find(h));
                }
                return txArray(l);
            }
            case "tx_getTransactionByBlockHashAndIndex":
            case "tx_getTransactionByBlockNumberAndIndex":
                return txJson(block(m.contains("Hash"), p.get(0)).txs.get((int) num(p.get(1))), false);
            case "tx_getBlockTransactionCountByHash":
            case "tx_getBlockTransactionCountByNumber":
                return hex(block(m.endsWith("Hash"), p.get(0)).txs.size());
            case "tx_getTransactionsCount":
                return hex(txs.size());
            case "tx_getTxAvgTimeByBlockNumber":
                return hex((long) txsIn(range(obj(p, 0)), t -> true).stream().mapToLong(t -> t.execNs).average().orElse(0));
            case "tx_getTransactionsCountByContractAddr":
            case "tx_getTransactionsCountByMethodID": {
                JsonObject o = obj(p, 0);
                String a = norm(o.get("address").getAsString());
                boolean extra = bool(o.get("txExtra"));
                String id = strip(text(o, "methodID", ""));
                return hex(txsIn(range(o), t -> t.to.equals(a) && (!extra || !t.extra.isEmpty())
                        && strip(code(t)).startsWith(id)).size());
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
            case "contract_getStatus":
            case "contract_getCreator": {
                Contract c = contract(str(p, 0));
                return m.endsWith("Code") ? c.code : m.endsWith("Status") ? c.status : c.creator;
            }
            case "contract_getContractCountByAddr":
                return hex(deployedBy(str(p, 0)).size());
            case "contract_getCreateTime":
                return Instant.ofEpochSecond(0, contract(str(p, 0)).createTime).toString();
            case "contract_getDeployedList":
                return deployedBy(str(p, 0));
            case "account_getBalance":
                return "0x" + balance(norm(str(p, 0))).toString(16);
            case "block_latestBlock":
                return blockJson(blocks.get(blocks.size() - 1), false);
            case "block_getBlocks":
                return blockArray(range(obj(p, 0)), bool(obj(p, 0).get("isPlain")));
            case "block_getBlockByHash":
            case "block_getBlockByNumber":
                return blockJson(block(m.endsWith("Hash"), p.get(0)), p.size() > 1 && bool(p.get(1)));
            case "block_getBatchBlocksByHash":
            case "block_getBatchBlocksByNumber": {
                List<Block> l = new ArrayList<>();
                for (JsonElement e : obj(p, 0).getAsJsonArray(m.contains("Hash") ? "hashes" : "numbers")) {
                    l.add(block(m.contains("Hash"), e));
                }
                return blockArray(l, p.size() > 1 && bool(obj(p, 1).get("isPlain")));
            }
            case "block_getAvgGenerateTimeByBlockNumber": {
                List<Block> l = range(obj(p, 0));
                return hex(l.size() < 2 ? 0 : (l.get(l.size() - 1).writeTime - l.get(0).writeTime) / (l.size() - 1));
            }
            case "block_getBlocksByTime": {
                List<Block> l = blocksByTime(obj(p, 0));
                return json("sumOfBlocks", hex(l.size()), "startBlock", l.isEmpty() ? null : hex(l.get(0).number),
                        "endBlock", l.isEmpty() ? null : hex(l.get(l.size() - 1).number));
            }
            case "block_queryTPS": {
                JsonObject q = obj(p, 0);
                List<Block> l = blocksByTime(q);
                double secs = Math.max(1, big(q.get("endTime")).subtract(big(q.get("startTime"))).longValue()) / 1e9;
                return json("startTime", q.get("startTime"), "endTime", q.get("endTime"), "totalBlockNum", hex(l.size()),
                        "blocksPerSecond", l.size() / secs, "txsPerSecond", l.stream().mapToLong(b -> b.txs.size()).sum() / secs);
            }
            case "block_getGenesisBlock":
                return hex(blocks.get(0).number);
            case "block_getChainHeight":
                return hex(height());
            case "node_getNodes":
            case "node_getNodeStates": {
                return Collections.singletonList(json("id", 1, "ip", "127.0.0.1", "port", node.getRpcPort(),
                        "rpcport", node.getRpcPort(), "wsport", node.getWsPort(), "namespace", ns, "hash", node.getNodeHash(),
                        "hostname", "node1", "status", nodeStatus, "isPrimary", true, "isvp", true,
                        "blockHeight", hex(height()), "blockHash", blocks.get(blocks.size() - 1).hash));
            }
            case "node_getNodeHash":
                return node.getNodeHash();
            case "node_delNode":
            case "node_disconnectVP":
            case "node_deleteNVP":
            case "node_deleteVP": {
                String h = strip(obj(p, 0).get("nodehash").getAsString());
                need(h.equalsIgnoreCase(node.getNodeHash()), -32602, "node " + h + " not found");
                // Removing or disconnecting only changes the reported status and publishes an
                // event; nothing else in this class reads nodeStatus, so the node goes on
                // answering calls.
                nodeStatus = m.equals("node_disconnectVP") ? "DISCONNECTED" : "DELETED";
                node.events().publish("systemStatus", json("module", "p2p", "subType", m.substring(5), "errorCode", 0,
                        "message", "node " + h + " " + nodeStatus.toLowerCase(), "date", now()));
                return nodeStatus;
            }
            case "archive_snapshot": {
                Block b = block(false, p.get(0));
                // No ledger state is copied: the snapshot is only the manifest stored below, and
                // its id is a hash of the block hash, snapshot count and time, cut to 34
                // characters.
                String id = NodeCrypto.hash("snapshot" + b.hash + snapshots.size() + now()).substring(0, 34);
                snapshots.put(id, json("filterId", id, "height", hex(b.number), "merkleRoot", b.merkle, "date", now(),
                        "archived", false));
                return id;
            }
            case "archive_querySnapshotExist":
                return snapshots.containsKey(str(p, 0));
            case "archive_checkSnapshot":
                return snapshot(str(p, 0)) != null;
            case "archive_deleteSnapshot":
                snapshots.remove(snapshot(str(p, 0)).get("filterId").getAsString());
                return true;
            case "archive_listSnapshot":
                return snapshots.values();
            case "archive_readSnapshot":
                return snapshot(str(p, 0));
            case "archive_queryArchiveExist":
                return snapshot(str(p, 0)).get("archived");
            case "archive_archive":
            case "archive_restore": {
                JsonObject s = snapshot(str(p, 0));
                boolean archive = m.equals("archive_archive");
                need(s.get("archived").getAsBoolean() != archive, -32602, str(p, 0) + " is already in that state");
                // Archiving and restoring only flip this flag; no block data is moved or read
                // back, unlike a real archive.
                s.addProperty("archived", archive);
                if (!bool(p.get(1))) {
                    pending.add(str(p, 0));
                }
                return true;
            }
            case "archive_restoreAll":
                for (JsonObject s : snapshots.values()) {
                    if (s.get("archived").getAsBoolean() && !bool(p.get(0))) {
                        pending.add(s.get("filterId").getAsString());
                    }
                    s.addProperty("archived", false);
                }
                return true;
            case "archive_pending": {
                // asynchronous archive/restore calls are reported once, then count as done
                List<String> a = new ArrayList<>(pending);
                pending.clear();
                return a;
            }
            case "mq_register": {
                String q = text(obj(p, 0), "queueName", "");
                q = q.isEmpty() ? ns + "_queue_" + (queues.size() + 1) : q;
                need(!queues.containsKey(q), -32602, "queue " + q + " already registered");
                exchanger = exchanger == null ? ns + "_exchanger" : exchanger;
                // No queue is created on any message broker; the queue lives only in this map, and
                // nothing is ever sent to it.
                queues.put(q, obj(p, 0));
                return json("queueName", q, "exchangerName", exchanger);
            }
            case "mq_unRegister":
                need(str(p, 1).equals(exchanger) && queues.remove(str(p, 0)) != null, -32602,
                        "queue " + str(p, 0) + " not registered on " + str(p, 1));
                return true;
            case "mq_getAllQueueNames":
                return queues.keySet();
            case "mq_informNormal":
                // the broker is told of every registered queue
                return queues.keySet();
            case "mq_getExchangerName":
            case "mq_deleteExchanger":
                need(exchanger != null && (m.endsWith("Name") || str(p, 0).equals(exchanger) && queues.isEmpty()),
                        -32602, "no such exchanger, or it still has queues");
                exchanger = m.endsWith("Exchanger") ? null : exchanger;
                return m.endsWith("Exchanger") ? true : exchanger;
            case "radar_registerContract": {
                String a = norm(obj(p, 0).get("address").getAsString());
                contract(a);
                // No contract is analysed: the radar entry is just the type names that the regex
                // compiler below finds in the source.
                radar.put(a, compile(obj(p, 0).get("source").getAsString()).get("types"));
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
        String need = NodeCrypto.needHash(j, kind.equals("deploy"));
        Tx t = new Tx();
        t.kind = kind;
        t.hash = NodeCrypto.hash(need);
        t.from = norm(text(j, "from", ""));
        t.to = kind.equals("deploy") ? "0x0" : norm(text(j, "to", "0x0"));
        t.payload = text(j, "payload", "");
        t.value = NodeCrypto.isValueTx(j) ? new BigInteger(text(j, "value", "0")) : null;
        t.timestamp = j.get("timestamp").getAsLong();
        t.nonce = j.get("nonce").getAsLong();
        t.opcode = Integer.parseInt(text(j, "opcode", "0"));
        t.vmType = text(j, "vmType", "EVM");
        t.fullExtra = text(j, "extra", "");
        t.extra = t.fullExtra;
        if (t.fullExtra.startsWith("{")) {
            JsonObject ex = JsonParser.parseString(t.fullExtra).getAsJsonObject();
            if (ex.has("__privateData__")) {
                t.priv = ex.remove("__privateData__").getAsJsonObject();
                t.extra = ex.toString();
            }
        }
        String signer = NodeCrypto.signer(need, text(j, "signature", ""));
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
        if (t.kind.equals("send")) {
            return t.value != null && balance(t.from).compareTo(t.value) < 0 ? "insufficient balance" : null;
        }
        if (t.kind.equals("invoke")) {
            return c == null ? "contract " + t.to + " not found" : !c.status.equals("normal") ? "contract " + t.to + " is "
                    + c.status : strip(code(t)).length() < 8 ? "payload has no method selector" : null;
        }
        if (t.kind.equals("maintain")) {
            return c == null || c.status.equals("destroyed") ? "contract " + t.to + " not found"
                    : !c.creator.equals(t.from) ? "only the creator may maintain " + t.to
                    : t.opcode == 1 || t.opcode == 5 || t.opcode == 2 && c.status.equals("normal")
                    || t.opcode == 3 && c.status.equals("frozen") ? null
                    : "opcode " + t.opcode + " not allowed on a " + c.status + " contract";
        }
        return null;
    }

    /** Applies the transaction (unless simulated) and gives its receipt. */
    private JsonObject execute(Tx t, Block b, boolean simulate) {
        String address = t.kind.equals("send") ? "0x0" : t.to;
        String ret = "0x";
        String code = code(t);
        JsonArray logs = new JsonArray();
        if (t.kind.equals("send") && t.value != null && !simulate) {
            balances.put(t.from, balance(t.from).subtract(t.value));
            balances.put(t.to, balance(t.to).add(t.value));
        } else if (t.kind.equals("deploy")) {
            byte[] seed = (t.from + t.nonce).getBytes(StandardCharsets.UTF_8);
            address = "0x" + Hex.toHexString(NodeCrypto.keccak(seed)).substring(24);
            ret = code;
            if (!simulate) {
                Contract c = new Contract();
                c.creator = t.from;
                c.code = code;
                c.createTime = b.writeTime;
                contracts.put(address, c);
            }
        } else if (t.kind.equals("invoke")) {
            // No contract code runs here. The return value is the call data after its 4-byte
            // selector, and the single log carries that selector right-aligned in a 32-byte topic;
            // for example, payload 0x12345678ab returns 0xab with topic "0x" + 56 zeros +
            // "12345678".
            String hex = strip(code);
            ret = "0x" + hex.substring(8);
            logs.add(json("address", address, "topics", GSON.toJsonTree(new String[]{"0x" + "0".repeat(56) + hex.substring(0, 8)}),
                    "data", ret, "blockNumber", b.number, "blockHash", b.hash, "txHash", t.hash, "txIndex", 0, "index", 0));
        } else if (t.kind.equals("maintain") && !simulate) {
            Contract c = contracts.get(t.to);
            c.code = t.opcode == 1 ? code : c.code;
            c.status = t.opcode == 2 ? "frozen" : t.opcode == 5 ? "destroyed" : "normal";
        }
        return json("version", "1.0", "txHash", t.hash, "vmType", t.vmType, "contractAddress", address, "ret", ret,
                "log", logs);
    }

    /** The code or call data the transaction runs: the private payload for a private one. */
    private static String code(Tx t) {
        return t.priv != null ? text(t.priv, "payload", "") : t.payload;
    }

    private JsonObject txJson(Tx t, boolean priv) {
        boolean on = t.block != null && t.invalidMsg.isEmpty();
        JsonObject o = json("version", "1.0", "hash", t.hash, "blockNumber", on ? hex(t.block.number) : null,
                "blockHash", on ? t.block.hash : null, "txIndex", on ? hex(t.index) : null, "from", t.from, "to", t.to,
                "amount", t.value == null ? BigInteger.ZERO : t.value,
                "payload", t.value != null ? null : priv ? code(t) : t.payload, "timestamp", t.timestamp,
                "nonce", t.nonce, "extra", priv ? t.fullExtra : t.extra, "vmType", t.vmType, "executeTime", hex(t.execNs),
                "invalid", !on, "invalidMsg", t.invalidMsg);
        o.entrySet().removeIf(e -> e.getValue().isJsonNull());
        return o;
    }

    private List<JsonObject> txArray(Collection<Tx> l) {
        return l.stream().map(t -> txJson(t, false)).collect(Collectors.toList());
    }

    private Tx find(String hash) throws RpcError {
        String h = norm(hash);
        Tx t = txs.get(h);
        for (int i = discarded.size() - 1; t == null && i >= 0; i--) {
            t = discarded.get(i).hash.equals(h) ? discarded.get(i) : null;
        }
        need(t != null, -32001, "transaction " + h + " not found");
        return t;
    }

    private static List<String> hashes(JsonObject o) {
        List<String> l = new ArrayList<>();
        o.getAsJsonArray("hashes").forEach(e -> l.add(norm(e.getAsString())));
        return l;
    }

    private static List<Tx> txsIn(List<Block> bs, Predicate<Tx> keep) {
        return bs.stream().flatMap(b -> b.txs.stream()).filter(keep).collect(Collectors.toList());
    }

    private static List<Tx> byTime(Collection<Tx> src, JsonObject q) {
        return src.stream().filter(t -> inTime(q, t.block != null && t.invalidMsg.isEmpty() ? t.block.writeTime : t.time))
                .collect(Collectors.toList());
    }

    private static boolean inTime(JsonObject q, long at) {
        BigInteger a = BigInteger.valueOf(at);
        return a.compareTo(big(q.get("startTime"))) >= 0 && a.compareTo(big(q.get("endTime"))) <= 0;
    }

    /**
     * Transactions of blocks minBlkNumber..maxBlkNumber touching address (all when empty), after
     * (next) or before (prev) position blkNumber/txIndex, that position included when containCurrent;
     * "separated" of them skipped, then pageSize taken; returned in chain order.
     */
    private List<Tx> page(JsonObject o, boolean next) throws RpcError {
        long blk = num(o.get("blkNumber"));
        long idx = o.get("txIndex").getAsLong();
        String addr = norm(text(o, "address", ""));
        List<Tx> side = txsIn(range(json("from", o.get("minBlkNumber"), "to", o.get("maxBlkNumber"))), t -> {
            int cmp = t.block.number != blk ? Long.compare(t.block.number, blk) : Long.compare(t.index, idx);
            return (addr.equals("0x") || t.from.equals(addr) || t.to.equals(addr))
                    && (cmp == 0 ? bool(o.get("containCurrent")) : cmp > 0 == next);
        });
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
        b.parent = last == null ? "0x" + "0".repeat(64) : last.hash;
        b.writeTime = Math.max(now(), last == null ? 0 : last.writeTime + 1);
        b.txs = list;
        for (int i = 0; i < list.size(); i++) {
            list.get(i).block = b;
            list.get(i).index = i;
        }
        b.merkle = NodeCrypto.hash(list.stream().map(t -> t.hash).collect(Collectors.joining()));
        b.hash = NodeCrypto.hash(b.number + b.parent + b.merkle + b.writeTime);
        return b;
    }

    private JsonObject blockJson(Block b, boolean plain) {
        JsonObject o = json("version", "1.0", "number", hex(b.number), "hash", b.hash, "parentHash", b.parent,
                "writeTime", b.writeTime, "avgTime", hex(b.avgTime), "txcounts", hex(b.txs.size()), "merkleRoot", b.merkle);
        if (!plain) {
            o.add("transactions", GSON.toJsonTree(txArray(b.txs)));
        }
        return o;
    }

    private List<JsonObject> blockArray(List<Block> l, boolean plain) {
        return l.stream().map(b -> blockJson(b, plain)).collect(Collectors.toList());
    }

    private long height() {
        return blocks.size() - 1;
    }

    /** The block of the given hash, or of the given number. */
    private Block block(boolean byHash, JsonElement e) throws RpcError {
        long n = byHash ? -1 : num(e);
        for (Block b : blocks) {
            if (byHash ? b.hash.equals(norm(e.getAsString())) : b.number == n) {
                return b;
            }
        }
        throw new RpcError(-32602, "block " + e + " not found");
    }

    /** Blocks from..to of {"from","to"}; "" and "latest" mean the latest block. */
    private List<Block> range(JsonObject o) throws RpcError {
        long from = block(false, o.get("from")).number;
        long to = block(false, o.get("to")).number;
        need(from <= to, -32602, "invalid block range " + from + ".." + to);
        return blocks.subList((int) from, (int) to + 1);
    }

    private List<Block> blocksByTime(JsonObject q) {
        return blocks.stream().filter(b -> inTime(q, b.writeTime)).collect(Collectors.toList());
    }

    // ---- contracts, accounts, snapshots ----

    private Contract contract(String address) throws RpcError {
        Contract c = contracts.get(norm(address));
        need(c != null, -32001, "contract " + address + " not found");
        return c;
    }

    private List<String> deployedBy(String account) {
        return contracts.keySet().stream().filter(a -> contracts.get(a).creator.equals(norm(account)))
                .collect(Collectors.toList());
    }

    private BigInteger balance(String account) {
        return balances.getOrDefault(account, START_BALANCE);
    }

    private JsonObject snapshot(String id) throws RpcError {
        JsonObject s = snapshots.get(id);
        need(s != null, -32602, "snapshot " + id + " not found");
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
        List<String> types = new ArrayList<>();
        while (m.find()) {
            starts.add(m.start());
            types.add(m.group(1));
        }
        need(!starts.isEmpty(), -32602, "no contract found in source");
        List<String> abis = new ArrayList<>();
        List<String> bins = new ArrayList<>();
        starts.add(src.length());
        for (int i = 0; i + 1 < starts.size(); i++) {
            String seg = src.substring(starts.get(i), starts.get(i + 1));
            JsonArray abi = new JsonArray();
            Matcher f = Pattern.compile("function\\s+(\\w+)\\s*\\(([^)]*)\\)([^{;]*)").matcher(seg);
            while (f.find()) {
                Matcher r = Pattern.compile("returns\\s*\\(([^)]*)\\)").matcher(f.group(3));
                abi.add(json("type", "function", "name", f.group(1), "inputs", abiParams(f.group(2)),
                        "outputs", abiParams(r.find() ? r.group(1) : "")));
            }
            abis.add(abi.toString());
            bins.add("0x" + Hex.toHexString(seg.getBytes(StandardCharsets.UTF_8)));
        }
        return json("abi", GSON.toJsonTree(abis), "bin", GSON.toJsonTree(bins), "types", GSON.toJsonTree(types));
    }

    private static JsonArray abiParams(String list) {
        JsonArray a = new JsonArray();
        for (String part : list.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                a.add(json("name", w.length > 1 ? w[w.length - 1] : "", "type", w[0]));
            }
        }
        return a;
    }

    // ---- helpers ----

    /** A JSON object of key/value pairs; values are JSON elements, strings, numbers, booleans or null. */
    static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    private static void need(boolean ok, int code, String message) throws RpcError {
        if (!ok) {
            throw new RpcError(code, message);
        }
    }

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

    private static String hex(long n) {
        return "0x" + Long.toHexString(n);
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
