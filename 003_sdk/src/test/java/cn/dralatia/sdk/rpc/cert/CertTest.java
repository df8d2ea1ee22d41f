/*
 * Tests TCertPool and CertKeyPair against keys and a certificate made on the fly in a temporary
 * folder. write stores DER bytes as a PEM file, and p256 makes secp256r1 key pairs. The tests
 * check signing with the unique key, round-tripping of the ECert text, TCert storage per node and
 * the path named in missing-file errors.
 */
package cn.dralatia.sdk.rpc.cert;

import cn.dralatia.sdk.rpc.utils.ByteUtil;
import cn.dralatia.sdk.rpc.utils.Utils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

import static org.junit.Assert.*;

public class CertTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String write(String name, String type, byte[] der) throws IOException {
        File f = dir.newFile(name);
        // The MIME encoder breaks the Base64 at 64 columns with a newline, the usual PEM body
        // layout.
        Files.writeString(f.toPath(), "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n");
        return f.getPath();
    }

    private static KeyPair p256() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        return gen.generateKeyPair();
    }

    @Test
    public void poolSignsWithUniqueKeyAndKeepsTCertPerNode() throws Exception {
        KeyPair ecertKey = p256(), unique = p256();
        X500Name name = new X500Name("CN=ecert");
        // A self-signed certificate valid for one day (86400000 ms), signed by the ECert key.
        byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                name, ecertKey.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(ecertKey.getPrivate())).getEncoded();
        String ecertPath = write("ecert.cert", "CERTIFICATE", cert);
        String ecertPubPath = write("ecert.pub", "PUBLIC KEY", ecertKey.getPublic().getEncoded());
        // TCertPool takes the ECert certificate, ECert private key, unique private key and unique
        // public key paths, in that order; the ECert public key file is written only for
        // comparison.
        TCertPool pool = new TCertPool(ecertPath, write("ecert.priv", "PRIVATE KEY", ecertKey.getPrivate().getEncoded()),
                write("unique.priv", "PRIVATE KEY", unique.getPrivate().getEncoded()),
                write("unique.pub", "PUBLIC KEY", unique.getPublic().getEncoded()));

        String sig = pool.signData("{\"id\":1}", pool.getUniqueKeyPair());
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(unique.getPublic());
        verifier.update("{\"id\":1}".getBytes(StandardCharsets.UTF_8));
        // The signature made with the pair from getUniqueKeyPair verifies under the unique public
        // key, not the ECert key.
        assertTrue(verifier.verify(ByteUtil.hexStringToBytes(sig)));
        // getECertTansEncoded must Base64-decode to the certificate file's exact text.
        assertEquals(Utils.readFile(ecertPath), Utils.transportDecode(pool.getECertTansEncoded()));
        // the ECert pair has no public key file: its public key PEM is derived from the private key
        assertEquals(Utils.readFile(ecertPubPath), Utils.transportDecode(pool.getEcertKeyPair().getPublicKeyString()));

        pool.addTCert("http://a:8081", "t1");
        pool.addTCert("http://b:8081", "t2");
        // Each node URL keeps its own TCert; adding a second node does not overwrite the first.
        assertEquals("t1", pool.getTCert("http://a:8081"));
        assertEquals("t2", pool.getTCert("http://b:8081"));
    }

    @Test
    public void missingPemFileNamesPath() throws Exception {
        KeyPair key = p256();
        String priv = write("k.priv", "PRIVATE KEY", key.getPrivate().getEncoded());
        String pub = write("k.pub", "PUBLIC KEY", key.getPublic().getEncoded());
        String missing = new File(dir.getRoot(), "none.pem").getPath();
        // Each constructor's IOException must name the missing path, whether it is the only
        // argument, the second one, or TCertPool's first.
        assertTrue(assertThrows(IOException.class, () -> new CertKeyPair(missing)).getMessage().contains(missing));
        assertTrue(assertThrows(IOException.class, () -> new CertKeyPair(priv, missing)).getMessage().contains(missing));
        assertTrue(assertThrows(IOException.class, () -> new TCertPool(missing, priv, priv, pub)).getMessage().contains(missing));
    }
}
