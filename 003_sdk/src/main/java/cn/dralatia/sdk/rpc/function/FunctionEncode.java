/*
 * ABI-encodes constructor arguments into hex. encodeFunctionConstructor gives each argument one
 * 32-byte head word. Static values go through encodeStatic. A string or bytes value instead gets
 * an offset word pointing into a tail that holds its length word and right-padded data.
 * toBigInteger and toBytes accept raw values or "0x"/decimal text, and word and padRight produce
 * 64-hex-digit words.
 */
package cn.dralatia.sdk.rpc.function;

import cn.dralatia.sdk.rpc.utils.ByteUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Solidity ABI encoding of arguments (static types in the head, string/bytes in the tail).
 */
public class FunctionEncode {

    /**
     * @return the encoded constructor arguments as hex without "0x"; "" for none
     */
    public static String encodeFunctionConstructor(FuncParamReal... params) throws FunctionParamException {
        StringBuilder head = new StringBuilder();
        StringBuilder tail = new StringBuilder();
        for (FuncParamReal p : params) {
            String type = p.getType();
            Object v = p.getValue();
            try {
                if (type.equals("string") || type.equals("bytes")) {
                    byte[] data = type.equals("string") ? v.toString().getBytes(StandardCharsets.UTF_8) : toBytes(v);
                    // The offset counts bytes from the start of the head. Each argument takes one
                    // head word, so the head is 32·n bytes, and tail.length()/2 counts the tail
                    // bytes written so far. For (uint256 10, string "ab") the offset is 64 = 0x40,
                    // and the tail is a length word of 2, then 6162 padded to one word.
                    head.append(word(BigInteger.valueOf(32L * params.length + tail.length() / 2)));
                    tail.append(word(BigInteger.valueOf(data.length))).append(padRight(data));
                } else {
                    head.append(encodeStatic(type, v));
                }
            } catch (RuntimeException e) {
                // Runtime failures such as bad hex, a bad number or a null value become a
                // FunctionParamException naming the value and type; FunctionParamException itself
                // passes through.
                throw new FunctionParamException("bad value " + v + " for " + type + ": " + e);
            }
        }
        return head.append(tail).toString();
    }

    private static String encodeStatic(String type, Object v) throws FunctionParamException {
        if (type.equals("bool")) {
            // Only "true", ignoring case, encodes 1; any other text encodes 0.
            return word(Boolean.parseBoolean(v.toString()) ? BigInteger.ONE : BigInteger.ZERO);
        }
        if (type.equals("address")) {
            byte[] addr = toBytes(v);
            if (addr.length != 20) {
                throw new FunctionParamException("address must have 20 bytes: " + v);
            }
            return word(new BigInteger(1, addr));
        }
        if (type.startsWith("bytes")) {
            byte[] data = toBytes(v);
            if (data.length > Integer.parseInt(type.substring(5)) || data.length > 32) {
                throw new FunctionParamException(type + " too long: " + v);
            }
            return padRight(data);
        }
        boolean signed = type.startsWith("int");
        if (!signed && !type.startsWith("uint")) {
            throw new FunctionParamException("unsupported type " + type);
        }
        String bitsText = type.substring(signed ? 3 : 4);
        int bits = bitsText.isEmpty() ? 256 : Integer.parseInt(bitsText);
        BigInteger n = toBigInteger(v);
        // int8 accepts −128 to 127: both have bitLength 7, while 128 has 8. uint8 accepts 0 to
        // 255, since 255 has bitLength 8.
        if (signed ? n.bitLength() >= bits : n.signum() < 0 || n.bitLength() > bits) {
            throw new FunctionParamException(v + " out of range for " + type);
        }
        // Negatives become 256-bit two's complement: −1 + 2^256 prints as 64 f's.
        return word(n.signum() < 0 ? n.add(BigInteger.ONE.shiftLeft(256)) : n);
    }

    private static BigInteger toBigInteger(Object v) {
        if (v instanceof BigInteger) {
            return (BigInteger) v;
        }
        String s = v.toString();
        return s.startsWith("0x") ? new BigInteger(s.substring(2), 16) : new BigInteger(s);
    }

    private static byte[] toBytes(Object v) {
        if (v instanceof byte[]) {
            return (byte[]) v;
        }
        String s = v.toString();
        return ByteUtil.hexStringToBytes(s.startsWith("0x") ? s.substring(2) : s);
    }

    private static String word(BigInteger n) {
        return String.format("%064x", n);
    }

    private static String padRight(byte[] data) {
        StringBuilder hex = new StringBuilder(ByteUtil.toHexString(data));
        while (hex.length() % 64 != 0) {
            hex.append('0');
        }
        return hex.toString();
    }
}
