/*
 * Builds the signed form of a contract invocation from an InvokeParams. The from, to and payload
 * returned by its getters go to the superclass constructor, and then timestamp and nonce are
 * copied from the source. A caller-supplied hash, with any 0x prefix removed, is decoded from hex
 * and signed by an ECKey. That key comes either from an account JSON opened with a password or
 * from ECPriv key bytes, and the hex signature is stored. serlize hands the object to json-lib,
 * while serlizeByString writes from, to, payload, timestamp, signature and simulate by hand.
 */
package cn.dralatia.sdk.rpc.params;

import cn.dralatia.sdk.crypto.ECKey;
import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.rpc.utils.Utils;

import java.util.Date;

import net.sf.json.JSONObject;

/**
 * SignedInvokeParams用于表示调用合约接口的入参 实现Params接口
 */
public class SignedInvokeParams extends InvokeParams implements Params {

    /*
    调用合约 :
    [{
		"from": "0x000f1a7a08ccc48e5d30f80850cf1cf283aa3abd",
		"to": "0x0000735a28b54100a81d9a6ceaafd30df9fdcd21",
		"payload": "0x56323412341234124312423523...",
		“timestamp”: "1496391927112”
		“signature”:"xyxyxyxyxyxyxyx"
	}]
	*/

    private String signature;
    /**
     * Defaults to false; only constructors with a simulate argument change it, and serlizeByString
     * sends it as a quoted string.
     */
    private boolean simulate = false;

    /**
     * 构造方法
     * signature 字段通过encrypetedAccountJson 和passwd获得
     *
     * @param invokeParams               invokeParams
     * @param hash                       hash
     * @param encrypetedAccountJson      encrypetedAccountJson
     * @param passwd                     passwd
     * @throws Exception exception
     */
    public SignedInvokeParams(InvokeParams invokeParams, String hash, String encrypetedAccountJson, String passwd) throws Exception {
        // The source's from, to and payload go to the superclass. Timestamp and nonce are then
        // taken from invokeParams, so the request carries the source's values.
        super(invokeParams.getFrom(), invokeParams.getTo(), invokeParams.getPayload());
        this.timestamp = invokeParams.timestamp;
        this.nonce = invokeParams.nonce;
        ECKey ecKey = ECKey.fromPrivateJSON(encrypetedAccountJson, passwd);

        // 前面加上0x的要去掉
        if (hash.startsWith("0x")) {
            // e.g. "0x0a0b" becomes "0a0b", which is decoded to the bytes 0x0a and 0x0b that are
            // signed.
            hash = hash.substring(2);
        }
        // Signing works on the decoded bytes, not on the hex text.
        ECKey.ECDSASignature ecdsaSignature = ecKey.sign(Utils.hexStringToByteArray(hash));
        Date date = new Date();
        this.signature = ecdsaSignature.toHex();
    }

    /**
     * 构造方法
     * signature 字段通过encrypetedAccountJson 和passwd获得
     *
     * @param invokeParams               invokeParams
     * @param hash                       hash
     * @param encrypetedAccountJson      encrypetedAccountJson
     * @param passwd                     passwd
     * @param simulate                   simulate
     * @throws Exception exception
     */
    public SignedInvokeParams(InvokeParams invokeParams, String hash,
                              String encrypetedAccountJson, String passwd,
                              boolean simulate) throws Exception {
        // Same steps as the four-argument constructor, with simulate chosen by the caller.
        super(invokeParams.getFrom(), invokeParams.getTo(), invokeParams.getPayload());
        this.timestamp = invokeParams.timestamp;
        this.nonce = invokeParams.nonce;
        this.simulate = simulate;
        ECKey ecKey = ECKey.fromPrivateJSON(encrypetedAccountJson, passwd);

        // 前面加上0x的要去掉
        if (hash.startsWith("0x")) {
            hash = hash.substring(2);
        }
        ECKey.ECDSASignature ecdsaSignature = ecKey.sign(Utils.hexStringToByteArray(hash));
        this.signature = ecdsaSignature.toHex();
    }

    /**
     * 构造方法
     * signature 字段通过ecPriv生成
     *
     * @param invokeParams   invokeParams
     * @param hash           hash
     * @param ecPriv         ECKeyManage
     * @throws Exception     exception
     */
    public SignedInvokeParams(InvokeParams invokeParams, String hash,
                              ECPriv ecPriv) throws Exception {
        super(invokeParams.getFrom(), invokeParams.getTo(), invokeParams.getPayload());
        this.nonce = invokeParams.nonce;
        this.timestamp = invokeParams.timestamp;
        this.simulate = false;
        // The key comes from ECPriv's raw private key bytes, so no password or account JSON is
        // used.
        ECKey ecKey = ECKey.fromPrivate(ecPriv.getPrivateKeyByte());

        // 前面加上0x的要去掉
        if (hash.startsWith("0x")) {
            hash = hash.substring(2);
        }
        ECKey.ECDSASignature ecdsaSignature = ecKey.sign(Utils.hexStringToByteArray(hash));

        this.signature = ecdsaSignature.toHex();
    }

    /**
     * 构造方法
     * signature 字段通过ecPriv生成
     *
     * @param invokeParams   invokeParams
     * @param hash           hash
     * @param ecPriv         ECKeyManage
     * @param simulate       simulate
     * @throws Exception     exception
     */
    public SignedInvokeParams(InvokeParams invokeParams, String hash,
                              ECPriv ecPriv, boolean simulate) throws Exception {
        super(invokeParams.getFrom(), invokeParams.getTo(), invokeParams.getPayload());
        this.nonce = invokeParams.nonce;
        this.timestamp = invokeParams.timestamp;
        // ECPriv variant with a caller-chosen simulate flag.
        this.simulate = simulate;
        ECKey ecKey = ECKey.fromPrivate(ecPriv.getPrivateKeyByte());

        // 前面加上0x的要去掉
        if (hash.startsWith("0x")) {
            hash = hash.substring(2);
        }
        ECKey.ECDSASignature ecdsaSignature = ecKey.sign(Utils.hexStringToByteArray(hash));
        this.signature = ecdsaSignature.toHex();
    }

    @Override
    public String serlize() {
        // json-lib builds the JSON from the getters of this class and its superclass chain.
        JSONObject jsonObject = JSONObject.fromObject(this);
        return jsonObject.toString();
    }

    @Override
    public String serlizeByString() {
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
                .append("\"payload\"")
                .append(":")
                .append("\"")
                .append(getPayload())
                .append("\",")
                .append("\"timestamp\"")
                .append(": ")
                .append("\"")
                .append(timestamp)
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
                .append("\"")
                .append("}");
        return sb.toString();
    }

    public String getSignature() {
        return signature;
    }

    public boolean isSimulate() {
        return simulate;
    }
}
