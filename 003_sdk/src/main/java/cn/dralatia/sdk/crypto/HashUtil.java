/*
 * Computes Keccak-256 and SHA-256 digests with BouncyCastle through digest, which hashes the whole
 * input in one update and returns a buffer sized by the algorithm.
 */
package cn.dralatia.sdk.crypto;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * Hash functions: sha3 is Keccak-256 (not FIPS SHA3-256), sha256 is SHA-256.
 */
public class HashUtil {

    public static byte[] sha3(byte[] input) {
        return digest(new KeccakDigest(256), input);
    }

    public static byte[] sha256(byte[] input) {
        return digest(new SHA256Digest(), input);
    }

    /**
     * Callers pass a new Digest each time, so no state is shared between calls.
     */
    private static byte[] digest(Digest digest, byte[] input) {
        digest.update(input, 0, input.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
