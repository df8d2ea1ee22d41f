package cn.dralatia.sdk.rpc.cert;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.io.FileReader;
import java.io.IOException;
import java.security.PrivateKey;

public class CertUtils {

    /**
     * Reads the first "EC PRIVATE KEY" or PKCS#8 "PRIVATE KEY" block of a PEM file (other blocks,
     * e.g. "EC PARAMETERS", are skipped).
     */
    public static PrivateKey getPrivateKeyFromPEM(String privFilePath) throws IOException {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        try (PEMParser parser = new PEMParser(new FileReader(privFilePath))) {
            Object obj;
            while ((obj = parser.readObject()) != null) {
                if (obj instanceof PEMKeyPair) {
                    return converter.getKeyPair((PEMKeyPair) obj).getPrivate();
                }
                if (obj instanceof PrivateKeyInfo) {
                    return converter.getPrivateKey((PrivateKeyInfo) obj);
                }
            }
        }
        throw new IOException("no private key in " + privFilePath);
    }
}
