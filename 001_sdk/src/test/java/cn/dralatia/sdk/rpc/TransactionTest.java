/*
 * Signs transactions and sends them through DralatiaAPI to the shared stub node. One fresh EC key
 * per class signs most of them. The tests cover synchronous, asynchronous (future and handler) and
 * batch sending, JSON round trips, private transactions, refusals, duplicates, polling limits,
 * parameter checks and simulation. Most assertions rely on the receipt's hash being "0x" plus the
 * locally computed transaction hash. A transaction signed by a key other than its from account is
 * refused with -32002.
 */
package cn.dralatia.sdk.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.dralatia.sdk.Handler.AsyncHandler;
import cn.dralatia.sdk.NodeTestSupport;
import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.exception.ParamErrorException;
import cn.dralatia.sdk.rpc.Transaction.PrivateTransaction;
import cn.dralatia.sdk.rpc.Transaction.Transaction;
import cn.dralatia.sdk.rpc.base.MethodType;
import cn.dralatia.sdk.rpc.base.VMType;
import cn.dralatia.sdk.rpc.returns.ReceiptReturn;
import cn.dralatia.sdk.rpc.utils.ByteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class TransactionTest extends NodeTestSupport {
    private static final String TO = "0x000000000000000000000000000000000000000b";
    /**
     * Created once in setUp; from is derived from this key's address, so transactions signed with
     * it carry a matching sender.
     */
    private static ECPriv key;
    private static String from;

    @BeforeClass
    public static void setUp() throws Exception {
        key = DralatiaAPI.newAccount();
        from = "0x" + ByteUtil.toHexString(key.getAddressByte());
    }

    /**
     * Signs in place and returns the same object, so a transaction can be built, signed and passed
     * inline.
     */
    private static Transaction signed(Transaction tx) throws Exception {
        tx.sign(key);
        return tx;
    }

    /**
     * Fetches the node's stored copy of a transaction and parses it as JSON for field checks.
     */
    private static JSONObject stored(String hash) {
        return JSONObject.fromObject(api.getTxByHash(hash).getResult());
    }

    @Test
    public void signAndSendSync() throws Exception {
        // The account JSON is encrypted with "pw", and sign(account, "pw") decrypts it back to the
        // same key, so txs[1] is also sent from from.
        String account = DralatiaAPI.encryptAccount(key, "pw");
        String sm2 = DralatiaAPI.newAccountRawSM2();
        String sm2From = JSONObject.fromObject(sm2).getString("address");
        // Covers a value transfer (numeric amount) and a payload call, each signed once with an EC
        // key and once with an SM2 key.
        Transaction[] txs = {new Transaction(from, TO, 7, false), new Transaction(from, TO, "0x1234", false),
                new Transaction(sm2From, TO, 8, false), new Transaction(sm2From, TO, "0x5678", false)};
        txs[0].sign(key);
        txs[1].sign(account, "pw");
        txs[2].signWithSM2(sm2);
        txs[3].signWithSM2(sm2);
        for (Transaction tx : txs) {
            // The node's hash of the signed transaction must equal the local one; otherwise the
            // receipt polling below would look for the wrong hash.
            assertEquals("0x" + tx.getHash(), api.getSignHash(tx).getResult());
            ReceiptReturn receipt = api.sendTx(tx);
            assertEquals("0x" + tx.getHash(), receipt.getTxHash());
            JSONObject t = stored(receipt.getTxHash());
            assertEquals(tx.getFrom(), t.getString("from"));
            // A value transfer has a null payload, which the node stores as "" together with the
            // amount; a payload call is stored with amount 0.
            assertEquals(tx.getPayload() == null ? "" : tx.getPayload(), t.optString("payload"));
            assertEquals(tx.getPayload() == null ? tx.getValue().longValue() : 0, t.getLong("amount"));
        }
    }

    @Test
    public void sendAsyncAsFutureAndWithHandler() throws Exception {
        Transaction tx = signed(new Transaction(from, TO, 3, false));
        // Without a handler, sendAsyncTx returns a future whose result is cast to ReceiptReturn;
        // the 10-second limit keeps a lost reply from hanging the test.
        assertEquals("0x" + tx.getHash(), ((ReceiptReturn) api.sendAsyncTx(tx).get(10, TimeUnit.SECONDS)).getTxHash());

        Transaction tx2 = signed(new Transaction(from, TO, "0x99", false));
        CompletableFuture<ReceiptReturn> done = new CompletableFuture<>();
        // Both callbacks complete one future, so the test waits in a single place; onFailed turns
        // the receipt's error into a failed get.
        api.sendAsyncTx(tx2, new AsyncHandler() {
            public void onSuccess(ReceiptReturn r) {
                done.complete(r);
            }

            public void onFailed(ReceiptReturn r) {
                done.completeExceptionally(new AssertionError(r.getError()));
            }
        });
        assertEquals("0x" + tx2.getHash(), done.get(10, TimeUnit.SECONDS).getTxHash());
    }

    @Test
    public void sendBatchInOrder() throws Exception {
        // The middle transaction has no to address and carries code, so it is a deployment; the
        // types list must give DEPLOYCONTRACT at the same index.
        ArrayList<Transaction> txs = new ArrayList<>(Arrays.asList(signed(new Transaction(from, TO, 1, false)),
                signed(new Transaction(from, "0x6080", false)), signed(new Transaction(from, TO, "0x01", false))));
        ArrayList<MethodType> types = new ArrayList<>(Arrays.asList(MethodType.SENDTX, MethodType.DEPLOYCONTRACT, MethodType.SENDTX));
        ArrayList<ReceiptReturn> receipts = api.sendBatch(txs, types);
        assertEquals(3, receipts.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("0x" + txs.get(i).getHash(), receipts.get(i).getTxHash());
        }
        // Only the deployment at index 1 yields a contract address in its receipt.
        assertNotEquals("0x0", receipts.get(1).getContractAddress());
    }

    @Test
    public void jsonFormRoundTripsToAValidTransaction() throws Exception {
        // Four shapes go through the round trip: a value transfer, a payload call, an HVM
        // deployment, and an EVM transfer with the extra string "note".
        Transaction[] txs = {signed(new Transaction(from, TO, 11, false)), signed(new Transaction(from, TO, "0xab", false)),
                signed(new Transaction(from, "0x6080", false, VMType.HVM)),
                signed(new Transaction(from, TO, 12, false, VMType.EVM, "note"))};
        for (int i = 0; i < txs.length; i++) {
            Transaction tx = txs[i];
            // Both serialised forms must rebuild a transaction with the same hash and the same
            // serialised text. The rebuilt copy is then sent, to show it still carries a valid
            // signature.
            Transaction back = Transaction.deSerialize(tx.serlize());
            assertEquals(tx.getHash(), back.getHash());
            assertEquals(tx.serlize(), back.serlize());
            Transaction back2 = Transaction.deSerialize(tx.serlizeByString());
            assertEquals(tx.serlizeByString(), back2.serlizeByString());
            // Index 2 is the deployment, so it goes through deployContract.
            ReceiptReturn receipt = i == 2 ? api.deployContract(back2) : api.sendTx(back2);
            assertEquals("0x" + tx.getHash(), receipt.getTxHash());
        }
    }

    @Test
    public void privateTransactionAndItsQueries() throws Exception {
        PrivateTransaction tx = new PrivateTransaction(from, TO, "0xbeef", false, new String[]{TO});
        tx.sign(key);
        ReceiptReturn receipt = api.sendTx(tx);
        String hash = "0x" + tx.getHash();
        assertEquals(hash, receipt.getTxHash());
        // The three-argument forms of the receipt and transaction queries find the private record.
        // The one-argument receipt query gets -32001, and the stored public copy shows an empty
        // payload in place of "0xbeef".
        assertEquals(hash, JSONObject.fromObject(api.getTransactionReceipt(hash, 0, true).getResult()).getString("txHash"));
        assertEquals(-32001, api.getTransactionReceipt(hash).getRawcode());
        assertEquals("0xbeef", JSONObject.fromObject(api.getTxByHash(hash, 0, true).getResult()).getString("payload"));
        assertEquals("", stored(hash).getString("payload"));

        // This constructor takes an extra JSON string instead of a payload; the private query must
        // return that JSON inside its "extra" field.
        PrivateTransaction withExtra = new PrivateTransaction(from, TO, false, "{\"memo\":\"hi\"}", new String[]{TO});
        withExtra.sign(key);
        String extraHash = api.sendTx(withExtra).getTxHash();
        assertTrue(JSONObject.fromObject(api.getTxByHash(extraHash, 0, true).getResult()).getString("extra").contains("\"memo\":\"hi\""));

        PrivateTransaction forged = new PrivateTransaction(from, TO, "0xbeef", false, new String[]{TO});
        // Signed by a fresh key that does not own from, so the node refuses it.
        forged.sign(DralatiaAPI.newAccount());
        assertEquals(-32002, api.sendTx(forged).getRawcode());
    }

    @Test
    public void refusedTransactionIsFinalAndNotResent() throws Exception {
        Transaction tx = new Transaction(from, TO, 5, false);
        tx.sign(DralatiaAPI.newAccount());
        assertEquals(-32002, api.sendTx(tx).getRawcode());
        String discarded = api.getDiscardTx().getResult();
        // A refused transaction must appear in the discard list exactly once: the first and last
        // positions of its hash agree, and the hash is present. A resend would list it twice.
        assertEquals(discarded.indexOf(tx.getHash()), discarded.lastIndexOf(tx.getHash()));
        assertTrue(discarded.contains(tx.getHash()));
    }

    @Test
    public void duplicateReplyGivesTheHashToPoll() throws Exception {
        Transaction tx = signed(new Transaction(from, TO, 4, false));
        api.sendTx(tx);
        // Sending the same transaction a second time still returns its hash for polling instead of
        // an error, in a single send and, below, at its own position in a batch.
        assertEquals("0x" + tx.getHash(), api.sendTx(tx).getTxHash());
        Transaction other = signed(new Transaction(from, TO, 6, false));
        ArrayList<ReceiptReturn> r = api.sendBatch(new ArrayList<>(Arrays.asList(tx, other)),
                new ArrayList<>(Arrays.asList(MethodType.SENDTX, MethodType.SENDTX)));
        assertEquals("0x" + tx.getHash(), r.get(0).getTxHash());
        assertEquals("0x" + other.getHash(), r.get(1).getTxHash());
    }

    @Test
    public void pollingGivesUpAfterTheConfiguredTimes() throws Exception {
        DralatiaAPI impatient = new DralatiaAPI(NodeTestSupport.properties(
                "firstPollingTimes = 1\nsecondPollingTimes = 0\nresendTimes = 1", node));
        assertEquals(-9998, impatient.sendTx(signed(new Transaction(from, TO, 2, false))).getRawcode());
        // With resendTimes = 0 the SDK gives up with the same code.
        DralatiaAPI noSends = new DralatiaAPI(NodeTestSupport.properties("resendTimes = 0", node));
        assertEquals(-9998, noSends.sendTx(signed(new Transaction(from, TO, 3, false))).getRawcode());
    }

    @Test
    public void batchSizesMustMatch() throws Exception {
        ArrayList<Transaction> one = new ArrayList<>(Arrays.asList(signed(new Transaction(from, TO, 1, false))));
        // One transaction but zero method types: the size mismatch is refused with
        // ParamErrorException.
        assertThrows(ParamErrorException.class, () -> api.sendBatch(one, new ArrayList<>()));
    }

    @Test
    public void simulateAnswersWithoutStoring() throws Exception {
        // The true flag makes this a simulated transaction: a receipt with the hash comes back,
        // but the node keeps no record, so the lookup gets -32001.
        Transaction tx = signed(new Transaction(from, TO, 9, true));
        ReceiptReturn receipt = api.sendTx(tx);
        assertEquals("0x" + tx.getHash(), receipt.getTxHash());
        assertEquals(-32001, api.getTxByHash(receipt.getTxHash()).getRawcode());
    }

    @Test
    public void negativePollingSettingIsRefused() {
        // A negative polling interval is refused while the API is being constructed, before any
        // request is made.
        assertThrows(ParamErrorException.class, () -> new DralatiaAPI(NodeTestSupport.properties("firstPollingInterval = -1", node)));
    }
}
