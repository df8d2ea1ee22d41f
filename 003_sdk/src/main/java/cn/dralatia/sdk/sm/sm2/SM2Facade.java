/*
 * Generates SM2 key pairs and signs messages on sm2p256v1 with BouncyCastle. CURVE and DOMAIN are
 * built once and shared by both methods. generateKeyPair returns hex strings, while sign takes the
 * private key as raw bytes, so the fourth string of a pair, decoded from hex, is what sign
 * expects.
 */
package cn.dralatia.sdk.sm.sm2;

import cn.dralatia.sdk.rpc.utils.ByteUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 on curve sm2p256v1 with BouncyCastle: key generation and signing with the default user id.
 */
public class SM2Facade {
    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());

    /**
     * @return {public key 04||X||Y, X, Y, private key}, all hex, or null on failure
     */
    public static String[] generateKeyPair() {
        try {
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
            AsymmetricCipherKeyPair pair = generator.generateKeyPair();
            // normalize is needed because getAffineXCoord and getAffineYCoord require an affine
            // point.
            ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
            BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
            // X and Y are 32 bytes each, and the private key is left-padded to 32 bytes so leading
            // zeros are kept; the strings have 130, 64, 64 and 64 hex digits.
            return new String[]{ByteUtil.toHexString(q.getEncoded(false)),
                    ByteUtil.toHexString(q.getAffineXCoord().getEncoded()),
                    ByteUtil.toHexString(q.getAffineYCoord().getEncoded()),
                    ByteUtil.toHexString(BigIntegers.asUnsignedByteArray(32, d))};
        } catch (RuntimeException e) {
            // Any runtime failure gives null, so callers must check before indexing.
            return null;
        }
    }

    /**
     * DER-encoded SM2 signature (SM3 inside) over the message's UTF-8 bytes.
     */
    public static byte[] sign(byte[] privateKeyBytes, String message) throws Exception {
        SM2Signer signer = new SM2Signer();
        // The key bytes are read as an unsigned big-endian number; the SecureRandom makes each
        // signature of the same message differ.
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(new BigInteger(1, privateKeyBytes), DOMAIN), new SecureRandom()));
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }
}
