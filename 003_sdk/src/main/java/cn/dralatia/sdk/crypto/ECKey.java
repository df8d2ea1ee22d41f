/*
 * Wraps a secp256k1 key pair using BouncyCastle. A key is built from a random scalar, from raw
 * bytes or from account JSON, and its public point is computed once in the constructor. sign
 * produces a deterministic signature with s in the lower half. It then finds v by trying recovery
 * ids 0 to 3 in recoverPubKey until one gives back this key's public point. verify checks r and s
 * against this key, verifyWithCert checks against a certificate through the JCA, and
 * computeAddress derives the 20-byte address.
 */
package cn.dralatia.sdk.crypto;

import cn.dralatia.sdk.rpc.utils.ByteUtil;
import net.sf.json.JSONObject;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

/**
 * secp256k1 key pair; signs 32-byte hashes as r||s||v (low s, v = recovery id 0..3).
 */
public class ECKey {
    /**
     * Built once from the named curve; it supplies G, the order n and the field for every
     * operation below.
     */
    static final ECDomainParameters CURVE;

    static {
        X9ECParameters p = CustomNamedCurves.getByName("secp256k1");
        CURVE = new ECDomainParameters(p.getCurve(), p.getG(), p.getN(), p.getH());
    }

    private final BigInteger priv;
    private final ECPoint pub;

    public ECKey(SecureRandom random) {
        // Draws the private scalar from 1 to n-1, the range of valid secp256k1 keys.
        this(BigIntegers.createRandomInRange(BigInteger.ONE, CURVE.getN().subtract(BigInteger.ONE), random));
    }

    private ECKey(BigInteger priv) {
        this.priv = priv;
        // Normalised to affine coordinates, so getEncoded produces the fixed 65-byte uncompressed
        // form.
        this.pub = CURVE.getG().multiply(priv).normalize();
    }

    public static ECKey fromPrivate(byte[] privKey) {
        // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or above does not make
        // the scalar negative.
        return new ECKey(new BigInteger(1, privKey));
    }

    /**
     * Reads the account JSON written by EncryptKey.encryptKey; a wrong password throws.
     */
    public static ECKey fromPrivateJSON(String accountJson, String password) throws Exception {
        JSONObject json = JSONObject.fromObject(accountJson);
        byte[] key = ByteUtil.hexStringToBytes(json.getString("privateKey"));
        // When the flag is false, the stored hex is the raw private key and the password is not
        // used.
        if (json.getBoolean("privateKeyEncrypted")) {
            key = EncryptoUtils.decrypt(key, password);
        }
        return fromPrivate(key);
    }

    /**
     * Address: last 20 bytes of keccak256(X||Y); takes the 65-byte (0x04...) or 64-byte form.
     */
    public static byte[] computeAddress(byte[] pubKey) {
        // The 65-byte form loses its 0x04 prefix byte; any other length is hashed as given.
        byte[] xy = pubKey.length == 65 ? Arrays.copyOfRange(pubKey, 1, 65) : pubKey;
        byte[] hash = HashUtil.sha3(xy);
        // A 32-byte hash gives bytes 12 to 31 as the address.
        return Arrays.copyOfRange(hash, hash.length - 20, hash.length);
    }

    public byte[] getPubKey() {
        return pub.getEncoded(false);
    }

    public byte[] getPrivKeyBytes() {
        // Left-pads to 32 bytes, so a small scalar still gives fixed-width output.
        return BigIntegers.asUnsignedByteArray(32, priv);
    }

