package cn.dralatia.sdk.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.dralatia.sdk.NodeTestSupport;
import cn.dralatia.sdk.crypto.HashUtil;
import cn.dralatia.sdk.mq.util.MQUtil;
import cn.dralatia.sdk.rpc.params.KeyValueParams;
import cn.dralatia.sdk.rpc.utils.ByteUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import net.sf.json.JSONObject;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class MQTest extends NodeTestSupport {

    /**
     * Register parameters: a queue name plus one routing key, MQBlock, which every queue in these
     * tests uses.
     */
    private static KeyValueParams queue(String name) {
        KeyValueParams p = new KeyValueParams("queueName", name);
        p.addKeyValue("routingkeys", new String[]{"MQBlock"});
        return p;
    }

    @Test
    public void queuesAreRegisteredListedAndRemovedWithTheirExchanger() {
        JSONObject orders = JSONObject.fromObject(api.registerQueue(queue("orders"), 1));
        assertEquals("orders", orders.getString("queueName"));
        String exch = orders.getString("exchangerName");
        // The second queue is expected to join the exchanger of the first rather than get a new
        // one.
        assertEquals(exch, JSONObject.fromObject(api.registerQueue(queue("audit"), 1)).getString("exchangerName"));
        // Registering a queue name that already exists gives null.
        assertNull(api.registerQueue(queue("audit"), 1));
        assertEquals("[\"orders\",\"audit\"]", api.getAllQueueNames(1));
        // informNormal with an empty argument is expected to return the same queue list as
        // getAllQueueNames.
        assertEquals("[\"orders\",\"audit\"]", api.informNormal("", 1));
        assertEquals(exch, api.getExchName(1));
        // Deleting the exchanger while it still has queues gives null; only after both queues are
        // unregistered does the delete return "true".
        assertNull(api.deleteExch(exch, 1));
        assertEquals("true", api.unregisterQueue("orders", exch, "", "", 1));
        // Unregistering a queue that is already gone gives null.
        assertNull(api.unregisterQueue("orders", exch, "", "", 1));
        assertEquals("true", api.unregisterQueue("audit", exch, "", "", 1));
        assertEquals("[]", api.getAllQueueNames(1));
        assertEquals("true", api.deleteExch(exch, 1));
        assertNull(api.getExchName(1));
    }

    @Test
    public void verifyEventChecksTheBodySignatureWithTheCertificatesKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        X500Name name = new X500Name("CN=mq");
        // A self-signed certificate valid from the epoch until one day ahead, so it is current
        // when the event is verified.
        byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(System.currentTimeMillis() + 86_400_000L),
                name, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())).getEncoded();
        String body = "{\"type\":\"MQBlock\",\"number\":3}";
        // NONEwithECDSA signs the given bytes as they are, so the signed message is the
        // HashUtil.sha3 digest of the body, which is what verifyEvent must check against.
        Signature s = Signature.getInstance("NONEwithECDSA");
        s.initSign(kp.getPrivate());
        s.update(HashUtil.sha3(body.getBytes(StandardCharsets.UTF_8)));
        JSONObject event = new JSONObject();
        event.put("body", body);
        event.put("signature", ByteUtil.toHexString(s.sign()));
        event.put("cert", ByteUtil.toHexString(cert));
        assertTrue(MQUtil.verifyEvent(event));
        // Changing the number in the body from 3 to 4 must break the signature.
        event.put("body", body.replace('3', '4'));
        assertFalse(MQUtil.verifyEvent(event));
        event.put("body", body);
        // A certificate of just "00" cannot be parsed, so verification must fail instead of
        // succeeding.
        event.put("cert", "00");
        assertFalse(MQUtil.verifyEvent(event));
    }
}
