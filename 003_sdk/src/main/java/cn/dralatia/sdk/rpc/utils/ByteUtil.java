package cn.dralatia.sdk.rpc.utils;

import org.bouncycastle.util.encoders.Hex;

/**
 * Hex conversion: lowercase output without "0x"; input in either case.
 */
public class ByteUtil {

    public static String toHexString(byte[] data) {
        return Hex.toHexString(data);
    }

    public static byte[] hexStringToBytes(String hex) {
        return Hex.decode(hex);
    }
}
