/*
 * Builds a signable transaction and converts it to and from the JSON sent over RPC. Each
 * constructor adds a 0x prefix to the addresses and payload it is given, draws a timestamp and
 * nonce, and ends by calling setNeedHashString. That method joins the fields into a query-style
 * string and stores the string's SHA3 hex as hash. Signing follows construction: the ECKey path
 * signs hash, the SM2 path signs the need-hash string itself, and both replace signature. serlize
 * and serlizeByString emit the fields as JSON, and deSerialize reads that JSON back, restores the
 * stored fields and recomputes the hash.
 */
package cn.dralatia.sdk.rpc.Transaction;

import cn.dralatia.sdk.crypto.ECKey;
import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.crypto.HashUtil;
import cn.dralatia.sdk.rpc.Output;
import cn.dralatia.sdk.rpc.account.Account;
import cn.dralatia.sdk.rpc.base.VMType;
import cn.dralatia.sdk.rpc.function.FuncParamReal;
import cn.dralatia.sdk.rpc.function.FunctionEncode;
import cn.dralatia.sdk.rpc.function.FunctionParamException;
import cn.dralatia.sdk.rpc.params.Params;
import cn.dralatia.sdk.rpc.utils.ByteUtil;
import cn.dralatia.sdk.rpc.utils.Utils;
import cn.dralatia.sdk.sm.sm2.SM2Facade;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

/**
 * 这个类代表了一个通用的交易，该交易可以通过实现 <code>Params</code> 接口转化为JSON-RPC中所需的参数。
 */
public class Transaction implements Params {
    /**
     * 交易发起人的地址，需要是由账户控制的地址
     */
    private String from;
    /**
     * 交易接收方的地址
     */
    private String to;
    /**
     * 交易附带的Value
     */
    private long value;
    /**
     * 部署合约或者执行合约方法时发送的数据
     */
    private String payload;
    /**
     * 交易的时间戳
     */
    private Long timestamp;
    /**
     * 交易的nonce
     */
    private Long nonce;
    /**
     * 交易的Hash值
     */
    private String hash;
    /**
     * Holds a 0x-prefixed hex string from sign(String), the ECDSA hex from sign(ECKey), or "01"
     * plus public key plus SM2 signature from signWithSM2.
     */
    private String signature;
    private boolean simulate;

    /**
     * 标记交易是不是value交易。
     */
    private boolean isValue = false;
    /**
     * 标记交易是不是部署合约交易
     */
    private boolean isDeploy = false;
    /**
     * extra, opcode and vmType enter the need-hash string and the JSON only when set (vmType EVM
     * stays out of the need-hash string).
     */
    private String extra;
    /**
     * Only the extra and KVExtra constructors and deSerialize set this; extraPresent also requires
     * a non-empty extra.
     */
    private boolean hasExtra = false;
    /**
     * Zero means no opcode, so nothing about it enters the need-hash string or the JSON.
     */
    private int opcode;
    private VMType vmType;
    /**
     * The text whose SHA3 becomes hash; signWithSM2 signs this text directly.
     */
    private String needHashString;
    /**
     * Kept alongside its toString form, which is stored in extra and is what gets hashed and sent.
     */
    protected KVExtra kvExtra;

    /**
     * 带payload的交易
     * @param from 交易发起方
     * @param to 交易接收方
     * @param payload payload
     * @param simulate 是否为simulate交易
     */
    public Transaction(String from, String to, String payload, boolean simulate) {
        this.timestamp = genTimestamp();
        this.nonce = genNonce();
        this.from = chPrefix(from);
        this.to = chPrefix(to);
        this.payload = chPrefix(payload);
        this.value = 0;
        this.simulate = simulate;

        // For payload transactions the value= key carries the payload hex rather than a number.
        String hashbeforchain = "from=" + this.from + "&to=" + this.to + "&value=" + this.payload +
                "&timestamp=" + "0x" + Long.toHexString(timestamp) +
                "&nonce=" + "0x" + Long.toHexString(nonce);
        System.out.println("need hash " + hashbeforchain);
        byte[] hash = HashUtil.sha3(hashbeforchain.getBytes());
        this.hash = ByteUtil.toHexString(hash);
        // Rebuilds the need-hash string from the fields set so far and stores its SHA3 as hash.
        // Delegating constructors call it again after adding vmType, opcode or extra.
        setNeedHashString();
    }


