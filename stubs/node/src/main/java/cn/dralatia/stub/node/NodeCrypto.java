// Stand-in for the blockchain node: the node's hashing and transaction-signature checks.
package cn.dralatia.stub.node;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

/**
 * Keccak-256, addresses, the need-hash string rebuilt from a transaction's JSON, and the signer
 * address of a signature (secp256k1 r||s||v with key recovery, or "01"+SM2 public key+DER).
 */
final class NodeCrypto {
    private static final X9ECParameters K1 = CustomNamedCurves.getByName("secp256k1");
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");

    private NodeCrypto() {
    }

    static byte[] keccak(byte[] in) {
        KeccakDigest d = new KeccakDigest(256);
        d.update(in, 0, in.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    /** "0x" + hex of keccak256 of the text's UTF-8 bytes. */
    static String hash(String text) {
        return "0x" + Hex.toHexString(keccak(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Last 20 bytes of keccak256 of the point without its 0x04 byte. */
    static String address(byte[] pub) {
        byte[] xy = pub.length == 65 ? Arrays.copyOfRange(pub, 1, 65) : pub;
        return "0x" + Hex.toHexString(Arrays.copyOfRange(keccak(xy), 12, 32));
    }

    static String text(JsonObject o, String key, String dflt) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return dflt;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** True when the JSON carries a value and no payload. */
    static boolean isValueTx(JsonObject tx) {
        return text(tx, "value", null) != null && text(tx, "payload", null) == null;
    }

    /** The need-hash string the SDK's Transaction signs (its getNeedHashString); deploys use to = "0x0". */
    static String needHash(JsonObject tx, boolean deploy) {
        String v = isValueTx(tx) ? new BigInteger(text(tx, "value", "0")).toString() : text(tx, "payload", "");
        StringBuilder sb = new StringBuilder("from=").append(text(tx, "from", ""))
                .append("&to=").append(deploy ? "0x0" : text(tx, "to", "0x0"))
                .append("&value=").append(v)
                .append("&timestamp=0x").append(Long.toHexString(tx.get("timestamp").getAsLong()))
                .append("&nonce=0x").append(Long.toHexString(tx.get("nonce").getAsLong()));
        int opcode = Integer.parseInt(text(tx, "opcode", "0"));
        String extra = text(tx, "extra", "");
        String vm = text(tx, "vmType", "EVM");
        if (opcode != 0) {
            sb.append("&opcode=").append(opcode);
        }
        if (!extra.isEmpty()) {
            sb.append("&extra=").append(extra);
        }
        if (!vm.equals("EVM")) {
            sb.append("&vmtype=").append(vm);
        }
        return sb.toString();
    }

    /** Address of the key that made the signature over the need-hash string, or null. */
    static String signer(String needHash, String sig) {
        try {
            sig = sig.startsWith("0x") ? sig.substring(2) : sig;
            if (sig.length() == 132 && sig.startsWith("00")) {
                sig = sig.substring(2);
            }
            byte[] msg = needHash.getBytes(StandardCharsets.UTF_8);
            if (sig.length() == 130) {
                byte[] b = Hex.decode(sig);
                int v = (b[64] & 0xff) >= 27 ? (b[64] & 0xff) - 27 : b[64] & 0xff;
                BigInteger r = new BigInteger(1, Arrays.copyOfRange(b, 0, 32));
                BigInteger s = new BigInteger(1, Arrays.copyOfRange(b, 32, 64));
                BigInteger n = K1.getN();
                BigInteger x = r.add(BigInteger.valueOf(v / 2).multiply(n));
                X9IntegerConverter conv = new X9IntegerConverter();
                byte[] enc = conv.integerToBytes(x, 1 + conv.getByteLength(K1.getCurve()));
                enc[0] = (byte) ((v & 1) == 1 ? 3 : 2);
                ECPoint rp = K1.getCurve().decodePoint(enc);
                BigInteger e = new BigInteger(1, keccak(msg));
                BigInteger rInv = r.modInverse(n);
                ECPoint q = ECAlgorithms.sumOfTwoMultiplies(K1.getG(), e.negate().mod(n).multiply(rInv).mod(n),
                        rp, s.multiply(rInv).mod(n));
                return address(q.getEncoded(false));
            }
            if (sig.startsWith("01") && sig.length() > 132) {
                byte[] pub = Hex.decode(sig.substring(2, 132));
                SM2Signer signer = new SM2Signer();
                signer.init(false, new ECPublicKeyParameters(SM2.getCurve().decodePoint(pub),
                        new ECDomainParameters(SM2)));
                signer.update(msg, 0, msg.length);
                return signer.verifySignature(Hex.decode(sig.substring(132))) ? address(pub) : null;
            }
        } catch (RuntimeException e) {
            // malformed signature
        }
        return null;
    }
}
