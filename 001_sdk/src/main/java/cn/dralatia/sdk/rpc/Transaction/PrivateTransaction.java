/*
 * Builds a transaction whose real payload and extra values go to listed participants, while a
 * hashed public view of them is signed first. The constructors only forward to the base
 * Transaction and store the participant addresses. The work happens when sign(ECKey) or
 * signWithSM2(String) runs preSign or preSignSM2 before the base signing. Those methods sign a
 * public extra made of hashes into a PrivateRawData record, then rewrite the extra with the real
 * values plus that record and blank the payload. The inherited kvExtra supplies the values and
 * loses the private-data entry again afterwards.
 */
package cn.dralatia.sdk.rpc.Transaction;

import cn.dralatia.sdk.crypto.ECKey;
import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.crypto.HashUtil;
import cn.dralatia.sdk.exception.TxException;
import cn.dralatia.sdk.rpc.account.Account;
import cn.dralatia.sdk.rpc.base.VMType;
import cn.dralatia.sdk.rpc.function.FuncParamReal;
import cn.dralatia.sdk.rpc.function.FunctionParamException;
import cn.dralatia.sdk.rpc.utils.ByteUtil;
import cn.dralatia.sdk.rpc.utils.Utils;
import cn.dralatia.sdk.sm.sm2.SM2Facade;

import com.google.gson.Gson;

import java.util.Map;

import net.sf.json.JSONObject;

public class PrivateTransaction extends Transaction{

    // participant addresses of the private transaction
    private String[] participants;
    /**
     * Rebuilt by each pre-sign call; its payload first holds the payload hash, then the real
     * payload.
     */
    private PrivateRawData privateRawData;

    /**
     * Has the reserved __name__ form that KVExtra.addKV refuses, so it is added through the
     * package-private add.
     */
    private final String PrivateDataKey = "__privateData__";
    /**
     * Turns non-String extra values into JSON text before they are hashed.
     */
    private Gson gson = new Gson();

    public PrivateTransaction(String from, String to, String payload, boolean simulate, String[] participants) throws TxException {
        super(from, to, payload, simulate);
        this.participants = participants;
    }

    public PrivateTransaction(String from, String to, String payload, boolean simulate, VMType type, String[] participants) throws TxException {
        super(from, to, payload, simulate, type);
        this.participants = participants;
    }

    public PrivateTransaction(String from, String to, String payload, boolean simulate, VMType type, KVExtra kvExtra, String[] participants) throws TxException{
        super(from, to, payload, simulate, type, kvExtra);
        this.participants = participants;
    }

    public PrivateTransaction(String from, String to, String payload, int opcode, String[] participants) throws TxException {
        super(from, to, payload, opcode);
        this.participants = participants;
    }

    public PrivateTransaction(String from, String to, String payload, int opcode, VMType type, String[] participants) throws TxException {
        super(from, to, payload, opcode, type);
        this.participants = participants;
    }

    public PrivateTransaction(String from, String to, int opcode, String[] participants) throws TxException {
        super(from, to, opcode);
        this.participants = participants;
    }

    public PrivateTransaction(String from, String to, int opcode, VMType type, String[] participants) throws TxException {
        super(from, to, opcode, type);
        this.participants = participants;
    }

    @Deprecated
    public PrivateTransaction(String from, String to, long value, boolean simulate, String[] participants) throws TxException {
        super(from, to, value, simulate, VMType.EVM);
        this.participants = participants;
    }

    @Deprecated
    public PrivateTransaction(String from, String to, long value, boolean simulate, VMType vmType, KVExtra kvExtra, String[] participants) throws TxException {
        super(from, to, value, simulate, vmType);
        this.kvExtra = kvExtra;
        this.participants = participants;
    }

    @Deprecated
    public PrivateTransaction(String from, String to, long value, boolean simulate, VMType type, String[] participants) throws TxException {
        super(from, to, value, simulate, type);
        this.participants = participants;
    }

    @Deprecated
    public PrivateTransaction(String from, String to, long value, boolean simulate, KVExtra kvExtra, String[] participants) throws TxException {
        super(from, to, value, simulate, VMType.EVM);
        this.kvExtra = kvExtra;
        this.participants = participants;
    }

    public PrivateTransaction(String from, String payload, boolean simulate, String []participant, FuncParamReal... params) throws FunctionParamException, TxException {
        super(from, payload, simulate, params);
        this.participants = participant;
    }

