/*
 * Sends three transactions, one per block 1..3, and checks block lookups by number, hash, range
 * and batch. Timing, count and rate queries are checked against the hashes and times captured in
 * setUp. numbers() writes each block's number with a "+" when it carries transactions. A string
 * such as "0x3+ 0x1+" therefore shows both the order of the result and whether transactions were
 * included.
 */
package cn.dralatia.sdk.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.dralatia.sdk.NodeTestSupport;
import cn.dralatia.sdk.rpc.returns.BlockReturn;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class BlockTest extends NodeTestSupport {
    /** Hashes of the three transactions sent, one per block 1..3; the ns window around them. */
    private static final List<String> txs = new ArrayList<>();
    private static BigInteger start, end;

    @BeforeClass
    public static void setUp() throws Exception {
        // Times are in ns (millis × 1,000,000); end adds 1 ms so that a block written in the last
        // millisecond still falls inside the window.
        start = BigInteger.valueOf(System.currentTimeMillis() * 1_000_000L);
        for (int i = 0; i < 3; i++) {
            txs.add(api.sendTx(NodeTestSupport.valueTx()).getTxHash());
        }
        end = BigInteger.valueOf((System.currentTimeMillis() + 1) * 1_000_000L);
    }

    private static String txOf(BlockReturn b) {
        // Hash of the first transaction in the block's transaction JSON; each block here holds
        // exactly one.
        return JSONArray.fromObject(b.getTransactions()).getJSONObject(0).getString("hash");
    }

    private static String numbers(List<BlockReturn> blocks) {
        StringBuilder s = new StringBuilder();
        for (BlockReturn b : blocks) {
            // Appends "+ " or " " after each number, and trim drops the last space, e.g. "0x1+
            // 0x3+ " becomes "0x1+ 0x3+".
            s.append(b.getNumber()).append(b.getTransactions() == null ? " " : "+ ");
        }
        return s.toString().trim();
    }

    @Test
    public void blocksByRangeHashAndNumberHoldTheSentTransactions() {
        BlockReturn latest = api.getLatestBlock();
        assertEquals("0x3", latest.getNumber());
        assertEquals(txs.get(2), txOf(latest));
        ArrayList<BlockReturn> all = api.getBlocks("1", "3");
        for (int i = 0; i < 3; i++) {
            assertEquals(txs.get(i), txOf(all.get(i)));
        }
        // Blocks chain by parent hash: block 2's parent is block 1.
        assertEquals(all.get(0).getHash(), all.get(1).getParentHash());
        // A true flag is expected to leave transactions out, as the plain numbers here and the
        // null transactions from getBlkByHash(h3, true) show.
        assertEquals("0x1 0x2", numbers(api.getBlocks("1", "2", true)));
        String h1 = all.get(0).getHash(), h3 = all.get(2).getHash();
        assertEquals(txs.get(2), txOf(api.getBlkByHash(h3, false)));
        assertNull(api.getBlkByHash(h3, true).getTransactions());
        assertEquals(h1, api.getBlkByNum(BigInteger.ONE, false).getHash());
        assertEquals("0x2", api.getBlkByNum("0x2", true).getNumber());
        ArrayList<String> hashes = new ArrayList<>(Arrays.asList(h3, h1));
        // Batch results keep the order of the request: h3 comes before h1.
        assertEquals("0x3+ 0x1+", numbers(api.getBatchBlkByHash(hashes)));
        assertEquals("0x3 0x1", numbers(api.getBatchBlkByHash(hashes, true)));
        ArrayList<BigInteger> nums = new ArrayList<>(Arrays.asList(BigInteger.ONE, BigInteger.valueOf(3)));
        assertEquals("0x1+ 0x3+", numbers(api.getBatchBlkByNum(nums)));
        assertEquals("0x1 0x3", numbers(api.getBatchBlkByNum(nums, true)));
        // Hex "0x2" and decimal "3" are both accepted as block numbers.
        ArrayList<String> strs = new ArrayList<>(Arrays.asList("0x2", "3"));
        assertEquals("0x2+ 0x3+", numbers(api.getBatchBlkByStrNum(strs)));
        assertEquals("0x2 0x3", numbers(api.getBatchBlkByStrNum(strs, true)));
    }

    @Test
    public void timesCountsAndRatesComeFromTheStoredBlocks() {
        long w1 = JSONObject.fromObject(api.getBlkByNum("1", true).getResult()).getLong("writeTime");
        long w3 = JSONObject.fromObject(api.getBlkByNum("3", true).getResult()).getLong("writeTime");
        // Blocks 1 to 3 span two intervals, so the average is (w3 - w1) / 2 in hex; e.g. a 10 ms
        // span gives 0x5.
        String avg = "0x" + Long.toHexString((w3 - w1) / 2);
        assertEquals(avg, api.getAvgGenTimeByBlkNum("1", "3").getResult());
        assertEquals("{\"sumOfBlocks\":\"0x3\",\"startBlock\":\"0x1\",\"endBlock\":\"0x3\"}",
                api.getBlksByTime(start, end).getResult());
        // The genesis block call is expected to return 0x0.
        assertEquals("0x0", api.getGenesisBlk().getResult());
        assertEquals("0x3", api.getChainHeight().getResult());
        JSONObject tps = JSONObject.fromObject(api.queryTPS(start, end).getResult());
        assertEquals("0x3", tps.getString("totalBlockNum"));
        // Three transactions over the window in seconds (ns / 1e9); e.g. a 2e9 ns window gives
        // 1.5.
        assertEquals(3 / (end.subtract(start).doubleValue() / 1e9), tps.getDouble("txsPerSecond"), 1e-3);
    }

    @Test
    public void unknownBlocksAndReversedRangesAreErrors() {
        assertFalse(api.getBlkByNum("99", false).isSuccess());
        assertFalse(api.getBlkByHash("0x" + "ab".repeat(32), false).isSuccess());
        // A reversed range gives a list holding a single failed entry, not an empty list.
        ArrayList<BlockReturn> reversed = api.getBlocks("3", "1");
        assertEquals(1, reversed.size());
        assertFalse(reversed.get(0).isSuccess());
    }
}
