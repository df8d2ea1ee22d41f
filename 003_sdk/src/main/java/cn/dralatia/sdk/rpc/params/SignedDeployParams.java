/*
 * Turns an unsigned DeployParams into a signed one. It copies the sender, payload, timestamp and
 * nonce, strips a 0x prefix from the given hash hex, signs the decoded bytes with an ECKey and
 * keeps the hex signature. The key comes either from an account JSON opened with a password or
 * from the raw bytes of an ECPriv. The hash is taken as given and is never derived here from the
 * copied fields. serlizeByString adds signature and simulate but writes neither nonce nor update.
 */
package cn.dralatia.sdk.rpc.params;

import cn.dralatia.sdk.crypto.ECKey;
import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.rpc.Output;
import cn.dralatia.sdk.rpc.utils.Utils;

import net.sf.json.JSONObject;

/**
 * SignedDeployParams类用于表示部署合约接口的入参 实现Params接口
 */
public class SignedDeployParams extends DeployParams implements Params {

    /*
    部署合约 :
    [{
		"from": "0x000f1a7a08ccc48e5d30f80850cf1cf283aa3abd",
		"payload": "0x56323412341234124312423523...",
		“timestamp”: "1496391927112"
		“signature”: "xxxxxxx"
	}]
    */
    public String signature;//参与者签名
    /**
     * Sent by serlizeByString as the quoted string "true" or "false"; it stays false unless a
     * constructor with a simulate argument sets it.
     */
    private boolean simulate = false;
    private boolean update = false;

    /**
     * 构造方法，使用用户输入的keystore和passwd签名部署合约
     *
     * @param deployParams               deployParams
     * @param hash                       hash
     * @param encrypetedAccountJson      encrypetedAccountJson
     * @param passwd                     passwd
     * @throws Exception exception
     */
    public SignedDeployParams(DeployParams deployParams, String hash, String encrypetedAccountJson, String passwd) throws Exception {
        // getFrom and getPayload add 0x when it is missing, so the copy stores both prefixed. The
        // super call draws a new timestamp and nonce, which the next two lines replace with the
        // source's values.
        super(deployParams.getFrom(), deployParams.getPayload());

        this.timestamp = deployParams.timestamp;
        this.nonce = deployParams.nonce;

        ECKey ecKey = ECKey.fromPrivateJSON(encrypetedAccountJson, passwd);
        // 前面加上0x的要去掉
        if (hash.startsWith("0x")) {
            // e.g. "0xab12" becomes "ab12", which hexStringToByteArray turns into the two bytes
            // signed below.
            hash = hash.substring(2);
        }
        Output.println("[SIGNATURE] 待签名HASH: " + hash);
        ECKey.ECDSASignature ecdsaSignature = ecKey.sign(Utils.hexStringToByteArray(hash));
        this.signature = ecdsaSignature.toHex();
    }

    /**
     * 构造方法，使用用户输入的keystore和passwd签名部署合约
     *
     * @param deployParams               deployParams
     * @param hash                       hash
     * @param encrypetedAccountJson      encrypetedAccountJson
     * @param passwd                     passwd
     * @param simulate                   simulate
     * @param update                     update
     * @throws Exception                 exception
     */
    public SignedDeployParams(DeployParams deployParams, String hash,
                              String encrypetedAccountJson, String passwd,
                              boolean simulate, boolean update) throws Exception {
        // Same flow as the first constructor, and it also records the simulate and update flags.
        super(deployParams.getFrom(), deployParams.getPayload());
        this.timestamp = deployParams.timestamp;
        this.nonce = deployParams.nonce;
        this.simulate = simulate;
        this.update = update;

        ECKey ecKey = ECKey.fromPrivateJSON(encrypetedAccountJson, passwd);
        // 前面加上0x的要去掉
        if (hash.startsWith("0x")) {
            hash = hash.substring(2);
        }
        Output.println("[SIGNATURE] 待签名HASH: " + hash);
        ECKey.ECDSASignature ecdsaSignature = ecKey.sign(Utils.hexStringToByteArray(hash));
        this.signature = ecdsaSignature.toHex();
    }

    /**
     * 构造方法，使用ecPriv签名部署合约
     *
     * @param deployParams               deployParams
     * @param hash                       hash
     * @param ecPriv                     ECKeyManage
     * @param simulate                   simulate
     * @param update                     update
     * @throws Exception exception
     */
    public SignedDeployParams(DeployParams deployParams, String hash, ECPriv ecPriv,
                              boolean simulate, boolean update) throws Exception {
        // The key is rebuilt from ECPriv's raw private key bytes, so no password or account JSON
        // is involved.
        super(deployParams.getFrom(), deployParams.getPayload());
        this.timestamp = deployParams.timestamp;
        this.nonce = deployParams.nonce;
        this.simulate = simulate;
        this.update = update;

        ECKey ecKey = ECKey.fromPrivate(ecPriv.getPrivateKeyByte());
        // 前面加上0x的要去掉
        if (hash.startsWith("0x")) {
            hash = hash.substring(2);
        }

        Output.println("[SIGNATURE] 待签名HASH: " + hash);
        ECKey.ECDSASignature ecdsaSignature = ecKey.sign(Utils.hexStringToByteArray(hash));
        this.signature = ecdsaSignature.toHex();
    }

    /**
     * 构造方法，使用ecPriv签名部署合约
     *
     * @param deployParams               deployParams
     * @param hash                       hash
     * @param ecPriv                     ECKeyManage
     * @throws Exception                 exception
     */
    public SignedDeployParams(DeployParams deployParams, String hash,
                              ECPriv ecPriv) throws Exception {
        // Without flag arguments, simulate and update keep their false defaults.
        super(deployParams.getFrom(), deployParams.getPayload());
        this.timestamp = deployParams.timestamp;
        this.nonce = deployParams.nonce;
        this.simulate = simulate;

        ECKey ecKey = ECKey.fromPrivate(ecPriv.getPrivateKeyByte());
        // 前面加上0x的要去掉
        if (hash.startsWith("0x")) {
            hash = hash.substring(2);
        }

        Output.println("[SIGNATURE] 待签名HASH: " + hash);
        ECKey.ECDSASignature ecdsaSignature = ecKey.sign(Utils.hexStringToByteArray(hash));
        this.signature = ecdsaSignature.toHex();
    }


    @Override
    public String serlize() {
        // json-lib builds the JSON from the getters, including the inherited ones that add 0x
        // prefixes.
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
                .append("\"payload\"")
                .append(":")
                .append("\"")
                .append(getPayload())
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
