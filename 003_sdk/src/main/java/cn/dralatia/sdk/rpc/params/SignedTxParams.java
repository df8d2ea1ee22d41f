/*
 * Produces a signed transfer request from a TxParams by copying from, to, value, timestamp and
 * nonce field by field and then signing a caller-supplied hash. The hash, with any 0x prefix
 * removed, is decoded from hex and signed with an ECKey loaded from a password-protected account
 * JSON or from ECPriv bytes. The signature is stored as hex and checked again with verify, which
 * prints a message only on success. Each constructor logs the hash, and the first one also prints
 * timings for key loading and signing. serlizeByString writes from, to, value, timestamp,
 * signature, simulate and nonce.
 */
package cn.dralatia.sdk.rpc.params;

import cn.dralatia.sdk.crypto.ECKey;
import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.rpc.Output;
import cn.dralatia.sdk.rpc.utils.Utils;

import java.util.Date;

import net.sf.json.JSONObject;

public class SignedTxParams extends TxParams implements Params {


    /*
    交易 :
    [{
		"from": "0x000f1a7a08ccc48e5d30f80850cf1cf283aa3abd",
		"to": "0x0000735a28b54100a81d9a6ceaafd30df9fdcd21",
		"value": "0"
		“timestamp”: "1496391927112
	}]
	*/
    public String signature;
    /**
     * Defaults to false and changes only in the constructors that take simulate; serlizeByString
     * quotes it, while nonce is written bare.
     */
    private boolean simulate = false;

    /**
     * 构造方法
     * signature 字段通过encrypetedAccountJson 和passwd获得
     *
     * @param txParams               txParams
     * @param hash                   hash
     * @param encrypetedAccountJson  encrypetedAccountJson
     * @param passwd                 passwd
     * @throws Exception exception
     */
    public SignedTxParams(TxParams txParams, String hash, String encrypetedAccountJson, String passwd) throws Exception {
        // No super constructor is named, so TxParams' no-argument constructor runs first. These
        // five fields are then copied straight from the source, with no 0x handling.
        this.from = txParams.from;
        this.to = txParams.to;
        this.value = txParams.value;
        this.timestamp = txParams.timestamp;
        this.nonce = txParams.nonce;
        // Timestamps before and after key loading and signing are printed to standard output in
        // milliseconds; e.g. a start of 1000 and an end of 1250 print a duration of 250.
        Date decryptStart = new Date();
        System.out.println("start from PrivateJson" + decryptStart.getTime());
        ECKey ecKey = ECKey.fromPrivateJSON(encrypetedAccountJson, passwd);
        Date decryptEnd = new Date();
        System.out.println("end from PrivateJson" + decryptEnd.getTime());
        System.out.println("from PrivateJson time" + (decryptEnd.getTime() - decryptStart.getTime()));
        // 前面加上0x的要去掉
        if (hash.startsWith("0x")) {
            // e.g. "0xff00" becomes "ff00", which is two bytes after hexStringToByteArray.
            hash = hash.substring(2);
        }
        Output.println("hash: " + hash);
        Date signStart = new Date();
        System.out.println("Start Sign" + signStart.getTime());
        ECKey.ECDSASignature ecdsaSignature = ecKey.sign(Utils.hexStringToByteArray(hash));
        Output.println("signature" + ecdsaSignature.toHex());
        Date signEnd = new Date();
        System.out.println("End Sign" + signEnd.getTime());
        System.out.println("SignTime" + (signEnd.getTime() - signStart.getTime()));
        this.signature = ecdsaSignature.toHex();
        // verify checks the same bytes that were just signed. A false result prints nothing, and
        // the constructor still finishes with the signature set.
        if (ecKey.verify(Utils.hexStringToByteArray(hash), ecdsaSignature)) {
            Output.println("本地验证通过！！！");
        }
    }


    /**
     * 构造方法
     * signature 字段通过ecPriv生成
     *
     * @param txParams       txParams
     * @param hash           hash
     * @param ecPriv         ECKeyManage
     * @throws Exception     exception
     */
    public SignedTxParams(TxParams txParams, String hash, ECPriv ecPriv) throws Exception {
        this.from = txParams.from;
        this.to = txParams.to;
        this.value = txParams.value;
        this.timestamp = txParams.timestamp;
        this.nonce = txParams.nonce;
        // The key is rebuilt from ECPriv's raw private key bytes, so there is no password step and
        // no timing output.
        ECKey ecKey = ECKey.fromPrivate(ecPriv.getPrivateKeyByte());

        // 前面加上0x的要去掉
        if (hash.startsWith("0x")) {
            hash = hash.substring(2);
        }
        Output.println("hash: " + hash);
        ECKey.ECDSASignature ecdsaSignature = ecKey.sign(Utils.hexStringToByteArray(hash));
        Output.println("signature" + ecdsaSignature.toHex());
        this.signature = ecdsaSignature.toHex();
        if (ecKey.verify(Utils.hexStringToByteArray(hash), ecdsaSignature)) {
            Output.println("本地验证通过！！！");
        }
    }

