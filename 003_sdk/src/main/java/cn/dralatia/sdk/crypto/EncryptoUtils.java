/*
 * Encrypts and decrypts bytes under a password with AES-GCM. encrypt draws a fresh random 12-byte
 * IV, and decrypt reads it back from the front of its input. Both build their Cipher through
 * cipher, which hashes the IV plus the password into the key, so each encryption uses its own key
 * and decryption needs the stored IV to rebuild it.
 */
package cn.dralatia.sdk.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Password-based private key encryption: AES-256/GCM, key = sha256(iv || UTF-8 password).
 * Output is iv(12 bytes) || ciphertext || tag, so a wrong password fails the tag check.
 */
public class EncryptoUtils {
    private static final int IV_LEN = 12;

    public static byte[] encrypt(byte[] plain, String password) {
        byte[] iv = new byte[IV_LEN];
        new SecureRandom().nextBytes(iv);
        try {
            byte[] cipher = cipher(Cipher.ENCRYPT_MODE, iv, password).doFinal(plain);
            // Growing the IV copy to full size puts the IV first and leaves room for the
            // ciphertext; a 32-byte key gives 12 + 32 + 16 tag bytes = 60.
            byte[] out = Arrays.copyOf(iv, IV_LEN + cipher.length);
            System.arraycopy(cipher, 0, out, IV_LEN, cipher.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @throws GeneralSecurityException on a wrong password or damaged data
     */
    public static byte[] decrypt(byte[] data, String password) throws GeneralSecurityException {
        // A wrong password yields a different key, so doFinal fails the tag check here rather than
        // returning altered bytes.
        return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LEN), password)
                .doFinal(data, IV_LEN, data.length - IV_LEN);
    }

    private static Cipher cipher(int mode, byte[] iv, String password) throws GeneralSecurityException {
        byte[] pwd = password.getBytes(StandardCharsets.UTF_8);
        byte[] seed = Arrays.copyOf(iv, IV_LEN + pwd.length);
        System.arraycopy(pwd, 0, seed, IV_LEN, pwd.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // SHA-256 gives 32 bytes, so this is AES-256; the 128 is the GCM tag length in bits.
        cipher.init(mode, new SecretKeySpec(HashUtil.sha256(seed), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
