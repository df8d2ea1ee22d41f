/*
 * Describes one transaction as an integer type code, a string-keyed parameter map and a free-text
 * extra string, and turns it into a tagged text form and back. A Builder fills a single TxInfo:
 * each base method sets the type code and its required parameters, and the matching Op method adds
 * optional ones. serialize packs a 13-byte header with the JSON of the params and the extra text,
 * base64-encodes the result and prefixes the magic marker; deSerialize reverses those steps. Both
 * directions share one static Gson, so the JSON written and the JSON read use the same settings.
 */
package cn.dralatia.sdk.transaction;

import cn.dralatia.sdk.common.utils.ByteUtil;
import cn.dralatia.sdk.common.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class TxInfo {
    /**
     * 用户账户类型
     */
    public static final int AgentAccount = 1001;
    public static final int UserAccount = 1002;
    public static final int BizAccount = 1003;
    public static final int IDAccount = 1004;

    /**
     * 账户删除
     */
    public static final int DeleteAgent = 2001;
    public static final int DeleteUser = 2002;
    public static final int DeleteBiz = 2003;
    public static final int DeleteID = 2004;

    /**
     * Codes in the 3000 range act on an existing account's managers or on the account itself; the
     * thousands digit groups the codes into creation, deletion, account change and amount
     * movement.
     */
    public static final int AddManager = 3001;
    public static final int RemoveManger = 3002;
    public static final int ChangeAccount = 3003;
    public static final int MergeAccount = 3004;

    /**
     * 账户间交易
     */
    public static final int AgentTransfer = 4001;
    public static final int AmountDeposit = 4002;
    public static final int AmountWithdraw = 4003;
    public static final int AmountFreeze = 4004;
    public static final int AmountUnFreeze = 4005;
    public static final int AmountTransfer = 4006;

    /**
     * serialize标记数据的版本
     */
    private static final byte MarshalVersion = 1;
    /**
     * This text prefix is checked by deSerialize before decoding, and a message without it is
     * rejected.
     */
    private static final String MagicNumber = "__Cedar__";
    /**
     * HTML escaping is off, so characters such as < > & and = reach the JSON as written instead of
     * as unicode escapes; the same instance also parses the JSON in deSerialize.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private int txType;
    private Map<String, Object> params;
    private String txExtraInfo;

    /**
     * Private, so instances come only from Builder or deSerialize; the empty extra string matters
     * because serialize calls getBytes on it, and a null would throw.
     */
    private TxInfo() {
        txType = 0;
        params = new HashMap<>();
        txExtraInfo = "";
    }

    /**
     * Wraps one TxInfo for its whole life; build returns that same object, so any builder call
     * made after build still changes it.
     */
    public static class Builder {
        private TxInfo txInfo;

        public Builder() {
            txInfo = new TxInfo();
        }

        /**
         * Base methods like this one set the type code and store their arguments with addParam, so
         * a null argument is kept as a key mapped to null; a later base call overrides the type
         * while the params accumulate.
         */
        public Builder createAgent(String id) {
            txInfo.setTxType(AgentAccount);
            txInfo.addParam("id", id);
            return this;
        }

        /**
         * Op methods like this one add only optional fields and never set the type, so they can
         * come before or after their base method; null arguments are skipped through
         * addParamNotNull, while the boolean frozen is stored on every call.
         */
        public Builder createAgentOp(String currency, Map<String, Object> info,
                                     Map<String, Object> context, boolean frozen, String[] managers) {
            txInfo.addParamNotNull("currency", currency);
            txInfo.addParamNotNull("info", info);
            txInfo.addParamNotNull("context", context);
            txInfo.addParam("frozen", frozen);
            txInfo.addParamNotNull("managers", managers);
            return this;
        }

        public Builder createUser(String id, String currency, String[] managers) {
            txInfo.setTxType(UserAccount);
            txInfo.addParam("id", id);
            txInfo.addParam("currency", currency);
            txInfo.addParam("managers", managers);
            return this;
        }

        public Builder createUserOp(Map<String, Object> info, Map<String, Object> context, boolean frozen) {
            txInfo.addParamNotNull("info", info);
            txInfo.addParamNotNull("context", context);
            txInfo.addParam("frozen", frozen);
            return this;
        }

        public Builder createBusiness(String id, String[] managers) {
            txInfo.setTxType(BizAccount);
            txInfo.addParam("id", id);
            txInfo.addParam("managers", managers);
            return this;
        }

        public Builder createBusinessOp(String currency, Map<String, Object> info,
                                        Map<String, Object> context, boolean frozen) {
            txInfo.addParamNotNull("currency", currency);
            txInfo.addParamNotNull("info", info);
            txInfo.addParamNotNull("context", context);
            txInfo.addParam("frozen", frozen);
            return this;
        }

        public Builder createIDAccount(String id, String[] managers) {
            txInfo.setTxType(IDAccount);
            txInfo.addParam("id", id);
            txInfo.addParam("managers", managers);
            return this;
        }

        public Builder createIDAccountOp(String currency, Map<String, Object> info,
                                         Map<String, Object> context, boolean frozen) {
            txInfo.addParamNotNull("currency", currency);
            txInfo.addParamNotNull("info", info);
            txInfo.addParamNotNull("context", context);
            txInfo.addParam("frozen", frozen);
            return this;
        }

        public Builder deleteAgent() {
            txInfo.setTxType(DeleteAgent);
            return this;
        }

        public Builder deleteAgentOp(String toID) {
            txInfo.addParamNotNull("toID", toID);
            return this;
        }

        public Builder deleteIDAccount() {
            txInfo.setTxType(DeleteID);
            return this;
        }

        public Builder deleteIDAccountOp(String toID) {
            txInfo.addParamNotNull("toID", toID);
            return this;
        }

        public Builder deleteBusiness() {
            txInfo.setTxType(DeleteBiz);
            return this;
        }

        public Builder deleteBusinessOp(String toID) {
            txInfo.addParamNotNull("toID", toID);
            return this;
        }

        public Builder deleteUser() {
            txInfo.setTxType(DeleteUser);
            return this;
        }

        public Builder deleteUserOp(String toID) {
            txInfo.addParamNotNull("toID", toID);
            return this;
        }

        public Builder addAccountManager(String[] managers) {
            txInfo.setTxType(AddManager);
            txInfo.addParam("managers", managers);
            return this;
        }

        public Builder addAccountManagerOp(String toID) {
            txInfo.addParamNotNull("toID", toID);
            return this;
        }

        public Builder removeAccountManager(String[] managers) {
            txInfo.setTxType(RemoveManger);
            txInfo.addParam("managers", managers);
            return this;
        }

        public Builder removeAccountManagerOp(String toID) {
            txInfo.addParamNotNull("toID", toID);
            return this;
        }

        public Builder changeAccount() {
            txInfo.setTxType(ChangeAccount);
            return this;
        }

        public Builder changeAccountOp(String toID, String id, Map<String, Object> info,
                                       Map<String, Object> context, boolean frozen) {
            txInfo.addParamNotNull("toID", toID);
            txInfo.addParamNotNull("id", id);
            txInfo.addParamNotNull("info", info);
            txInfo.addParamNotNull("context", context);
            txInfo.addParam("frozen", frozen);
            return this;
        }

        public Builder mergeAccount() {
            txInfo.setTxType(MergeAccount);
            return this;
        }

        public Builder mergeAccountOp(String toID, String id, Map<String, Object> info,
                                       Map<String, Object> context, boolean frozen) {
            txInfo.addParamNotNull("toID", toID);
            txInfo.addParamNotNull("id", id);
            txInfo.addParamNotNull("info", info);
            txInfo.addParamNotNull("context", context);
            txInfo.addParam("frozen", frozen);
            return this;
        }

        /**
         * Stores both direction flags, the source and the currency; the account ids themselves
         * come from agentTransferOp.
         */
        public Builder agentTransfer(boolean toType, String from, boolean fromType, String currency) {
            txInfo.setTxType(AgentTransfer);
            txInfo.addParam("toType", toType);
            txInfo.addParam("from", from);
            txInfo.addParam("fromType", fromType);
            txInfo.addParam("currency", currency);
            return this;
        }

        public Builder agentTransferOp(String toID, String fromID) {
            txInfo.addParamNotNull("toID", toID);
            txInfo.addParamNotNull("fromID", fromID);
            return this;
        }

        public Builder amountDeposit(boolean toType, String currency) {
            txInfo.setTxType(AmountDeposit);
            txInfo.addParam("toType", toType);
            txInfo.addParam("currency", currency);
            return this;
        }

        public Builder amountDepositOp(String toID) {
            txInfo.addParamNotNull("toID", toID);
            return this;
        }


        public Builder amountWithdraw(boolean toType, String currency) {
            txInfo.setTxType(AmountWithdraw);
            txInfo.addParam("toType", toType);
            txInfo.addParam("currency", currency);
            return this;
        }

        /**
         * Unlike the earlier Op methods, this one and the freeze, unfreeze and transfer Op methods
         * use addParam, so a null toID is still stored as a key.
         */
        public Builder amountWithdrawOp(String toID) {
            txInfo.addParam("toID", toID);
            return this;
        }

        public Builder amountFreeze(String currency) {
            txInfo.setTxType(AmountFreeze);
            txInfo.addParam("currency", currency);
            return this;
        }

        public Builder amountFreezeOp(String toID) {
            txInfo.addParam("toID", toID);
            return this;
        }

        public Builder amountUnFreeze(String currency) {
            txInfo.setTxType(AmountUnFreeze);
            txInfo.addParam("currency", currency);
            return this;
        }

        public Builder amountUnFreezeOp(String toID) {
            txInfo.addParam("toID", toID);
            return this;
        }

        public Builder amountTransfer(String currency) {
            txInfo.setTxType(AmountTransfer);
            txInfo.addParam("currency", currency);
            return this;
        }

        public Builder amountTransferOp(String toID) {
            txInfo.addParam("toID", toID);
            return this;
        }

        /**
         * Sets the extra text that serialize appends after the JSON; passing null leaves a null
         * that makes serialize throw.
         */
        public Builder extra(String extra) {
            txInfo.setTxExtraInfo(extra);
            return this;
        }

        public TxInfo build() {
            return txInfo;
        }
    }

    /**
     * Returns nothing, unlike addParam, so it cannot be chained; a null value leaves any earlier
     * entry for the key untouched.
     */
    public void addParamNotNull(String key, Object value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    public TxInfo addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public TxInfo removeParam(String key) {
        params.remove(key);
        return this;
    }

    /**
     * Copies every entry of the given map in and replaces the values of keys already present; the
     * given map itself is not kept.
     */
    public TxInfo addParams(Map<String, Object> params) {
        this.params.putAll(params);
        return this;
    }

    public String getTxExtraInfo() {
        return txExtraInfo;
    }

    public void setTxExtraInfo(String txExtraInfo) {
        this.txExtraInfo = txExtraInfo;
    }

    public int getTxType() {
        return txType;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    /**
     * Returns the live map, so changes made through it show up in the next serialize.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Swaps in the caller's map object, which later addParam calls then mutate directly.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * The layout before base64 is one version byte, four bytes each for the type, the JSON length
     * and the extra length, then the JSON bytes and the extra bytes. For params {"id":"a"} and an
     * empty extra, the JSON is 10 bytes and the buffer is 13 + 10 + 0 = 23 bytes.
     */
    public String serialize() {
        byte[] version = new byte[] {MarshalVersion};
        byte[] txType = ByteUtil.intToByteArray(this.txType);
        byte[] paramsJson = gson.toJson(params).getBytes(Utils.DEFAULT_CHARSET);
        byte[] paramsLen = ByteUtil.intToByteArray(paramsJson.length);
        byte[] extraInfo = txExtraInfo.getBytes(Utils.DEFAULT_CHARSET);
        byte[] extraLen = ByteUtil.intToByteArray(extraInfo.length);

        // Both lengths come before both bodies, so a reader can find where the JSON ends and the
        // extra starts without scanning.
        byte[] serializeBytes = ByteUtil.merge(version, txType, paramsLen, extraLen, paramsJson, extraInfo);
        return MagicNumber + ByteUtil.base64(serializeBytes);
    }

    public static TxInfo deSerialize(String message) {
        if (message.startsWith(MagicNumber)) {
            message = message.substring(MagicNumber.length());
            byte[] extra = ByteUtil.decodeBase64(message);
            // 13 is the fixed header size, 1 version byte plus three 4-byte integers; shorter
            // input falls through to the exception.
            if (extra.length >= 13) {
                byte version = extra[0];
                // Offsets 1, 5 and 9 follow the order in which serialize writes the type, the JSON
                // length and the extra length.
                int txType = ByteUtil.bytesToInteger(ByteUtil.copy(extra, 1, 4));
                int jsonLen = ByteUtil.bytesToInteger(ByteUtil.copy(extra, 5, 4));
                int extraLen = ByteUtil.bytesToInteger(ByteUtil.copy(extra, 9, 4));

                // Checks that the declared lengths fit in the decoded bytes before copying; the
                // extra text starts right after the JSON at offset 13 + jsonLen, and both parts
                // are decoded with the same charset serialize used.
                if (extra.length >= 13 + jsonLen + extraLen) {
                    String json = new String(ByteUtil.copy(extra, 13, jsonLen), Utils.DEFAULT_CHARSET);
                    String extraStr = new String(ByteUtil.copy(extra, 13 + jsonLen, extraLen), Utils.DEFAULT_CHARSET);
                    TxInfo txInfo = new TxInfo();
                    txInfo.txType = txType;
                    Type type = new TypeToken<HashMap<String, Object>>() {
                    }.getType();
                    // Gson maps the JSON values into plain Java types here, so numbers come back
                    // as Double and arrays such as managers come back as lists, not as the types
                    // the builder stored.
                    txInfo.params = gson.fromJson(json, type);
                    txInfo.txExtraInfo = extraStr;

                    return txInfo;
                }
            }
        }

        // Reached when the prefix is missing, the buffer is under 13 bytes or the declared lengths
        // overrun it.
        throw new RuntimeException("message is not a valid cedar TxInfo extra");
    }

    @Override
    public String toString() {
        return "TxInfo{" +
                "txType=" + txType +
                ", params=" + params +
                ", txExtraInfo='" + txExtraInfo + '\'' +
                '}';
    }
}