    /**
     * 构造value交易，直接传数值进行交易，
     * @param from 交易发起方
     * @param to 交易接受方
     * @param value 交易的wei
     * @param simulate 是否为simulate交易
     */
    public Transaction(String from, String to, long value, boolean simulate) {
        this.isValue = true;
        this.timestamp = genTimestamp();
        this.nonce = genNonce();
        this.from = chPrefix(from);
        this.to = chPrefix(to);
        this.value = value;
        this.simulate = simulate;

        String hashbeforchain = "from=" + this.from + "&to=" + this.to + "&value=" + this.value +
                "&timestamp=" + "0x" + Long.toHexString(timestamp) +
                "&nonce=" + "0x" + Long.toHexString(nonce);
        byte[] hash = HashUtil.sha3(hashbeforchain.getBytes());
        System.out.println("need hash " + hashbeforchain);
        this.hash = ByteUtil.toHexString(hash);
        setNeedHashString();
    }

    /**
     * deploy a contract with constructor params
     */
    public Transaction(String from, String payload, boolean simulate, FuncParamReal... params) throws FunctionParamException {
        this.timestamp = genTimestamp();
        this.nonce = genNonce();
        this.from = chPrefix(from);
        this.to = "0x0";
        this.value = 0;
        this.payload = chPrefix(payload);
        // Encoded constructor arguments are appended directly after the 0x-prefixed bytecode, so
        // the hash and the JSON both cover them. An encoding failure throws FunctionParamException
        // before simulate is set.
        this.payload += FunctionEncode.encodeFunctionConstructor(params);
        this.simulate = simulate;

        String hashbeforchain = "from=" + this.from + "&to=" + this.to + "&value=" + this.payload +
                "&timestamp=" + "0x" + Long.toHexString(timestamp) +
                "&nonce=" + "0x" + Long.toHexString(nonce);
        System.out.println("need hash " + hashbeforchain);
        byte[] hash = HashUtil.sha3(hashbeforchain.getBytes());
        this.hash = ByteUtil.toHexString(hash);
        this.isDeploy = true;
        setNeedHashString();
    }

    /**
     * 部署合约
     * @param from 从哪个地址部署
     * @param payload 部署的合约内容
     * @param simulate 是否为simulate交易
     */
    public Transaction(String from, String payload, boolean simulate) {
        this.timestamp = genTimestamp();
        this.nonce = genNonce();
        this.from = chPrefix(from);
        this.to = "0x0";
        this.value = 0;
        this.payload = chPrefix(payload);
        this.simulate = simulate;

        String hashbeforchain = "from=" + this.from + "&to=" + this.to + "&value=" + this.payload +
                "&timestamp=" + "0x" + Long.toHexString(timestamp) +
                "&nonce=" + "0x" + Long.toHexString(nonce);
        System.out.println("need hash " + hashbeforchain);
        byte[] hash = HashUtil.sha3(hashbeforchain.getBytes());
        this.hash = ByteUtil.toHexString(hash);
        this.isDeploy = true;
        setNeedHashString();
    }

    public Transaction(String from, String to, String payload, boolean simulate, VMType vmType) {
        this(from, to, payload, simulate);
        // A vmType other than EVM changes the need-hash string, so the hash must be rebuilt after
        // vmType is assigned.
        this.vmType = vmType;
        setNeedHashString();
    }

    public Transaction(String from, String to, String payload, boolean simulate, VMType vmType, KVExtra kvExtra) {
        this(from, to, payload, simulate, vmType);
        setKVExtra(kvExtra);
    }

    /**
     * 维护类交易（opcode非0），不为simulate交易
     */
    public Transaction(String from, String to, String payload, int opcode) {
        this(from, to, payload, false);
        // opcode is assigned after delegation, so the hash is recomputed to add &opcode=; a zero
        // opcode leaves the string unchanged.
        this.opcode = opcode;
        setNeedHashString();
    }

    public Transaction(String from, String to, String payload, int opcode, VMType vmType) {
        this(from, to, payload, opcode);
        this.vmType = vmType;
        setNeedHashString();
    }

    /**
     * 不带payload的维护类交易，payload为"0x"
     */
    public Transaction(String from, String to, int opcode) {
        // chPrefix turns the empty payload into "0x", so the need-hash string carries value=0x.
        this(from, to, "", opcode);
    }

    public Transaction(String from, String to, int opcode, VMType vmType) {
        this(from, to, "", opcode, vmType);
    }

    public Transaction(String from, String to, long value, boolean simulate, VMType vmType) {
        this(from, to, value, simulate);
        this.vmType = vmType;
        setNeedHashString();
    }

