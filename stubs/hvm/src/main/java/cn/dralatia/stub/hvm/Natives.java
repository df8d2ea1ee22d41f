// Stands in for the node's Java contract VM: the Java code behind the framework's native methods
// (HyperTable, Logger, CryptoUtil, BaseContract) and behind Method.getCaller(). Rewriter makes the
// native methods call these, with `this` first for instance methods.
package cn.dralatia.stub.hvm;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Comparator;
import java.util.TreeMap;

public final class Natives {
    private static final String SEP = "@";
    private static final String[] LEVELS = {"CRITICAL", "ERROR", "WARNING", "NOTICE", "INFO", "DEBUG"};
    private static final X9ECParameters K1 = CustomNamedCurves.getByName("secp256k1");
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final Provider BC = new BouncyCastleProvider();

    private Natives() {
    }

    /**
     * Method.getCaller().class_.name: the class that called the method calling this, '/'-separated,
     * plus the VM's trailing terminator.
     */
    public static byte[] caller() {
        String name = StackWalker.getInstance().walk(s -> s.skip(2).findFirst()).orElseThrow().getClassName();
        return (name.replace('.', '/') + "\0").getBytes();
    }

    // HyperTable: cells keyed row@colFam@col in the running Vm's ledger, per contract address and table

    private static TreeMap<String, String> table(byte[] address, String table) {
        return Vm.current.table(new String(address) + "/" + table);
    }

    public static String get0(Object t, byte[] address, String table, String row, String colFam, String col) {
        return table(address, table).getOrDefault(row + SEP + colFam + SEP + col, "");
    }

    public static void put0(Object t, byte[] address, String table, String row, String colFam, String col, String value) {
        table(address, table).put(row + SEP + colFam + SEP + col, value);
    }

    public static boolean containsKeyPrefix0(Object t, byte[] address, String table, String prefix) {
        String key = table(address, table).ceilingKey(prefix + SEP);
        return key != null && key.startsWith(prefix + SEP);
    }

    public static void delete0(Object t, byte[] address, String table, String row, String colFam, String col) {
        table(address, table).remove(row + SEP + colFam + SEP + col);
    }

    public static void deleteRow0(Object t, byte[] address, String table, String row) {
        // 'A' follows '@': the keys of the row lie in [row@, rowA)
        table(address, table).subMap(row + SEP, row + "A").clear();
    }

    /** A row name that holds no cells yet; the row exists once it is written. */
    public static String create0(Object t, byte[] address, String table) {
        int n = 1;
        while (containsKeyPrefix0(t, address, table, String.valueOf(n))) {
            n++;
        }
        return String.valueOf(n);
    }

    /** The smallest row name after curName, "" when none. */
    public static String next0(Object t, byte[] address, String table, String curName) {
        return table(address, table).keySet().stream().map(k -> k.substring(0, k.indexOf(SEP)))
                .filter(r -> r.compareTo(curName) > 0).min(Comparator.naturalOrder()).orElse("");
    }

    // Logger

    public static void write(Object logger, String clazzName, String message, int level) {
        System.out.println("[" + LEVELS[level] + "] " + clazzName + ": " + message);
    }

    // BaseContract: events and extra values of the running transaction

    /** The value at the dotted path in the extra JSON of the tx ("current" or a tx hash); null if absent. */
    public static byte[] getValueFromExtra0(Object contract, long context, byte[] txHash, byte[] path) {
        String extra = Vm.current.extra(new String(txHash));
        JsonElement e = extra == null ? null : JsonParser.parseString(extra);
        for (String key : new String(path).split("\\.")) {
            e = e != null && e.isJsonObject() ? e.getAsJsonObject().get(key) : null;
        }
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return (e.isJsonPrimitive() ? e.getAsString() : e.toString()).getBytes();
    }

    public static void postEvent(Object contract, long context, byte[] data) {
        Vm.current.event(new String(data));
    }

    // CryptoUtil

    /**
     * ECDSA secp256k1 over keccak256(origin): some recovered public key has the address `addr` (20
     * bytes, or its hex text) = last 20 bytes of keccak256(X||Y). The signature is r||s[||v].
     */
    public static boolean verifySignature0(byte[] addr, byte[] origin, byte[] signature) {
        byte[] address = addr.length == 20 ? addr : Hex.decode(new String(addr).replaceFirst("^0x", ""));
        BigInteger n = K1.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        BigInteger e = new BigInteger(1, keccak(origin));
        for (int id = 0; id < 4; id++) {
            try {
                byte[] x = BigIntegers.asUnsignedByteArray(32, r.add(BigInteger.valueOf(id / 2).multiply(n)));
                ECPoint big = K1.getCurve().decodePoint(Arrays.prepend(x, (byte) (2 + (id & 1))));
                BigInteger rInv = r.modInverse(n);
                ECPoint q = ECAlgorithms.sumOfTwoMultiplies(K1.getG(), rInv.multiply(n.subtract(e)).mod(n),
                        big, rInv.multiply(s).mod(n));
                byte[] hash = keccak(Arrays.copyOfRange(q.getEncoded(false), 1, 65));
                if (Arrays.areEqual(Arrays.copyOfRange(hash, 12, 32), address)) {
                    return true;
                }
            } catch (RuntimeException ignored) {
                // no point for this recovery id
            }
        }
        return false;
    }

    /** SM2 with the default user ID; pubKey is the encoded point, the signature DER or plain r||s (64 bytes). */
    public static boolean verifySM2Signature0(byte[] pubKey, byte[] origin, byte[] signature) {
        try {
            SM2Signer signer = signature.length == 64 ? new SM2Signer(PlainDSAEncoding.INSTANCE) : new SM2Signer();
            signer.init(false, new ECPublicKeyParameters(SM2.getCurve().decodePoint(pubKey), new ECDomainParameters(SM2)));
            signer.update(origin, 0, origin.length);
            return signer.verifySignature(signature);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static byte[] sm4Encrypt0(byte[] key, byte[] src) {
        return cipher("SM4", Cipher.ENCRYPT_MODE, key, src);
    }

    public static byte[] sm4Decrypt0(byte[] key, byte[] src) {
        return cipher("SM4", Cipher.DECRYPT_MODE, key, src);
    }

    public static byte[] aesEncrypt0(byte[] key, byte[] src) {
        return cipher("AES", Cipher.ENCRYPT_MODE, key, src);
    }

    public static byte[] aesDecrypt0(byte[] key, byte[] src) {
        return cipher("AES", Cipher.DECRYPT_MODE, key, src);
    }

    public static byte[] tripleDESEncrypt0(byte[] key, byte[] src) {
        return cipher("DESede", Cipher.ENCRYPT_MODE, key, src);
    }

    public static byte[] tripleDESDecrypt0(byte[] key, byte[] src) {
        return cipher("DESede", Cipher.DECRYPT_MODE, key, src);
    }

    /** ECB with PKCS#5/7 padding; AES from the JDK, SM4 and TripleDES (16- or 24-byte keys) from BouncyCastle. */
    private static byte[] cipher(String algorithm, int mode, byte[] key, byte[] src) {
        try {
            String transformation = algorithm + "/ECB/PKCS5Padding";
            Cipher c = algorithm.equals("AES") ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, BC);
            c.init(mode, new SecretKeySpec(key, algorithm));
            return c.doFinal(src);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(algorithm + " failed: " + e.getMessage(), e);
        }
    }

    private static byte[] keccak(byte[] data) {
        KeccakDigest d = new KeccakDigest(256);
        byte[] out = new byte[32];
        d.update(data, 0, data.length);
        d.doFinal(out, 0);
        return out;
    }
}
