/*
 * Builds a throwaway P-256 certificate set once per class, then starts a NodeServer per test and
 * checks through DralatiaAPI that each connection mode succeeds with matching certificates and
 * fails with mismatched ones. Success reads as raw code 0, a TLS trust failure as -9999 and a
 * rejected certificate or TCert as -32099. Each test stops its node in finally, so a failed
 * assertion does not leave it running.
 */
package cn.dralatia.sdk;

import static cn.dralatia.sdk.NodeTestSupport.properties;
import static cn.dralatia.sdk.NodeTestSupport.valueTx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cn.dralatia.sdk.exception.CertPathException;
import cn.dralatia.sdk.rpc.DralatiaAPI;
import cn.dralatia.sdk.rpc.returns.ReceiptReturn;
import cn.dralatia.stub.node.NodeServer;

import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** HTTPS with client certificates, TCert mode and CFCA mode against the stand-in node. */
public class ConnectionModeTest {
    private static String dir;

    /** P-256 PEM files: name.key, name.pub, name.pem (cert signed by ca; ca and other self-signed). */
    @BeforeClass
    public static void certs() throws Exception {
        // The trailing slash lets paths be built by plain concatenation of dir and a file name.
        dir = Files.createTempDirectory("certs") + "/";
        KeyPair ca = issue("ca", null);
        issue("server", ca);
        issue("client", ca);
        issue("unique", ca);
        issue("other", null);
    }

    private static KeyPair issue(String name, KeyPair ca) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair k = g.generateKeyPair();
        long now = System.currentTimeMillis();
        // With no issuer the certificate is self-signed under its own name; otherwise the issuer
        // is CN=ca. The current millisecond is the serial, and validity runs from one minute ago
        // to one day ahead.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + (ca == null ? name : "ca")),
                BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 86_400_000), new X500Name("CN=" + name), k.getPublic());
        // A critical constraint that marks only self-signed certificates as CAs, so ca and other
        // can anchor trust and the issued ones cannot.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca == null));
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        // The private key is written as unencrypted PKCS#8 (null encryptor), and the certificate
        // is signed by the issuer's key, or by its own key when self-signed.
        Object[][] files = {{"key", new JcaPKCS8Generator(k.getPrivate(), null)}, {"pub", k.getPublic()},
                {"pem", b.build(new JcaContentSignerBuilder("SHA256withECDSA").build((ca == null ? k : ca).getPrivate()))}};
        for (Object[] f : files) {
            try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(dir + name + "." + f[0]))) {
                w.writeObject(f[1]);
            }
        }
        return k;
    }

    private static String certMode(boolean cfca, String ecert) {
        // The ECert varies with ecert, but its private key is always client.key, so passing other
        // pairs other.pem with a key that does not match it.
        return "sendTcert = true\nuseCFCA = " + cfca + "\necertPath = " + dir + ecert + ".pem\necertPriPath = " + dir
                + "client.key\nuniquePrivPath = " + dir + "unique.key\nuniquePubPath = " + dir + "unique.pub";
    }

    @Test
    public void httpsWithClientCertificate() throws Exception {
        NodeServer node = NodeServer.start(0, 0, "global", dir + "server.key", dir + "server.pem", dir + "ca.pem");
        try {
            // tlsca ends at dir, so each client below appends a different trust anchor file.
            String tls = "https = true\ntlspeerCert = " + dir + "client.pem\ntlspeerPriv = " + dir + "client.key\ntlsca = " + dir;
            DralatiaAPI api = new DralatiaAPI(properties(tls + "ca.pem", node));
            ReceiptReturn sent = api.sendTx(valueTx());
            assertEquals(0, sent.getRawcode());
            assertEquals(sent.getTxHash(), api.getTransactionReceipt(sent.getTxHash()).getTxHash());
            // A client trusting only the unrelated other.pem cannot verify the node's ca-signed
            // certificate and gets -9999.
            assertEquals(-9999, new DralatiaAPI(properties(tls + "other.pem", node)).getTxCount().getRawcode());
        } finally {
            node.stop();
        }
    }

    @Test
    public void tcertModeFetchesATCertPerNodeAndSignsEveryRequest() throws Exception {
        NodeServer node = NodeServer.start(0, 0);
        try {
            // TCert mode with no ecertPath fails in the constructor, before any request.
            CertPathException e = assertThrows(CertPathException.class, () -> new DralatiaAPI(properties("sendTcert = true", node)));
            assertEquals("Ecert Path is null,please check ecertpath!", e.getMessage());
            DralatiaAPI api = new DralatiaAPI(properties(certMode(false, "client"), node));
            assertEquals(0, api.sendTx(valueTx()).getRawcode());
            // A TCert for node 1 built from the other key pair makes the next request fail, while
            // the unique pair set as uniquePrivPath succeeds.
            api.setTCert(1, api.getTCert(dir + "other.pub", dir + "other.key", 1));
            assertEquals(-32099, api.getTxCount().getRawcode());
            api.setTCert(1, api.getTCert(dir + "unique.pub", dir + "unique.key", 1));
            assertEquals(0, api.getTxCount().getRawcode());
            api.setTCert(1, api.getTCert(dir + "other.pub", dir + "other.key", 1));
            // Unsetting node 1's TCert after a bad one was installed brings requests back to
            // success.
            api.unSetTCert(1);
            assertEquals(0, api.getTxCount().getRawcode());
        } finally {
            node.stop();
        }
    }

    @Test
    public void cfcaModeSignsWithTheECertKey() throws Exception {
        NodeServer node = NodeServer.start(0, 0);
        try {
            assertEquals(0, new DralatiaAPI(properties(certMode(true, "client"), node)).sendTx(valueTx()).getRawcode());
            // In CFCA mode the other ECert with client.key is rejected, unlike the matching client
            // pair.
            assertEquals(-32099, new DralatiaAPI(properties(certMode(true, "other"), node)).getTxCount().getRawcode());
        } finally {
            node.stop();
        }
    }
}
