package cn.dralatia.sdk.crypto;

import cn.dralatia.sdk.rpc.utils.ByteUtil;
import net.sf.json.JSONObject;

/**
 * Writes the account JSON that ECKey.fromPrivateJSON reads:
 * {"address":"40 hex","algo":"ECDES","version":"V3","privateKey":"hex","privateKeyEncrypted":true}.
 * With a DES algorithm privateKey is the hex of EncryptoUtils.encrypt(key, password), otherwise
 * the plain key.
 */
public class EncryptKey {

    public static String encryptKey(byte[] address, byte[] privKey, String password, Algo algo) {
        boolean encrypted = algo == Algo.ECDES || algo == Algo.SMDES;
        JSONObject json = new JSONObject();
        json.put("address", ByteUtil.toHexString(address));
        json.put("algo", algo.name());
        json.put("version", Version.V3.name());
        json.put("privateKey", ByteUtil.toHexString(encrypted ? EncryptoUtils.encrypt(privKey, password) : privKey));
        json.put("privateKeyEncrypted", encrypted);
        return json.toString();
    }
}
