package cn.dralatia.sdk.rpc.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.ThreadLocalRandom;

public class Utils {

    /**
     * Whole file as UTF-8 text.
     */
    public static String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Header-safe form of a text: standard Base64 of its UTF-8 bytes, one line.
     */
    public static String transportEncode(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String transportDecode(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    public static String hashToString(byte[] hash) {
        return ByteUtil.toHexString(hash);
    }

    /**
     * Random non-negative nonce below 2^53, so it stays exact in any JSON number.
     */
    public static long genNonce() {
        return ThreadLocalRandom.current().nextLong(1L << 53);
    }

    /**
     * Random int in [min, max], both bounds inclusive.
     */
    public static int randInt(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /**
     * Bare hex (no "0x") to bytes.
     */
    public static byte[] hexStringToByteArray(String hex) {
        return ByteUtil.hexStringToBytes(hex);
    }
}
