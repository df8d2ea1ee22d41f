/*
 * setUp builds a fixed history on the shared node: one value transfer, one deployment, three
 * contract invokes and one refused transfer. hashes keeps the five accepted hashes in send order,
 * so index i is the i-th accepted transaction. start and end bracket the whole setUp in
 * nanoseconds for the time-range queries. The tests then compare hash, block, receipt, count, time
 * and paging queries against this list, and the block counts expect each transaction alone in its
 * block.
 */
package cn.dralatia.sdk.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.dralatia.sdk.NodeTestSupport;
import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.rpc.Transaction.KVExtra;
import cn.dralatia.sdk.rpc.Transaction.Transaction;
import cn.dralatia.sdk.rpc.base.VMType;
import cn.dralatia.sdk.rpc.returns.ReceiptReturn;
import cn.dralatia.sdk.rpc.utils.ByteUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** Queries over a chain of: a value tx, a deploy, two invokes of method a (one with extra), one of b; one refused tx. */
public class TxQueryTest extends NodeTestSupport {
    private static final String TO = "0x000000000000000000000000000000000000000b";
    /**
     * contract is the deployment receipt's address; refused is "0x" plus the local hash of the
     * transaction signed by the wrong key.
     */
    private static String from, contract, refused;
    private static final List<String> hashes = new ArrayList<>();
    /**
     * Nanoseconds since the epoch, taken just before the first send and just after the last one.
     */
    private static BigInteger start, end;

    @BeforeClass
    public static void setUp() throws Exception {
        ECPriv key = DralatiaAPI.newAccount();
        from = "0x" + ByteUtil.toHexString(key.getAddressByte());
        start = now();
        Transaction value = new Transaction(from, TO, 5, false);
        value.sign(key);
        hashes.add(api.sendTx(value).getTxHash());
        Transaction deploy = new Transaction(from, "0x6080", false);
        deploy.sign(key);
        ReceiptReturn deployed = api.deployContract(deploy);
        hashes.add(deployed.getTxHash());
        contract = deployed.getContractAddress();
        for (String payload : new String[]{"0xaaaaaaaa01", "0xaaaaaaaa02", "0xbbbbbbbb03"}) {
            // Only the second invoke carries a KVExtra. Two payloads start with the 4-byte method
            // id 0xaaaaaaaa and one starts with 0xbbbbbbbb.
            Transaction invoke = payload.endsWith("2") ? new Transaction(from, contract, payload, false, VMType.EVM, new KVExtra())
                    : new Transaction(from, contract, payload, false);
            invoke.sign(key);
            hashes.add(api.invokeContract(invoke).getTxHash());
        }
        Transaction bad = new Transaction(from, TO, 1, false);
        bad.sign(DralatiaAPI.newAccount());
        // The hash is taken from the local transaction because the node refuses it.
        refused = "0x" + bad.getHash();
        api.sendTx(bad);
        end = now();
    }

    private static BigInteger now() {
        java.time.Instant n = java.time.Instant.now();
        // Combines seconds and nanos into one count; for example, 2 seconds and 5 nanos give
        // 2_000_000_005.
        return BigInteger.valueOf(n.getEpochSecond()).multiply(BigInteger.valueOf(1_000_000_000L)).add(BigInteger.valueOf(n.getNano()));
    }

    private static List<String> hashesOf(String txArray) {
        List<String> l = new ArrayList<>();
        for (Object t : JSONArray.fromObject(txArray)) {
            l.add(((JSONObject) t).getString("hash"));
        }
        return l;
    }

    private static long hex(String h) {
        // Drops the "0x" prefix and parses base 16, so "0x1f" gives 31; the value must fit in a
        // long.
        return Long.parseLong(h.substring(2), 16);
    }