    public PrivateTransaction(String from, String payload, boolean simulate, VMType type, String []participants, FuncParamReal... params) throws FunctionParamException, TxException {
        super(from, payload, simulate, type, params);
        this.participants = participants;
    }

    public PrivateTransaction(String from, String payload, boolean simulate, String[] participants) throws TxException {
        super(from, payload, simulate);
        this.participants = participants;
    }

    public PrivateTransaction(String from, String payload, boolean simulate, VMType type, String[] participants) throws TxException {
        super(from, payload, simulate, type);
        this.participants = participants;
    }

    public PrivateTransaction(String from, String payload, boolean simulate, VMType type, KVExtra kvExtra, String[] participants) throws TxException {
        super(from, payload, simulate, type, kvExtra);
        this.participants = participants;
    }

    public PrivateTransaction(String from, String to, boolean simulate, String extra, String[] participants) throws TxException {
        // Value is fixed at 0 and the VM at EVM; when signing, preSign replaces the raw extra
        // passed here with one built from kvExtra.
        super(from, to, 0L, simulate, VMType.EVM, extra);
        // The caller's extra entries go to kvExtra, since preSign builds the extra from it.
        this.kvExtra = new KVExtra();
        // putAll skips addKV's reserved-key check, so a "__version__" entry in extra replaces the
        // default "1.0".
        this.kvExtra.getData().putAll(JSONObject.fromObject(extra));
        this.participants = participants;
    }

    public PrivateTransaction(String from, String to, boolean simulate, KVExtra kvExtra, String extra, String[] participants) throws TxException {
        super(from, to, 0L, simulate, VMType.EVM, extra);
        // The caller's kvExtra must be non-null because its map is read at once; it is changed in
        // place, so the caller sees the merged entries.
        this.kvExtra = kvExtra;
        this.kvExtra.getData().putAll(JSONObject.fromObject(extra));
        this.participants = participants;
    }


    /**
     * Record stored in the extra under PrivateDataKey; collection holds the participants, and
     * publicSignature stays empty until preSign fills it.
     */
    public class PrivateRawData {

        String payload;
        String []collection;
        String publicSignature;

        public PrivateRawData(String payload, String[] collection) {
            this.payload = payload;
            this.collection = collection;
            this.publicSignature = "";
        }

        public void setPublicSignature(String publicSignature) {
            this.publicSignature = publicSignature;
        }

        public String[] getCollection() {
            return collection;
        }

        public String getPayload() {
            return payload;
        }

        public String getPublicSignature() {
            return publicSignature;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }
    }

    /**
     * The sha3 hash of the current hash string is hex-encoded, any "0x" prefix is dropped, and the
     * hex is decoded back to bytes for ecKey.sign. The result is the flag "00" followed by the
     * signature hex.
     */
    private String genSigPub(ECKey ecKey) {
        byte[] hashByte = HashUtil.sha3(getNeedHashString().getBytes());
        String hash = ByteUtil.toHexString(hashByte);
        if (hash.startsWith("0x")) {
            hash = hash.substring(2);
        }
        ECKey.ECDSASignature ecdsaSignature = ecKey.sign(Utils.hexStringToByteArray(hash));
        byte []flag = new byte[1];
        flag[0] = 0;
        return ByteUtil.toHexString(flag) + ecdsaSignature.toHex();
    }

    /**
     * SM2Facade.sign gets the hash string itself rather than its hash; the result is the flag
     * "01", then the lower-cased public key, then the signature hex.
     */
    private String genSigPub(String privateKey, String publicKey) throws Exception {
        byte[] signatureBytes = SM2Facade.sign(ByteUtil.hexStringToBytes(privateKey), getNeedHashString());
        byte []flag = new byte[1];
        flag[0] = 1;
        return ByteUtil.toHexString(flag) + publicKey.toLowerCase() + ByteUtil.toHexString(signatureBytes);
    }

