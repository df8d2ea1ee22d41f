package cn.dralatia.sdk.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.dralatia.sdk.Handler.AsyncHandler;
import cn.dralatia.sdk.NodeTestSupport;
import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.crypto.HashUtil;
import cn.dralatia.sdk.exception.CompileException;
import cn.dralatia.sdk.exception.ParamErrorException;
import cn.dralatia.sdk.rpc.Transaction.Transaction;
import cn.dralatia.sdk.rpc.function.FuncParamReal;
import cn.dralatia.sdk.rpc.function.FunctionEncode;
import cn.dralatia.sdk.rpc.returns.ReceiptReturn;
import cn.dralatia.sdk.rpc.utils.ByteUtil;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class ContractTest extends NodeTestSupport {
    /**
     * Two contracts, so the node's compile result must name both.
     */
    private static final String SRC = "contract Acc { function add(uint256 a, uint256 b) returns (uint256) { return a+b; } }\n"
            + "contract Lib { function name() returns (string) {} }";
    private static final String ABI = "[{\"type\":\"function\",\"name\":\"add\",\"outputs\":[{\"type\":\"uint256\"},{\"type\":\"uint256\"}]}]";

    /**
     * Completes with the receipt on success and on failure alike, so a failed call still ends the
     * wait and the test inspects its rawcode.
     */
    private static final class Wait extends CompletableFuture<ReceiptReturn> implements AsyncHandler {
        public void onSuccess(ReceiptReturn r) {
            complete(r);
        }

        public void onFailed(ReceiptReturn r) {
            complete(r);
        }

        ReceiptReturn receipt() throws Exception {
            // Waits at most 20 s; if no callback arrives, get throws instead of blocking the test.
            return get(20, TimeUnit.SECONDS);
        }
    }

    private static String from(ECPriv key) {
        return "0x" + ByteUtil.toHexString(key.getAddressByte());
    }

    private static Transaction signed(Transaction tx, ECPriv key) throws Exception {
        tx.sign(key);
        return tx;
    }

    /** Where the stand-in puts a deploy: keccak(from + nonce), last 20 bytes. */
    private static String addressOf(Transaction deploy) {
        // The from string is joined with the nonce's string form and hashed; substring(24) keeps
        // the last 40 hex digits, which are the last 20 bytes.
        return "0x" + ByteUtil.toHexString(HashUtil.sha3((deploy.getFrom() + deploy.getNonce()).getBytes())).substring(24);
    }

    private static String args(long a, long b) throws Exception {
        return FunctionEncode.encodeFunctionConstructor(new FuncParamReal("uint256", a), new FuncParamReal("uint256", b));
    }

    private static String addCall(long a, long b) throws Exception {
        // The selector is the first 8 hex digits (4 bytes) of the sha3 of the signature, followed
        // by the encoded arguments.
        return ByteUtil.toHexString(HashUtil.sha3("add(uint256,uint256)".getBytes())).substring(0, 8) + args(a, b);
    }

    @Test
    public void compileOnTheNodeGivesEachContract() {
        JSONObject c = JSONObject.fromObject(api.compileContract(SRC).getResult());
        assertEquals("[\"Acc\",\"Lib\"]", c.getString("types"));
        assertEquals("add", c.getJSONArray("abi").getJSONArray(0).getJSONObject(0).getString("name"));
        assertFalse(api.compileContract("pragma solidity ^0.4.0;").isSuccess());
    }

    @Test
    public void compileJavaRunsJavacWithTheSdkPathAsSourcePath() throws Exception {
        // A.java uses lib.C, which only exists under the sdk folder, so javac must find it through
        // the source path; this is why lib/C.class also appears in the output. notes.txt sits
        // among the sources and compilation still succeeds.
        Path sdk = Files.createTempDirectory("sdk"), src = Files.createTempDirectory("src"), out = Files.createTempDirectory("out");
        Files.createDirectories(sdk.resolve("lib"));
        Files.write(sdk.resolve("lib/C.java"), "package lib; public class C { public static int one() { return 1; } }".getBytes());
        Files.write(src.resolve("A.java"), "package x; public class A { int f() { return lib.C.one() + new B().g(); } }".getBytes());
        Files.write(src.resolve("B.java"), "package x; class B { int g() { return 2; } }".getBytes());
        Files.write(src.resolve("notes.txt"), "not java".getBytes());
        // On success the call returns the output folder path.
        assertEquals(out.toString(), DralatiaAPI.compileContractJava(sdk.toString(), src.toString(), out.toString()));
        assertTrue(Files.exists(out.resolve("x/A.class")) && Files.exists(out.resolve("x/B.class")) && Files.exists(out.resolve("lib/C.class")));
    }

    @Test
    public void compileJavaRefusesEmptyOrFileFoldersAndReportsJavacFailure() throws Exception {
        String sdk = Files.createTempDirectory("sdk").toString(), out = Files.createTempDirectory("out").toString();
        Path bad = Files.createTempDirectory("bad");
        File file = Files.write(bad.resolve("Bad.java"), "class Bad { int f() { return \"s\"; } }".getBytes()).toFile();
        // The empty sdk folder used as the source folder, and then a plain file, are each expected
        // to raise ParamErrorException.
        for (String dir : new String[]{sdk, file.getPath()}) {
            try {
                DralatiaAPI.compileContractJava(sdk, dir, out);
                fail(dir);
            } catch (ParamErrorException expected) {
                // empty folder, then a file instead of a folder
            }
        }
        // Bad.java returns a string from an int method, so javac fails and CompileException is
        // expected.
        try {
            DralatiaAPI.compileContractJava(sdk, bad.toString(), out);
            fail();
        } catch (CompileException expected) {
            // javac rejected Bad.java
        }
    }

    @Test
    public void deployWithAndWithoutConstructorArgsSyncAsyncAndCallback() throws Exception {
        ECPriv key = DralatiaAPI.newAccount();
        String from = from(key);
        // Taken before deploying, so the creation time can be checked to lie between this and the
        // moment of the check.
        long before = System.currentTimeMillis();
        Transaction plain = signed(new Transaction(from, "0x6060", false), key);
        ReceiptReturn r = api.deployContract(plain);
        assertEquals(addressOf(plain), r.getContractAddress());
        assertEquals("0x" + plain.getHash(), r.getTxHash());
        Transaction withArgs = signed(new Transaction(from, "0x6060", false, new FuncParamReal("uint256", 7), new FuncParamReal("string", "hi")), key);
        assertEquals(addressOf(withArgs), api.deployContract(withArgs).getContractAddress());
        // The stored code is the bytecode followed by the encoded constructor arguments.
        assertEquals("0x6060" + FunctionEncode.encodeFunctionConstructor(new FuncParamReal("uint256", 7), new FuncParamReal("string", "hi")),
                api.getCode(addressOf(withArgs)).getResult());
        Transaction async = signed(new Transaction(from, "0x6061", false, new FuncParamReal("bool", true)), key);
        // deployAsyncContract returns a future whose result must be cast to ReceiptReturn.
        assertEquals(addressOf(async), ((ReceiptReturn) api.deployAsyncContract(async).get(20, TimeUnit.SECONDS)).getContractAddress());
        Transaction callback = signed(new Transaction(from, "0x6062", false), key);
        Wait w = new Wait();
        api.deployAsyncContract(callback, w);
        assertEquals(addressOf(callback), w.receipt().getContractAddress());

        String addr = addressOf(plain);
        // Four deploys from this account, so the count is 0x4 and the list is in deploy order.
        assertEquals("0x4", api.getContractCountByAddr(from).getResult());
        assertEquals(JSONArray.fromObject(new String[]{addr, addressOf(withArgs), addressOf(async), addressOf(callback)}).toString(),
                api.getDeployedList(from).getResult());
        assertEquals(from, api.getCreator(addr).getResult());
        long created = Instant.parse(api.getCreateTime(addr).getResult()).toEpochMilli();
        assertTrue(created >= before && created <= System.currentTimeMillis());
        assertEquals("0x6060", api.getCode(addr).getResult());
        // listenContract is expected to return the contract names found in the source.
        assertEquals("[\"Acc\",\"Lib\"]", api.listenContract(SRC, addr, 1).getResult());
    }

    @Test
    public void invokeSendsSelectorAndArgsAndDecodesTheReturn() throws Exception {
        ECPriv key = DralatiaAPI.newAccount();
        String from = from(key);
        String addr = api.deployContract(signed(new Transaction(from, "0x6060", false), key)).getContractAddress();
        ReceiptReturn r = api.invokeContract(signed(new Transaction(from, addr, addCall(2, 40), false), key), "add", ABI);
        assertEquals("[2,40]", r.getDecodedRet().toString());
        // The decoded log is empty because the ABI has only a function entry, while the raw log
        // carries the contract address and a topic ending in the selector.
        assertEquals("[]", r.getDecodedLog().toString());
        JSONObject log = JSONArray.fromObject(r.getLog()).getJSONObject(0);
        assertEquals(addr, log.getString("address"));
        assertTrue(log.getJSONArray("topics").getString(0).endsWith(addCall(0, 0).substring(0, 8)));
        // Without an ABI only the raw return hex is available, which here is 0x plus the encoded
        // arguments.
        assertEquals("0x" + args(3, 4), api.invokeContract(signed(new Transaction(from, addr, addCall(3, 4), false), key)).getRet());
        assertEquals("0x" + args(5, 6),
                ((ReceiptReturn) api.invokeContractAsync(signed(new Transaction(from, addr, addCall(5, 6), false), key)).get(20, TimeUnit.SECONDS)).getRet());
        assertEquals("[7,8]", ((ReceiptReturn) api.invokeContractAsync(signed(new Transaction(from, addr, addCall(7, 8), false), key), "add", ABI)
                .get(20, TimeUnit.SECONDS)).getDecodedRet().toString());
        Wait w = new Wait();
        api.invokeContractAsync(signed(new Transaction(from, addr, addCall(9, 10), false), key), w);
        assertEquals("0x" + args(9, 10), w.receipt().getRet());
        Wait wd = new Wait();
        api.invokeContractAsync(signed(new Transaction(from, addr, addCall(11, 12), false), key), "add", ABI, wd);
        assertEquals("[11,12]", wd.receipt().getDecodedRet().toString());
        Transaction t = signed(new Transaction(from, addr, addCall(1, 1), false), key);
        // invokeContractReturnTxHash returns the 0x-prefixed hash of the signed transaction.
        assertEquals("0x" + t.getHash(), api.invokeContractReturnTxHash(t).getResult());
    }

    @Test
    public void maintainFreezesAndUnfreezes() throws Exception {
        ECPriv key = DralatiaAPI.newAccount();
        String addr = api.deployContract(signed(new Transaction(from(key), "0x6060", false), key)).getContractAddress();
        // The number 2 freezes the contract and 3 unfreezes it, as the status checks that follow
        // show.
        assertTrue(api.maintainContract(signed(new Transaction(from(key), addr, 2), key)).isSuccess());
        assertEquals("frozen", api.getContractStatus(addr).getResult());
        assertTrue(api.maintainContract(signed(new Transaction(from(key), addr, 3), key)).isSuccess());
        assertEquals("normal", api.getContractStatus(addr).getResult());
    }

    @Test
    public void refusedInvokeEndsAtOnceInAnUndecodedErrorReceipt() throws Exception {
        ECPriv key = DralatiaAPI.newAccount();
        // No contract lives at this address, so the invoke is refused with rawcode -32002 and
        // nothing is decoded; the callback form ends with the same code.
        String none = "0x" + "1".repeat(40);
        ReceiptReturn r = api.invokeContract(signed(new Transaction(from(key), none, addCall(1, 2), false), key), "add", ABI);
        assertEquals(-32002, r.getRawcode());
        assertNull(r.getDecodedRet());
        Wait w = new Wait();
        api.invokeContractAsync(signed(new Transaction(from(key), none, addCall(1, 3), false), key), w);
        assertEquals(-32002, w.receipt().getRawcode());
    }

    @Test
    public void balanceFollowsValueTransfers() throws Exception {
        ECPriv key = DralatiaAPI.newAccount();
        String to = from(DralatiaAPI.newAccount());
        // The balance is 0x-prefixed hex, so the prefix is stripped before parsing in base 16;
        // e.g. 0x0 becomes 0x7 after the transfer.
        BigInteger before = new BigInteger(api.getBalance(to).getResult().substring(2), 16);
        api.sendTx(signed(new Transaction(from(key), to, 7, false), key));
        assertEquals("0x" + before.add(BigInteger.valueOf(7)).toString(16), api.getBalance(to).getResult());
    }
}
