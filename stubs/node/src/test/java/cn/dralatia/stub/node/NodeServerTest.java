// Tests of the stand-in for the blockchain node, over HTTP.
package cn.dralatia.stub.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NodeServerTest {
    private static NodeServer node;

    @BeforeClass
    public static void up() throws Exception {
        node = NodeServer.start(0, 0);
    }

    @AfterClass
    public static void down() {
        node.stop();
    }

    private static JsonElement post(String body) throws Exception {
        HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + node.getRpcPort()))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return JsonParser.parseString(HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body());
    }

    private static JsonObject call(String method, String params) throws Exception {
        return post(req(method, params)).getAsJsonObject();
    }

    private static String req(String method, String params) {
        return "{\"jsonrpc\":\"2.0\",\"namespace\":\"global\",\"method\":\"" + method + "\",\"params\":" + params + ",\"id\":1}";
    }

    private static String valueTx(String from, String to, long nonce, String sig) {
        return "[{\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"value\":5,\"timestamp\":1000,\"nonce\":" + nonce
                + ",\"signature\":\"" + sig + "\",\"simulate\":false}]";
    }

    @Test
    public void signedTxIsAcceptedOnceAndItsReceiptComesAfterOneNotReady() throws Exception {
        X9ECParameters k1 = CustomNamedCurves.getByName("secp256k1");
        BigInteger d = new BigInteger("1234567890abcdef1234567890abcdef", 16);
        String from = NodeCrypto.address(k1.getG().multiply(d).getEncoded(false));
        String to = "0x" + "ab".repeat(20);
        String need = "from=" + from + "&to=" + to + "&value=5&timestamp=0x3e8&nonce=0x2a";
        ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
        signer.init(true, new ECPrivateKeyParameters(d, new ECDomainParameters(k1)));
        BigInteger[] rs = signer.generateSignature(NodeCrypto.keccak(need.getBytes(StandardCharsets.UTF_8)));
        String sig = null;
        for (int v = 0; v < 4; v++) {
            String s = String.format("%064x%064x%02x", rs[0], rs[1], v);
            sig = from.equals(NodeCrypto.signer(need, s)) ? s : sig;
        }

        JsonObject sent = call("tx_sendTransaction", valueTx(from, to, 42, sig));
        assertEquals(0, sent.get("code").getAsInt());
        String hash = sent.get("result").getAsString();
        String receipt = "[\"" + hash + "\"]";
        assertEquals(-32001, call("tx_getTransactionReceipt", receipt).get("code").getAsInt());
        assertEquals(hash, call("tx_getTransactionReceipt", receipt).getAsJsonObject("result").get("txHash").getAsString());
        JsonObject dup = call("tx_sendTransaction", valueTx(from, to, 42, sig));
        assertEquals(-32007, dup.get("code").getAsInt());
        assertEquals(hash, dup.get("result").getAsString().split(" ")[2]);
        assertEquals(-32002, call("tx_sendTransaction", valueTx(from, to, 43, sig)).get("code").getAsInt());
    }

    @Test
    public void batchOfOneGetsOneObjectAndLargerBatchAnArray() throws Exception {
        String height = req("block_getChainHeight", "[]");
        assertTrue(post("[" + height + "]").isJsonObject());
        assertEquals(2, post("[" + height + "," + height + "]").getAsJsonArray().size());
    }
}