    private void preSign(ECKey ecKey) {
        KVExtra pubTxExtra = new KVExtra();
        // A null payload is hashed as empty bytes.
        privateRawData = new PrivateRawData("0x" + ByteUtil.toHexString(HashUtil.sha3(super.getPayload() == null ? "".getBytes() : super.getPayload().getBytes())), participants);
        super.setHasExtra(true);
        // The record is turned into JSON when toString runs below, while its signature is still
        // empty, so the public extra carries an empty publicSignature.
        pubTxExtra.add(PrivateDataKey, privateRawData);
        if (kvExtra != null) {
            for (Map.Entry<String, Object> entry: this.kvExtra.getData().entrySet()) {
                // The version entry is skipped because pubTxExtra has its own; every other value,
                // e.g. "abc", becomes "0x" plus the hex of its sha3 hash.
                if (!this.kvExtra.EXTRA_VERSION_KEY.equals(entry.getKey())) {
                    String valStr;
                    if (entry.getValue() instanceof String) {
                        valStr = (String) entry.getValue();
                    } else {
                        valStr = gson.toJson(entry.getValue());
                    }
                    String valHash = "0x" + ByteUtil.toHexString(HashUtil.sha3(valStr.getBytes()));
                    pubTxExtra.add(entry.getKey(), valHash);
                }
            }
        }
        super.setExtra(pubTxExtra.toString());
        // The payload is set aside and blanked, so the public signature covers only the hashes and
        // not the real payload.
        String payloadTemp = super.getPayload();
        super.setPayload("");
        // Called after the extra and payload change and before genSigPub reads getNeedHashString.
        super.setNeedHashString();
        privateRawData.setPublicSignature(genSigPub(ecKey));
        privateRawData.setPayload(payloadTemp);

        // A transaction built without kvExtra gets a new one here, and it stays on the object
        // after signing.
        if (kvExtra == null) {
            kvExtra = new KVExtra();
        }
        // The extra is rendered while the record is still present, so it keeps the record; the
        // removal below returns kvExtra to its earlier entries.
        kvExtra.add(PrivateDataKey, privateRawData);
        super.setExtra(kvExtra.toString());
        // The sent payload stays empty; the real payload travels only inside the record.
        super.setPayload("");
        kvExtra.remove(PrivateDataKey);
        super.setNeedHashString();
    }

    /**
     * Follows preSign step for step, with only the public signature made by the SM2 genSigPub; the
     * two must change together to keep the same extra layout.
     */
    private void preSignSM2(String privateKey, String publicKey) throws Exception{
        KVExtra pubTxExtra = new KVExtra();
        privateRawData = new PrivateRawData("0x" + ByteUtil.toHexString(HashUtil.sha3(super.getPayload() == null ? "".getBytes() : super.getPayload().getBytes())), participants);
        super.setHasExtra(true);
        pubTxExtra.add(PrivateDataKey, privateRawData);
        if (kvExtra != null) {
            for (Map.Entry<String, Object> entry: this.kvExtra.getData().entrySet()) {
                if (!this.kvExtra.EXTRA_VERSION_KEY.equals(entry.getKey())) {
                    String valStr;
                    if (entry.getValue() instanceof String) {
                        valStr = (String) entry.getValue();
                    } else {
                        valStr = gson.toJson(entry.getValue());
                    }
                    String valHash = "0x" + ByteUtil.toHexString(HashUtil.sha3(valStr.getBytes()));
                    pubTxExtra.add(entry.getKey(), valHash);
                }
            }
        }
        super.setExtra(pubTxExtra.toString());
        String payloadTemp = super.getPayload();
        super.setPayload("");
        super.setNeedHashString();
        privateRawData.setPublicSignature(genSigPub(privateKey, publicKey));
        privateRawData.setPayload(payloadTemp);

        if (kvExtra == null) {
            kvExtra = new KVExtra();
        }
        kvExtra.add(PrivateDataKey, privateRawData);
        super.setExtra(kvExtra.toString());
        super.setPayload("");
        kvExtra.remove(PrivateDataKey);
        super.setNeedHashString();
    }

    @Override
    public void signWithSM2(String accountJSON, String password) throws Exception {
        signWithSM2(Account.decodeAccount(accountJSON, password));
    }

    @Override
    public void signWithSM2(String accountJSON) throws Exception {
        // The account JSON must hold privateKey and publicKey; getString throws if either is
        // missing.
        JSONObject jsonObject = JSONObject.fromObject(accountJSON);
        String privateKey = jsonObject.getString("privateKey");
        final String publicKey = jsonObject.getString("publicKey");

        // Pre-signing comes first because it rewrites the extra and payload that the base class
        // then signs.
        preSignSM2(privateKey, publicKey);
        super.signWithSM2(accountJSON);
    }

    @Override
    public void sign(String accountJSON, String passwd) throws Exception {
        super.sign(accountJSON, passwd);
    }

    @Override
    public void sign(ECPriv ecPriv) throws Exception {
        super.sign(ecPriv);
    }

    @Override
    public void sign(ECKey ecKey) throws Exception {
        preSign(ecKey);
        super.sign(ecKey);
    }

    @Override
    public boolean isPrivateTx() {
        return true;
    }
}