    /**
     * 构造方法
     * signature 字段通过encrypetedAccountJson 和passwd获得
     *
     * @param txParams               txParams
     * @param hash                   hash
     * @param encrypetedAccountJson  encrypetedAccountJson
     * @param passwd                 passwd
     * @param simulate               simulate
     * @throws Exception exception
     */
    public SignedTxParams(TxParams txParams, String hash,
                       String encrypetedAccountJson, String passwd,
                       boolean simulate) throws Exception {
        // Same as the first constructor, except that it records simulate and prints no timings.
        this.from = txParams.from;
        this.to = txParams.to;
        this.value = txParams.value;
        this.timestamp = txParams.timestamp;
        this.nonce = txParams.nonce;
        this.simulate = simulate;
        ECKey ecKey = ECKey.fromPrivateJSON(encrypetedAccountJson, passwd);
        // 前面加上0x的要去掉
        if (hash.startsWith("0x")) {
            hash = hash.substring(2);
        }
        Output.println("hash: " + hash);
        ECKey.ECDSASignature ecdsaSignature = ecKey.sign(Utils.hexStringToByteArray(hash));

        this.signature = ecdsaSignature.toHex();
        if (ecKey.verify(Utils.hexStringToByteArray(hash), ecdsaSignature)) {
            Output.println("验证通过！！！");
        }
    }

    /**
     * 构造方法
     * signature 字段通过ecPriv生成
     *
     * @param txParams                 txParams
     * @param hash                     hash
     * @param ecPriv                   ECKeyManage
     * @param simulate                 simulate
     * @throws Exception               exception
     */
    public SignedTxParams(TxParams txParams, String hash,
                          ECPriv ecPriv, boolean simulate) throws Exception {
        // ECPriv variant with a caller-chosen simulate flag.
        this.from = txParams.from;
        this.to = txParams.to;
        this.value = txParams.value;
        this.timestamp = txParams.timestamp;
        this.nonce = txParams.nonce;
        this.simulate = simulate;
        ECKey ecKey = ECKey.fromPrivate(ecPriv.getPrivateKeyByte());
        // 前面加上0x的要去掉
        if (hash.startsWith("0x")) {
            hash = hash.substring(2);
        }
        Output.println("hash: " + hash);
        ECKey.ECDSASignature ecdsaSignature = ecKey.sign(Utils.hexStringToByteArray(hash));
        this.signature = ecdsaSignature.toHex();
        if (ecKey.verify(Utils.hexStringToByteArray(hash), ecdsaSignature)) {
            Output.println("验证通过！！！");
        }
    }

    @Override
    public String serlizeByString() {
        // from and to are written as stored. value and timestamp go through String.valueOf and are
        // quoted, while nonce is bare; e.g. nonce 42 ends the object with "nonce": 42.
        StringBuilder sb = new StringBuilder();
        sb.append("{")
                .append("\"from\"")
                .append(": ")
                .append("\"")
                .append(from)
                .append("\",")
                .append("\"to\"")
                .append(": ")
                .append("\"")
                .append(to)
                .append("\",")
                .append("\"value\"")
                .append(":")
                .append("\"")
                .append(String.valueOf(value))
                .append("\",")
                .append("\"timestamp\"")
                .append(": ")
                .append("\"")
                .append(String.valueOf(timestamp))
                .append("\",")
                .append("\"signature\"")
                .append(": ")
                .append("\"")
                .append(signature)
                .append("\",")
                .append("\"simulate\"")
                .append(": ")
                .append("\"")
                .append(simulate)
                .append("\",")
                .append("\"nonce\"")
                .append(": ")
                .append(nonce)
                .append("}");
        return sb.toString();
    }

    @Override
    public String serlize() {
        // json-lib builds this from the getters of this class and TxParams, not from the
        // hand-written field list.
        JSONObject jsonObject = JSONObject.fromObject(this);
        return jsonObject.toString();
    }


    public String getSignature() {
        return signature;
    }

    public boolean isSimulate() {
        return simulate;
    }
}
