package cn.dralatia.common.utils;

/**
 * 加解密通用算法
 */
public class CryptoUtil {

    /**
     * 数字签名验证
     * @param addr 地址
     * @param origin 签名原文
     * @param signature R+S
     * @return true，验签成功；false，验签失败
     */
    public static boolean verifySignature(byte[] addr, byte[] origin, byte[] signature) {
        if (!check(addr, origin, signature)) {
            throw new NullPointerException("invalid param");
        }

        return verifySignature0(addr, origin, signature);
    }

    /**
     * 国密数字签名验证
     * @param pubKey 国密公钥
     * @param origin 签名原文
     * @param signature R+S
     * @return true：验签成功；false：验签失败
     */
    public static boolean verifySM2Signature(byte[] pubKey, byte[] origin, byte[] signature) {
        if (!check(pubKey, origin, signature)) {
            throw new NullPointerException("invalid param");
        }

        return verifySM2Signature0(pubKey, origin, signature);
    }

    /**
     * 国密 sm4 加密
     * @param key 密钥
     * @param src 数据原文
     * @return 密文
     */
    public static byte[] sm4Encrypt(byte[] key, byte[] src) {
        if (!check(key, src)) {
            throw new NullPointerException("invalid param");
        }

        return sm4Encrypt0(key, src);
    }

    /**
     * 国密 sm4 解密
     * @param key 密钥
     * @param src 数据密文
     * @return 原文
     */
    public static byte[] sm4Decrypt(byte[] key, byte[] src) {
        if (!check(key, src)) {
            throw new NullPointerException("invalid param");
        }

        return sm4Decrypt0(key, src);
    }

    /**
     * AES算法加密
     *
     * @param key  密钥
     * @param src 加密数据原文
     * @return 密文
     */
    public static byte[] aesEncrypt(byte[] key, byte[] src) {
        if (!check(key, src)) {
            throw new NullPointerException("invalid param");
        }

        return aesEncrypt0(key, src);
    }

    /**
     * AES算法解密
     *
     * @param key    密钥
     * @param src 加密数据密文
     * @return 原文
     */
    public static byte[] aesDecrypt(byte[] key, byte[] src) {
        if (!check(key, src)) {
            throw new NullPointerException("invalid param");
        }

        return aesDecrypt0(key, src);
    }

    /**
     * TripleDES算法加密
     *
     * @param key  密钥
     * @param src 待加密数据原文
     * @return 密文
     */
    public static byte[] tripleDESEncrypt(byte[] key, byte[] src) {
        if (!check(key, src)) {
            throw new NullPointerException("invalid param");
        }

        return tripleDESEncrypt0(key, src);
    }

    /**
     * TripleDES算法解密
     *
     * @param key    密钥
     * @param src 待解密数据密文
     * @return 原文
     */
    public static byte[] tripleDESDecrypt(byte[] key, byte[] src) {
        if (!check(key, src)) {
            throw new NullPointerException("invalid param");
        }

        return tripleDESDecrypt0(key, src);
    }

    //底层接口
    public native static boolean verifySignature0(byte[] addr, byte[] origin, byte[] signature);

    public native static boolean verifySM2Signature0(byte[] pubKey, byte[] origin, byte[] signature);

    public native static byte[] sm4Encrypt0(byte[] key, byte[] src);

    public native static byte[] sm4Decrypt0(byte[] key, byte[] src);

    public native static byte[] aesEncrypt0(byte[] key, byte[] src);

    public native static byte[] aesDecrypt0(byte[] key, byte[] src);

    public native static byte[] tripleDESEncrypt0(byte[] key, byte[] src);

    public native static byte[] tripleDESDecrypt0(byte[] key, byte[] src);

    private static boolean check(byte[]... bytes) {
        for (byte[] b: bytes) {
            if (b == null || b.length == 0) {
                return false;
            }
        }

        return true;
    }
}