    public Transaction(String from, String to, long value, boolean simulate, VMType vmType, String extra) {
        this(from, to, value, simulate, vmType);
        // hasExtra must be set along with extra. A null or empty extra still counts as absent
        // through extraPresent.
        this.hasExtra = true;
        this.extra = extra;
        setNeedHashString();
    }

    public Transaction(String from, String payload, boolean simulate, VMType vmType, FuncParamReal... params) throws FunctionParamException {
        this(from, payload, simulate, params);
        this.vmType = vmType;
        setNeedHashString();
    }

    public Transaction(String from, String payload, boolean simulate, VMType vmType) {
        this(from, payload, simulate);
        this.vmType = vmType;
        setNeedHashString();
    }

    public Transaction(String from, String payload, boolean simulate, VMType vmType, KVExtra kvExtra) {
        this(from, payload, simulate, vmType);
        setKVExtra(kvExtra);
    }

    private void setKVExtra(KVExtra kvExtra) {
        this.kvExtra = kvExtra;
        this.hasExtra = true;
        // Calling toString on a null kvExtra throws NullPointerException here.
        this.extra = kvExtra.toString();
        setNeedHashString();
    }

    /**
     * 由当前字段重新生成待哈希（待签名）的字符串并更新交易Hash
     */
    protected void setNeedHashString() {
        // For example, a value transaction from 0xa to 0xb of 5, with timestamp 255, nonce 16,
        // opcode 0, no extra and vmType null or EVM, gives
        // from=0xa&to=0xb&value=5&timestamp=0xff&nonce=0x10. An opcode of 2 would append
        // &opcode=2.
        needHashString = "from=" + from + "&to=" + to + "&value=" + (isValue ? String.valueOf(value) : payload) +
                "&timestamp=0x" + Long.toHexString(timestamp) + "&nonce=0x" + Long.toHexString(nonce) +
                (opcode != 0 ? "&opcode=" + opcode : "") +
                (extraPresent() ? "&extra=" + extra : "") +
                (vmType != null && vmType != VMType.EVM ? "&vmtype=" + vmType.name() : "");
        this.hash = ByteUtil.toHexString(HashUtil.sha3(needHashString.getBytes(StandardCharsets.UTF_8)));
    }

    public String getNeedHashString() {
        return needHashString;
    }

    private boolean extraPresent() {
        // An extra that is set but empty is treated as absent, both here and in the JSON output.
        return hasExtra && extra != null && !extra.isEmpty();
    }

    /**
     * 以Hex String的形式传入签名，缺少0x前缀时自动添加
     * @param signature 签名
     */
    public void sign(String signature) {
        // The text is not checked as hex or for length; a null argument throws
        // NullPointerException.
        if (!signature.startsWith("0x")) {
            signature = "0x" + signature;
        }
        this.signature = signature;
    }

    /**
     * 使用一个账户的Keystore的Private JSON进行签名，格式为Hex
     * @param ecprivJSON ECPriv Json内容
     * @param passwd 解锁ECPriv Json的密码
     * @throws Exception 当密码错误、ECPriv Json有错时会抛出异常
     */
    public void sign(String ecprivJSON, String passwd) throws Exception {
        // Builds an ECKey from the keystore JSON and password, then signs through sign(ECKey), so
        // the signed bytes are the current hash.
        ECKey ecKey = ECKey.fromPrivateJSON(ecprivJSON, passwd);
        sign(ecKey);
    }

    /**
     * 使用一个ecprivate对象进行签名
     * @param ecPriv ecprivate
     */
    public void sign(ECPriv ecPriv) throws Exception {
        ECKey ecKey = ecPriv.getEcKey();
        sign(ecKey);
    }

    /**
     * 使用ECKey签名，其他签名方法（keystore、ECPriv）都由此签名，子类可在此前处理交易
     * @param ecKey ecKey
     */
    public void sign(ECKey ecKey) throws Exception {
        // Signs the current hash, set by the constructor or the last setNeedHashString. Plain
        // setters never recompute it, so fields changed later are not covered by this signature.
        String needsign = hash;
        if (needsign.startsWith("0x")) {
            needsign = needsign.substring(2);
        }
        Output.println("hash: " + needsign);
        // The hash hex is converted to raw bytes and signed as is; the resulting hex replaces any
        // earlier signature.
        ECKey.ECDSASignature signature = ecKey.sign(Utils.hexStringToByteArray(needsign));
        this.signature = signature.toHex();
    }

