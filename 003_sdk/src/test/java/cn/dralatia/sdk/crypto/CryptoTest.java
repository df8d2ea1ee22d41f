/*
 * Tests Keccak hashing, ECDSA signing with public key recovery and the Utils helpers, using one
 * random ECKey and its address per test instance.
 */
package cn.dralatia.sdk.crypto;

import cn.dralatia.sdk.rpc.utils.ByteUtil;
import cn.dralatia.sdk.rpc.utils.Utils;
import org.junit.Test;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

public class CryptoTest {
    private final ECKey key = new ECKey(new SecureRandom());
    private final byte[] address = ECKey.computeAddress(key.getPubKey());

    @Test
    public void keccakAndSignatureRecoversAddress() {
        // Pinning the digest of empty input catches a switch to another hash such as FIPS
        // SHA3-256.
        assertEquals("c5d2460186f7233c927e7db2dcc703c0e500b653ca82273b7bfad8045d85a470",
                ByteUtil.toHexString(HashUtil.sha3(new byte[0])));
        byte[] hash = HashUtil.sha3("from=0x1&to=0x2".getBytes());
        ECKey.ECDSASignature sig = key.sign(hash);
        assertTrue(key.verify(hash, sig));
        assertFalse(key.verify(HashUtil.sha3(new byte[1]), sig));
        // The hex signature is 65 bytes: r in bytes 0–31, s in 32–63 and a last byte, which
        // recoverPubKey takes to rebuild the public key and thus the same address.
        byte[] raw = ByteUtil.hexStringToBytes(sig.toHex());
        assertEquals(65, raw.length);
        byte[] pub = ECKey.recoverPubKey(raw[64], new BigInteger(1, java.util.Arrays.copyOfRange(raw, 0, 32)),
                new BigInteger(1, java.util.Arrays.copyOfRange(raw, 32, 64)), hash);
        assertArrayEquals(address, ECKey.computeAddress(pub));
    }

    @Test
    public void transportEncodingAndRandInt() throws Exception {
        String pem = "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n";
        String enc = Utils.transportEncode(pem);
        // The multi-line PEM must encode to one line that decodes back unchanged.
        assertFalse(enc.contains("\n"));
        assertEquals(pem, Utils.transportDecode(enc));
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            int r = Utils.randInt(3, 4);
            assertTrue(r == 3 || r == 4);
            seen.add(r);
        }
        // 200 draws from [3, 4] must hit both values, confirming max is inclusive.
        assertEquals(2, seen.size());
    }
}
