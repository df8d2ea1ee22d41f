/*
 * Tests Transaction's hash string, hash and JSON forms, signing through ECPriv, and the JSON built
 * by APIRequest, KeyValueParams and ParamsFactory. FROM and TO are fixed 20-byte hex addresses.
 */
package cn.dralatia.sdk.rpc.Transaction;

import cn.dralatia.sdk.crypto.ECKey;
import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.crypto.HashUtil;
import cn.dralatia.sdk.rpc.base.APIRequest;
import cn.dralatia.sdk.rpc.base.APIType;
import cn.dralatia.sdk.rpc.base.RPCVersion;
import cn.dralatia.sdk.rpc.base.VMType;
import cn.dralatia.sdk.rpc.params.KeyValueParams;
import cn.dralatia.sdk.rpc.params.ParamsFactory;
import cn.dralatia.sdk.rpc.params.QueryTxParams;
import cn.dralatia.sdk.rpc.utils.ByteUtil;
import net.sf.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import static org.junit.Assert.*;

public class TransactionTest {
    private static final String FROM = "0x000000000000000000000000000000000000000a";
    private static final String TO = "0x000000000000000000000000000000000000000b";

    @Test
    public void needHashStringFollowsFields() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The constructor prints a "need hash" line, so System.out is swapped for a buffer and
        // restored in finally even if construction throws.
        System.setOut(new PrintStream(out, true));
        Transaction tx;
        try {
            tx = new Transaction(FROM, TO, "0x12", false);
        } finally {
            System.setOut(old);
        }
        // The printed line must match getNeedHashString exactly, followed by the platform line
        // separator.
        assertTrue(out.toString().contains("need hash " + tx.getNeedHashString() + System.lineSeparator()));
        String plainHash = tx.getHash();
        tx.setHasExtra(true);
        tx.setExtra("{\"k\":\"v\"}");
        // After turning on extra, setNeedHashString must be called to rebuild the string. Extra
        // then follows nonce, and the hash changes to the hex Keccak of the string's UTF-8 bytes.
        tx.setNeedHashString();
        assertTrue(tx.getNeedHashString().endsWith("&nonce=0x" + Long.toHexString(tx.getNonce()) + "&extra={\"k\":\"v\"}"));
        assertNotEquals(plainHash, tx.getHash());
        assertEquals(ByteUtil.toHexString(HashUtil.sha3(tx.getNeedHashString().getBytes(StandardCharsets.UTF_8))), tx.getHash());
        assertEquals("{\"k\":\"v\"}", JSONObject.fromObject(tx.serlize()).getString("extra"));

        // The deploy constructor takes no receiver: its hash string shows to=0x0 and ends with the
        // VM type, which also appears as vmType in both JSON forms.
        Transaction deploy = new Transaction(FROM, "0x12", false, VMType.HVM);
        assertTrue(deploy.getNeedHashString().startsWith("from=" + FROM + "&to=0x0&value=0x12&"));
        assertTrue(deploy.getNeedHashString().endsWith("&vmtype=HVM"));
        assertEquals("HVM", JSONObject.fromObject(deploy.serlize()).getString("vmType"));
        assertTrue(deploy.serlizeByString().endsWith(",\"vmType\": \"HVM\"}"));
    }

    @Test
    public void signWithECPrivGoesThroughSignECKey() throws Exception {
        ECKey key = new ECKey(new SecureRandom());
        boolean[] called = {false};
        // The anonymous subclass records that sign(ECPriv) goes through sign(ECKey), so overriding
        // the latter affects both.
        Transaction tx = new Transaction(ByteUtil.toHexString(ECKey.computeAddress(key.getPubKey())), TO, "0x12", false) {
            @Override
            public void sign(ECKey ecKey) throws Exception {
                called[0] = true;
                super.sign(ecKey);
            }
        };
        tx.sign(new ECPriv(key));
        assertTrue(called[0]);
        String sig = tx.getSignature();
        // 130 hex digits hold r (0–63), s (64–127) and a last byte; verify gets r and s with a
        // zero last byte.
        assertEquals(130, sig.length());
        assertTrue(key.verify(ByteUtil.hexStringToBytes(tx.getHash()), new ECKey.ECDSASignature(
                new BigInteger(sig.substring(0, 64), 16), new BigInteger(sig.substring(64, 128), 16), (byte) 0)));
    }

    @Test
    public void requestAndParamsJson() {
        // APIType.MQ with "register" must become mq_register, and namespace appears only when
        // given.
        JSONObject request = JSONObject.fromObject(new APIRequest(RPCVersion.V2_0, "global", APIType.MQ, "register", "[]", 1).serialize());
        assertEquals("global", request.getString("namespace"));
        assertEquals("mq_register", request.getString("method"));
        assertFalse(new APIRequest(RPCVersion.V2_0, APIType.TRANSACTION, "x", "[]", 1).serialize().contains("namespace"));

        // The 30-digit BigInteger must come out as a bare JSON number, not text.
        KeyValueParams params = new KeyValueParams("n", new BigInteger("123456789012345678901234567890"));
        params.addKeyValue("i", 5);
        params.addKeyValue("b", true);
        String json = ParamsFactory.getParams(params, new QueryTxParams("", TO));
        // An empty from becomes "latest", and getParams puts the params objects in one array in
        // order; serlizeByString adds a space after each colon.
        assertTrue(json.startsWith("[{") && json.endsWith("},{\"from\":\"latest\",\"to\":\"" + TO + "\"}]"));
        assertTrue(json.contains("\"n\":123456789012345678901234567890"));
        assertTrue(json.contains("\"i\":5"));
        assertTrue(json.contains("\"b\":true"));
        assertEquals("{\"from\": \"latest\",\"to\": \"" + TO + "\"}", new QueryTxParams("", TO).serlizeByString());
    }
}
