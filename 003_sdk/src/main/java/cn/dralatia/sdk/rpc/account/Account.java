/*
 * Builds an account keystore JSON string from hex public and private keys, and derives the address
 * from the public key bytes via ECKey.computeAddress. With SMDES the private key bytes are
 * encrypted under the password and stored as hex. decodeAccount undoes this by decrypting the key
 * and rebuilding the account as SMRAW.
 */
package cn.dralatia.sdk.rpc.account;

import cn.dralatia.sdk.crypto.Algo;
import cn.dralatia.sdk.crypto.ECKey;
import cn.dralatia.sdk.crypto.EncryptoUtils;
import cn.dralatia.sdk.crypto.Version;
import cn.dralatia.sdk.rpc.utils.ByteUtil;

import net.sf.json.JSONObject;

/**
 * Holds an account's raw address bytes and its keystore string as public fields, with no checks.
 * The SM2 constructor fills both; the keystore is the account JSON that toString returns.
 */
public class Account{
    public byte[] Address;
    public String Keystore;

    /**
     * SM2账户：SMDES时私钥用密码加密（privateKey为密文hex），SMRAW时为明文
     */
    public Account(String publicKey, String privateKey, String password, Version version, Algo algo) {
        Address = ECKey.computeAddress(ByteUtil.hexStringToBytes(publicKey));
        boolean encrypted = algo == Algo.SMDES;
        JSONObject json = new JSONObject();
        json.put("address", ByteUtil.toHexString(Address));
        json.put("publicKey", publicKey);
        json.put("privateKey", encrypted ? ByteUtil.toHexString(EncryptoUtils.encrypt(ByteUtil.hexStringToBytes(privateKey), password)) : privateKey);
        // decodeAccount reads this flag to decide whether the stored private key needs decrypting.
        json.put("privateKeyEncrypted", encrypted);
        json.put("version", version.name());
        json.put("algo", algo.name());
        Keystore = json.toString();
    }

    /**
     * 解密账户JSON，返回明文账户JSON；密码错误时抛出异常
     */
    public static String decodeAccount(String accountJson, String password) throws Exception {
        JSONObject json = JSONObject.fromObject(accountJson);
        // Plain accounts come back unchanged, so the password is not checked for them.
        if (!json.getBoolean("privateKeyEncrypted")) {
            return accountJson;
        }
        byte[] key = EncryptoUtils.decrypt(ByteUtil.hexStringToBytes(json.getString("privateKey")), password);
        // Rebuilding with SMRAW stores the decrypted key as plain hex with privateKeyEncrypted
        // false, keeps the version, and recomputes the address from the public key.
        return new Account(json.getString("publicKey"), ByteUtil.toHexString(key), "",
                Version.valueOf(json.getString("version")), Algo.SMRAW).toString();
    }

    @Override
    public String toString() {
        return Keystore;
    }
}