    /**
     * 使用SM2账户签名，账户私钥被加密时先用密码解密
     */
    public void signWithSM2(String accountJSON, String password) throws Exception {
        // Passes the account JSON returned by Account.decodeAccount to the single-argument
        // overload.
        signWithSM2(Account.decodeAccount(accountJSON, password));
    }

    /**
     * 使用明文SM2账户签名，签名为"01"+公钥+SM2签名（对待哈希字符串）
     */
    public void signWithSM2(String accountJSON) throws Exception {
        JSONObject account = JSONObject.fromObject(accountJSON);
        // Unlike sign(ECKey), this signs the need-hash string text rather than its SHA3 hash;
        // privateKey is read as hex. The signature is "01", then the public key in lower case,
        // then the signature hex.
        byte[] sig = SM2Facade.sign(ByteUtil.hexStringToBytes(account.getString("privateKey")), needHashString);
        this.signature = "01" + account.getString("publicKey").toLowerCase() + ByteUtil.toHexString(sig);
    }


    /**
     * 生成一个Nonce值
     */
    private static Long genNonce() {
        return Utils.genNonce();
    }

    /**
     * 生成一个时间戳：当前时间加上一个随机偏移
     * @return 时间戳
     */
    private static Long genTimestamp() {
        // Milliseconds since the epoch plus an offset from Utils.randInt with bounds 1000 and
        // 1000000.
        return new Date().getTime() + Utils.randInt(1000, 1000000);
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * The primitive value is boxed, so this returns 0 for payload and deploy transactions built by
     * the constructors.
     */
    public Long getValue() {
        return value;
    }

    public String getPayload() {
        return payload;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Long getNonce() {
        return nonce;
    }

    public String getHash() {
        return hash;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isSimulate() {
        return simulate;
    }

    /**
     * This class always returns false; it is public and non-final, so subclasses can override it.
     */
    public boolean isPrivateTx() {
        return false;
    }

    /**
     * Protected setters only assign fields. deSerialize calls setNeedHashString after them so that
     * hash matches the restored fields.
     */
    protected void setFrom(String from) {
        this.from = from;
    }

    protected void setTo(String to) {
        this.to = to;
    }

    protected void setValue(long value) {
        this.value = value;
    }

    protected void setPayload(String payload) {
        this.payload = payload;
    }

    protected void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    protected void setNonce(Long nonce) {
        this.nonce = nonce;
    }

    protected void setHash(String hash) {
        this.hash = hash;
    }

    protected void setSignature(String signature) {
        this.signature = signature;
    }

    protected void setSimulate(boolean simulate) {
        this.simulate = simulate;
    }

    /**
     * This boolean overload sets the isValue flag, not value; the flag decides whether value or
     * payload goes into the hash string and the JSON.
     */
    protected void setValue(boolean value) {
        isValue = value;
    }

    protected void setDeploy(boolean deploy) {
        isDeploy = deploy;
    }

    protected void setHasExtra(boolean hasExtra) {
        this.hasExtra = hasExtra;
    }

    protected void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * 向不带0x前辍的地址或payload添加0x
     * @param origin 需要更改的地址
     */
    private static String chPrefix(String origin) {
        // A null origin throws NullPointerException here.
        if (origin.startsWith("0x")) {
            return origin;
        }
        return "0x" + origin;
    }

    /**
     * 将交易序列化为JSON字符串
     * @return JSON字符串
     */
    @Override
    public String serlize() {
        // An unsigned transaction is still serialized; the warning appears only when Output was
        // initialised with its flag true.
        if (this.signature == null || this.signature.equals("")) {
            Output.println("[WARNING] This transaction hasn't signed!\n 警告：这笔交易未经签名");
        }
        Map<String, Object> map = new HashMap<>();
        map.put("from", from);
        map.put("signature", signature);
        map.put("simulate", simulate);
        map.put("timestamp", timestamp);
        map.put("nonce", nonce);

        // Deploy transactions leave out to, and deSerialize relies on that to recognise them.
        if (!isDeploy) {
            map.put("to", to);
        }

        // value and payload are mutually exclusive here, whereas serlizeByString always writes
        // value.
        if (isValue)
            map.put("value", value);
        else
            map.put("payload", payload);
        if (extraPresent())
            map.put("extra", extra);
        if (opcode != 0)
            map.put("opcode", opcode);
        // vmType is written even when it is EVM, although EVM stays out of the need-hash string.
        if (vmType != null)
            map.put("vmType", vmType.name());

        JSONObject jo = JSONObject.fromObject(map);
        return jo.toString();
    }

    /**
     * 将交易拼接为JSON形式的String，部署交易不含to字段
     * @return String（纯字符串）
     */
    @Override
    public String serlizeByString() {
        if (this.signature == null || this.signature.equals("")) {
            Output.println("[WARNING] This transaction hasn't signed!\n 警告：这笔交易未经签名");
        }

        // This form writes value and (but for a value transaction) payload as quoted strings and
        // leaves nonce unquoted; deploy omits to. extra, opcode and vmType follow nonce when set.
        String more = (extraPresent() ? ",\"extra\": " + JSONUtils.quote(extra) : "") +
                (opcode != 0 ? ",\"opcode\": " + opcode : "") +
                (vmType != null ? ",\"vmType\": \"" + vmType.name() + "\"" : "");
        // The deploy form has no to key but always writes both value and payload.
        if (isDeploy) {
            return "{\"from\": \"" + from + "\"," +
                    "\"value\":\"" + value + "\"," +
                    "\"payload\":\"" + payload + "\"," +
                    "\"timestamp\": \"" + timestamp + "\"," +
                    "\"signature\": \"" + signature + "\"," +
                    "\"simulate\": \"" + simulate + "\"," +
                    "\"nonce\": " + nonce + more + "}";
        }

        // value is always written as a quoted string, which is "0" for payload transactions.
        return "{\"from\": \"" + from + "\"," +
                "\"to\": \"" + to + "\"," +
                "\"value\":\"" + value + "\"," +
                (isValue ? "" : "\"payload\":\"" + payload + "\",") +
                "\"timestamp\": \"" + timestamp + "\"," +
                "\"signature\": \"" + signature + "\"," +
                "\"simulate\": \"" + simulate + "\"," +
                "\"nonce\": " + nonce + more + "}";
    }

    /**
     * 从交易JSON字符串反序列化，没有to字段时视为部署交易
     * @param transactionJson 交易JSON字符串
     * @return 交易类
     */
    public static Transaction deSerialize(String transactionJson) {
        JSONObject jsonObject = JSONObject.fromObject(transactionJson);
        Transaction t;
        // A missing to key marks a deploy transaction, a missing payload key a value transaction.
        // timestamp, signature and nonce must be present; the hash is recomputed from them at the end.
        if (!jsonObject.containsKey("to")) {
            // The constructor draws a fresh timestamp and nonce; both are overwritten from the
            // JSON below.
            t = new Transaction(jsonObject.getString("from"),
                    jsonObject.getString("payload"),
                    jsonObject.getBoolean("simulate"));

            t.isDeploy = true;

            // value arrives as a string (serlizeByString) or not at all (serlize).
            t.setValue(new Long(jsonObject.optString("value", "0")));
            t.setTimestamp(jsonObject.getLong("timestamp"));
            t.setSignature(jsonObject.getString("signature"));
            t.setNonce(jsonObject.getLong("nonce"));

            t.to = "0x0";
            t.isDeploy = true;
        } else {
            // A missing payload is passed as "", which becomes "0x" and is then cleared to null
            // below.
            t = new Transaction(jsonObject.getString("from"),
                    jsonObject.getString("to"),
                    jsonObject.optString("payload", ""),
                    new Boolean(jsonObject.getString("simulate")));
            t.setValue(new Long(jsonObject.optString("value", "0")));
            t.isValue = !jsonObject.containsKey("payload");
            t.payload = t.isValue ? null : t.payload;
            // Reading the text and parsing it with Long covers the quoted timestamp written by
            // serlizeByString; non-numeric text throws NumberFormatException.
            t.setTimestamp(new Long(jsonObject.getString("timestamp")));
            t.setSignature(jsonObject.getString("signature"));
            t.setNonce(new Long(jsonObject.getString("nonce")));

            t.isDeploy = false;
        }
        // A missing extra yields null, which leaves hasExtra false and keeps extra out of the hash
        // string.
        t.extra = jsonObject.optString("extra", null);
        t.hasExtra = t.extra != null;
        // optInt returns 0 for a missing key, which means no opcode.
        t.opcode = jsonObject.optInt("opcode");
        // An unknown vmType name makes VMType.valueOf throw IllegalArgumentException.
        t.vmType = jsonObject.containsKey("vmType") ? VMType.valueOf(jsonObject.getString("vmType")) : null;
        // Recomputes the need-hash string and hash from the restored fields, replacing the hash
        // built from the constructor's fresh timestamp and nonce.
        t.setNeedHashString();
        return t;
    }
}
