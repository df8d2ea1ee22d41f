/*
 * Builds the SM2-style Z digest, an SM3 hash over these fields in order: the user ID's bit length
 * as two big-endian bytes, the ID, curve coefficients a and b, the base point's x and y, and then
 * the public key's x and y, each as 32 bytes.
 */
package cn.dralatia.sdk.sm.sm3;

import cn.dralatia.sdk.sm.Util;

import org.apache.log4j.Logger;
import org.bouncycastle.math.ec.ECPoint;

public class SM3Utils {
    private static Logger logger = Logger.getLogger(SM3Utils.class);

    public static byte[] sm3GetZ(byte[] userId,ECPoint userKey){
        SM3Digest sm3 = new SM3Digest();
        // A 16-byte ID gives 128 bits, fed as 0x00 then 0x80; IDs of 8192 bytes or more keep only
        // the low 16 bits.
        int len = userId.length * 8;
        byte[] bytes = new byte[1];
        bytes[0] = (byte) ((len >> 8) & 0xFF);
        sm3.update(bytes, 0, bytes.length);
        byte[] b2 = new byte[1];
        b2[0] = (byte) (len & 0xFF);
        sm3.update(b2, 0, b2.length);
        sm3.update(userId, 0, userId.length);

        byte[] p = Util.byteConvert32Bytes(SM3.ecc_a);
        sm3.update(p, 0, p.length);
        p = Util.byteConvert32Bytes(SM3.ecc_b);
        sm3.update(p, 0, p.length);
        p = Util.byteConvert32Bytes(SM3.ecc_gx);
        sm3.update(p, 0, p.length);
        p = Util.byteConvert32Bytes(SM3.ecc_gy);
        sm3.update(p, 0, p.length);
        p = Util.byteConvert32Bytes(userKey.getX().toBigInteger());
        sm3.update(p, 0, p.length);
        p = Util.byteConvert32Bytes(userKey.getY().toBigInteger());
        sm3.update(p, 0, p.length);
        byte[] md = new byte[sm3.getDigestSize()];
        sm3.doFinal(md, 0);

        return md;
    }

}
