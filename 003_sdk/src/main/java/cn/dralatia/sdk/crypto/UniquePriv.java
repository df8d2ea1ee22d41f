/*
 * Holds a private key that signs text with SHA256withECDSA, plus the matching public key as PEM
 * text. The PEM is fixed in the constructor: given text is kept as is, while an empty string makes
 * derivePublicPem compute the public point from the private scalar and write it out as PEM.
 * getPubliKeyTansEncoded hands that PEM out Base64-encoded.
 */
package cn.dralatia.sdk.crypto;

import cn.dralatia.sdk.rpc.utils.ByteUtil;
import cn.dralatia.sdk.rpc.utils.Utils;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPublicKeySpec;

/**
 * Certificate key (EC) that signs request bodies; keeps the public key as PEM text.
 */
public class UniquePriv {
    private final PrivateKey privateKey;
    private final String publicKeyPem;

    /**
     * @param publicKeyPem public key PEM text, or "" to derive it from the private key
     */
    public UniquePriv(PrivateKey privateKey, String publicKeyPem) throws GeneralSecurityException, IOException {
        this.privateKey = privateKey;
        // A null publicKeyPem fails here on isEmpty; errors while deriving propagate as the
        // declared exceptions.
        this.publicKeyPem = publicKeyPem.isEmpty() ? derivePublicPem(privateKey) : publicKeyPem;
    }

    /**
     * @return lowercase hex of the DER SHA256withECDSA signature over data's UTF-8 bytes
     */
    public String signData(String data) {
        try {
            // A fresh Signature per call means calls share no signer state; a missing algorithm or
            // unusable key becomes an unchecked exception.
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(privateKey);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return ByteUtil.toHexString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getPubliKeyTansEncoded() {
        return Utils.transportEncode(publicKeyPem);
    }

    private static String derivePublicPem(PrivateKey key) throws GeneralSecurityException, IOException {
        ECPrivateKeyParameters params = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(key);
        // Q = G·d is the public point; normalize gives the affine form that the coordinate getters
        // below need.
        ECPoint q = params.getParameters().getG().multiply(params.getD()).normalize();
        java.security.spec.ECPoint w = new java.security.spec.ECPoint(
                q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            // The public key reuses the private key's curve parameters; closing the writer when
            // the try ends flushes it into out before out is read.
            writer.writeObject(KeyFactory.getInstance("EC")
                    .generatePublic(new ECPublicKeySpec(w, ((ECPrivateKey) key).getParams())));
        }
        return out.toString();
    }
}