    @Test
    public void queriesByHashAndBlock() throws Exception {
        // Starting from block 1 with an empty second argument lists all five accepted transactions
        // in send order.
        assertEquals(hashes, hashesOf(api.getTx("1", "").getResult()));
        JSONObject tx = JSONObject.fromObject(api.getTxByHash(hashes.get(2)).getResult());
        assertEquals(contract, tx.getString("to"));
        assertEquals(hashes.subList(1, 3), hashesOf(api.getBatchTxByHash(new ArrayList<>(hashes.subList(1, 3))).getResult()));
        String blkHash = tx.getString("blockHash");
        int blkNum = (int) hex(tx.getString("blockNumber"));
        assertEquals(hashes.get(2), JSONObject.fromObject(api.getTxByBlkHashAndIdx(blkHash, 0).getResult()).getString("hash"));
        assertEquals(hashes.get(2), JSONObject.fromObject(api.getTxByBlkNumAndIdx(blkNum, 0).getResult()).getString("hash"));
        // The block holding the first invoke contains exactly one transaction.
        assertEquals("0x1", api.getBlkTxCountByHash(blkHash).getResult());
        assertEquals("0x1", api.getBlkTxCountByNum(String.valueOf(blkNum)).getResult());
        assertEquals(hashes.get(3), api.getTransactionReceipt(hashes.get(3)).getTxHash());
        ArrayList<ReceiptReturn> receipts = api.getBatchTxReceipt(new ArrayList<>(hashes.subList(3, 5)));
        assertEquals(hashes.get(3), receipts.get(0).getTxHash());
        assertEquals(hashes.get(4), receipts.get(1).getTxHash());
        // The discard list holds only the refused transaction, not the accepted ones.
        assertEquals(Arrays.asList(refused), hashesOf(api.getDiscardTx().getResult()));

        long sum = 0;
        for (Object t : JSONArray.fromObject(api.getTx("2", "3").getResult())) {
            sum += hex(((JSONObject) t).getString("executeTime"));
        }
        // The node's average over blocks 2 to 3 must equal the sum of their execute times divided
        // by 2; the delta of 1 allows for integer rounding.
        assertEquals(sum / 2, hex(api.getTxAvgTimeByBlkNum(2, 3).getResult()), 1);
        // a mistake the node checks: a hash never sent, an index past the block's transactions
        assertEquals(-32001, api.getTxByHash("0x" + "0".repeat(64)).getRawcode());
        assertEquals(-32602, api.getTxByBlkNumAndIdx(blkNum, 1).getRawcode());
    }

    @Test
    public void countsTimesAndPages() {
        assertEquals(5, hex(api.getTxCount().getResult()));
        // All three invokes target the contract; with the true flag the count drops to 1.
        assertEquals(3, hex(api.getTxCountByContractAddr("1", "latest", contract, false).getResult()));
        assertEquals(1, hex(api.getTxCountByContractAddr("1", "latest", contract, true).getResult()));
        // Two payloads begin with the method id 0xaaaaaaaa.
        assertEquals(2, hex(api.getTxCountByMethodID("1", "latest", contract, "0xaaaaaaaa").getResult()));
        // Five transactions fall between start and end; the refused one is not counted here.
        assertEquals(5, hex(api.getTxsCountByTime(start, end).getResult()));
        assertEquals(hashes, hashesOf(api.getTxByTime(start, end).getResult()));
        // The range begins at end, after every send, so it must be empty.
        assertEquals(0, JSONArray.fromObject(api.getTxByTime(end, end.add(BigInteger.TEN)).getResult()).size());
        assertEquals(Arrays.asList(refused), hashesOf(api.getDiscardTxByTime(start, end).getResult()));
        // The next page from block 1 with a limit of 2 yields the deployment and the first invoke.
        // The previous page filtered by contract yields the three invokes, in send order.
        assertEquals(hashes.subList(1, 3), hashesOf(api.getNextPageTxs("1", 0, "1", "latest", 0, 2, false, "").getResult()));
        assertEquals(hashes.subList(2, 5), hashesOf(api.getPrevPageTxs("5", 0, "1", "latest", 0, 3, true, contract).getResult()));
    }
}