    /**
     * Deterministic ECDSA (RFC 6979) over the given hash, no further hashing.
     */
    public ECDSASignature sign(byte[] hash) {
        // The nonce comes from the key and the hash through HMAC-SHA256, so signing the same hash
        // twice gives identical bytes.
        ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
        signer.init(true, new ECPrivateKeyParameters(priv, CURVE));
        BigInteger[] rs = signer.generateSignature(hash);
        BigInteger s = rs[1];
        // If s is above n/2 it is replaced by n - s. The recovery search below then runs with the
        // adjusted s, so v fits the s that is returned.
        if (s.compareTo(CURVE.getN().shiftRight(1)) > 0) {
            s = CURVE.getN().subtract(s);
        }
        byte[] pubBytes = getPubKey();
        // recoverPubKey returns null for ids that do not apply, and Arrays.equals with null gives
        // false, so the loop simply moves on.
        for (int v = 0; v < 4; v++) {
            if (Arrays.equals(pubBytes, recoverPubKey(v, rs[0], s, hash))) {
                return new ECDSASignature(rs[0], s, (byte) v);
            }
        }
        throw new IllegalStateException("no recovery id fits the signature");
    }

    public boolean verify(byte[] hash, ECDSASignature signature) {
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, new ECPublicKeyParameters(pub, CURVE));
        // Only r and s are checked; v plays no part in verification.
        return signer.verifySignature(hash, signature.r, signature.s);
    }

    /**
     * Verifies a DER ECDSA signature over the hash (no further hashing) with the public key of a
     * certificate given as X.509 DER or PEM bytes; any failure gives false.
     */
    public static boolean verifyWithCert(byte[] hash, byte[] signature, byte[] cert) {
        try {
            // NONEwithECDSA treats the input as an already computed digest, which matches a hash
            // passed in by the caller.
            Signature verifier = Signature.getInstance("NONEwithECDSA");
            verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)));
            verifier.update(hash);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Public key (65-byte form) recovered from a signature and recovery id (SEC 1, 4.1.6), or null.
     */
    static byte[] recoverPubKey(int recId, BigInteger r, BigInteger s, byte[] hash) {
        BigInteger n = CURVE.getN();
        // recId / 2 is 0 or 1, so the candidate x of point R is r or r + n; it must be below the
        // field prime to be a coordinate.
        BigInteger x = r.add(n.multiply(BigInteger.valueOf(recId / 2)));
        if (x.compareTo(CURVE.getCurve().getField().getCharacteristic()) >= 0) {
            return null;
        }
        byte[] enc = new byte[33];
        // The low bit of recId picks the y parity through the compressed prefix: 0x02 for even and
        // 0x03 for odd.
        enc[0] = (byte) ((recId & 1) == 1 ? 0x03 : 0x02);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, x), 0, enc, 1, 32);
        ECPoint bigR;
        try {
            bigR = CURVE.getCurve().decodePoint(enc);
        } catch (IllegalArgumentException notOnCurve) {
            return null;
        }
        // R must be in the subgroup of order n, which means n·R is the point at infinity.
        if (!bigR.multiply(n).isInfinity()) {
            return null;
        }
        BigInteger rInv = r.modInverse(n);
        BigInteger e = new BigInteger(1, hash);
        // Computes Q = r⁻¹(sR − eG) as (−e·r⁻¹)G + (s·r⁻¹)R in one combined multiplication; e is
        // the hash read as an unsigned number.
        ECPoint q = ECAlgorithms.sumOfTwoMultiplies(CURVE.getG(), e.negate().mod(n).multiply(rInv).mod(n),
                bigR, s.multiply(rInv).mod(n));
        return q.isInfinity() ? null : q.getEncoded(false);
    }

    /**
     * The r and s values with recovery id v, as returned by sign.
     */
    public static class ECDSASignature {
        public final BigInteger r;
        public final BigInteger s;
        public final byte v;

        public ECDSASignature(BigInteger r, BigInteger s, byte v) {
            this.r = r;
            this.s = s;
            this.v = v;
        }

        /**
         * 65 bytes r(32)||s(32)||v(1) as 130 hex chars, no "0x".
         */
        public String toHex() {
            // r and s are each left-padded to 32 bytes, and v from sign is 0 to 3, so the string
            // always ends in "00" to "03".
            return ByteUtil.toHexString(BigIntegers.asUnsignedByteArray(32, r))
                    + ByteUtil.toHexString(BigIntegers.asUnsignedByteArray(32, s))
                    + ByteUtil.toHexString(new byte[]{v});
        }
    }
}
