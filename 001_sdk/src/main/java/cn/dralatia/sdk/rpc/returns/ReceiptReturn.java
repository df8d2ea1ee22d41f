package cn.dralatia.sdk.rpc.returns;

import java.util.ArrayList;

import net.sf.json.JSONArray;

/**
 * A transaction receipt: result {"txHash","contractAddress","ret","log":[...],...}.
 */
public class ReceiptReturn extends SingleValueReturn {
    private String txHash;
    private JSONArray decodedRet;
    private JSONArray decodedLog;

    public ReceiptReturn(String jsonString) {
        super(jsonString);
        txHash = resultField("txHash");
    }

    /**
     * The receipt a node gives directly, e.g. for a simulated transaction.
     */
    public ReceiptReturn(SingleValueReturn singleValueReturn) {
        this(singleValueReturn.reply.toString());
    }

    /**
     * The receipts of a tx_getBatchReceipt reply.
     */
    public static ArrayList<ReceiptReturn> getReceipts(String jsonString) {
        return split(jsonString, ReceiptReturn::new);
    }

    public String getTxHash() {
        return txHash;
    }

    public void setTxHash(String txHash) {
        this.txHash = txHash;
    }

    public String getContractAddress() {
        return resultField("contractAddress");
    }

    /**
     * The contract's return value, hex with "0x".
     */
    public String getRet() {
        return resultField("ret");
    }

    /**
     * The event logs as JSON array text ("[]" when there are none).
     */
    public String getLog() {
        String log = resultField("log");
        return log == null ? "[]" : log;
    }

    public JSONArray getDecodedRet() {
        return decodedRet;
    }

    public void setDecodedRet(JSONArray decodedRet) {
        this.decodedRet = decodedRet;
    }

    public JSONArray getDecodedLog() {
        return decodedLog;
    }

    public void setDecodedLog(JSONArray decodedLog) {
        this.decodedLog = decodedLog;
    }
}
