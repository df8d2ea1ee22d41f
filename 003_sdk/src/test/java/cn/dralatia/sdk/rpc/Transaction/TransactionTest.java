package cn.dralatia.sdk.rpc.Transaction;

import cn.dralatia.sdk.crypto.Algo;
import cn.dralatia.sdk.crypto.ECKey;
import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.crypto.EncryptKey;
import cn.dralatia.sdk.crypto.HashUtil;
import cn.dralatia.sdk.crypto.Version;
import cn.dralatia.sdk.rpc.account.Account;
import cn.dralatia.sdk.rpc.base.APIRequest;
import cn.dralatia.sdk.rpc.base.APIType;
import cn.dralatia.sdk.rpc.base.RPCVersion;
import cn.dralatia.sdk.rpc.base.VMType;
import cn.dralatia.sdk.rpc.params.KeyValueParams;
import cn.dralatia.sdk.rpc.params.ParamsFactory;
import cn.dralatia.sdk.rpc.params.QueryTxParams;
import cn.dralatia.sdk.rpc.utils.ByteUtil;
import cn.dralatia.sdk.sm.sm2.SM2Facade;
import net.sf.json.JSONObject;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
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
        System.setOut(new PrintStream(out, true));
        Transaction tx;
        try {
            tx = new Transaction(FROM, TO, "0x12", false);
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("need hash " + tx.getNeedHashString() + System.lineSeparator()));
        String plainHash = tx.getHash();
        tx.setHasExtra(true);
        tx.setExtra("{\"k\":\"v\"}");
        tx.setNeedHashString();
        assertTrue(tx.getNeedHashString().endsWith("&nonce=0x" + Long.toHexString(tx.getNonce()) + "&extra={\"k\":\"v\"}"));
        assertNotEquals(plainHash, tx.getHash());
        assertEquals(ByteUtil.toHexString(HashUtil.sha3(tx.getNeedHashString().getBytes(StandardCharsets.UTF_8))), tx.getHash());
        assertEquals("{\"k\":\"v\"}", JSONObject.fromObject(tx.serlize()).getString("extra"));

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
        assertEquals(130, sig.length());
        assertTrue(key.verify(ByteUtil.hexStringToBytes(tx.getHash()), new ECKey.ECDSASignature(
                new BigInteger(sig.substring(0, 64), 16), new BigInteger(sig.substring(64, 128), 16), (byte) 0)));
    }

    @Test
    public void signedTransactionsSurviveSerialization() throws Exception {
        ECKey key = new ECKey(new SecureRandom());
        byte[] address = ECKey.computeAddress(key.getPubKey());
        String account = EncryptKey.encryptKey(address, key.getPrivKeyBytes(), "pw", Algo.ECDES);
        String from = ByteUtil.toHexString(address);
        for (Transaction tx : new Transaction[]{new Transaction(from, TO, 7L, false),
                new Transaction(from, TO, "0x1234", false), new Transaction(from, "0x6060", false)}) {
            tx.sign(account, "pw");
            for (String json : new String[]{tx.serlize(), tx.serlizeByString()}) {
                Transaction back = Transaction.deSerialize(json);
                assertEquals(tx.getHash(), back.getHash());
                assertEquals(tx.serlize(), back.serlize());
                String sig = back.getSignature();
                assertTrue(key.verify(ByteUtil.hexStringToBytes(back.getHash()), new ECKey.ECDSASignature(
                        new BigInteger(sig.substring(0, 64), 16), new BigInteger(sig.substring(64, 128), 16), (byte) 0)));
            }
        }
    }

    @Test
    public void sm2AccountAndSignature() throws Exception {
        String[] pair = SM2Facade.generateKeyPair();
        String encrypted = new Account(pair[0], pair[3], "pw", Version.V3, Algo.SMDES).toString();
        JSONObject enc = JSONObject.fromObject(encrypted);
        assertTrue(enc.getBoolean("privateKeyEncrypted"));
        assertNotEquals(pair[3], enc.getString("privateKey"));
        JSONObject plain = JSONObject.fromObject(Account.decodeAccount(encrypted, "pw"));
        assertEquals(pair[3], plain.getString("privateKey"));
        assertEquals(ByteUtil.toHexString(ECKey.computeAddress(ByteUtil.hexStringToBytes(pair[0]))), plain.getString("address"));
        try {
            Account.decodeAccount(encrypted, "wrong");
            fail("wrong password accepted");
        } catch (Exception expected) {
        }

        Transaction tx = new Transaction(plain.getString("address"), TO, 5L, false, VMType.EVM, "x");
        tx.signWithSM2(encrypted, "pw");
        String sig = tx.getSignature();
        assertTrue(sig.startsWith("01" + pair[0].toLowerCase()));
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        SM2Signer verifier = new SM2Signer();
        verifier.init(false, new ECPublicKeyParameters(curve.getCurve().decodePoint(ByteUtil.hexStringToBytes(pair[0])),
                new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN())));
        byte[] message = tx.getNeedHashString().getBytes(StandardCharsets.UTF_8);
        verifier.update(message, 0, message.length);
        assertTrue(verifier.verifySignature(ByteUtil.hexStringToBytes(sig.substring(132))));
    }

    @Test
    public void requestAndParamsJson() {
        JSONObject request = JSONObject.fromObject(new APIRequest(RPCVersion.V2_0, "global", APIType.MQ, "register", "[]", 1).serialize());
        assertEquals("global", request.getString("namespace"));
        assertEquals("mq_register", request.getString("method"));
        assertFalse(new APIRequest(RPCVersion.V2_0, APIType.TRANSACTION, "x", "[]", 1).serialize().contains("namespace"));

        KeyValueParams params = new KeyValueParams("n", new BigInteger("123456789012345678901234567890"));
        params.addKeyValue("i", 5);
        params.addKeyValue("b", true);
        String json = ParamsFactory.getParams(params, new QueryTxParams("", TO));
        assertTrue(json.startsWith("[{") && json.endsWith("},{\"from\":\"latest\",\"to\":\"" + TO + "\"}]"));
        assertTrue(json.contains("\"n\":123456789012345678901234567890"));
        assertTrue(json.contains("\"i\":5"));
        assertTrue(json.contains("\"b\":true"));
    }
}
