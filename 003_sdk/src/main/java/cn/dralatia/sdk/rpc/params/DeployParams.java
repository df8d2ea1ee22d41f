/*
 * Holds the fields of a contract deployment request: the sender, a bytecode payload with optional
 * encoded constructor arguments appended, and a timestamp and nonce fixed at construction. serlize
 * lets json-lib build JSON from the bean getters, so from and payload gain a 0x prefix there.
 * serlizeByString writes the stored fields by hand. SignedDeployParams copies timestamp and nonce
 * from an instance of this class, so those values originate here.
 */
package cn.dralatia.sdk.rpc.params;

import cn.dralatia.sdk.rpc.function.FuncParam;
import cn.dralatia.sdk.rpc.function.FuncParamReal;
import cn.dralatia.sdk.rpc.function.FunctionEncode;
import cn.dralatia.sdk.rpc.function.FunctionParamException;
import cn.dralatia.sdk.rpc.utils.Utils;

import java.util.Date;

import net.sf.json.JSONObject;

/**
 * DeployParams类用于表示部署合约接口的入参 实现Params接口
 *
 */
public class DeployParams implements Params {
    /*
    部署合约 :
    [{
		"from": "0x000f1a7a08ccc48e5d30f80850cf1cf283aa3abd",
		"payload": "0x56323412341234124312423523...",
		“timestamp”: "1496391927112

	}]
    */
    protected String from;
    /**
     * Hex bytecode with or without 0x; getPayload adds the prefix only when it is missing.
     */
    protected String payload;
    protected long timestamp;
    protected long nonce;

    public DeployParams(String from, String bin) {
        nonce = Utils.genNonce();
        Date d = new Date();
        long timestamp = d.getTime();
        this.from = from;
        this.payload = bin;
        // Millisecond time is scaled by 1,000,000 and a random offset from Utils.randInt(1000,
        // 1000000) is added. So 1000 ms becomes 1,000,000,000 plus that offset, and two deploys in
        // one millisecond rarely get the same value.
        this.timestamp = timestamp * 1000000;
        this.timestamp += Utils.randInt(1000, 1000000);
    }

    public DeployParams(String from, String bin, String constructMethodName, FuncParam... functionParams) throws FunctionParamException {
        nonce = Utils.genNonce();
        Date d = new Date();
        long timestamp = d.getTime();
        this.from = from;
        this.timestamp = timestamp * 1000000;
        this.timestamp += Utils.randInt(1000, 1000000);
        this.payload = bin;
        // Constructor arguments encoded by FunctionEncode are appended to the bytecode hex; an
        // encoding error throws FunctionParamException and aborts construction.
        this.payload += FunctionEncode.encodeFunctionConstructor(functionParams);
    }

    public DeployParams(String from, String bin, String constructMethodName, FuncParamReal... functionParams) throws FunctionParamException {
        nonce = Utils.genNonce();
        Date d = new Date();
        long timestamp = d.getTime();
        this.from = from;
        this.timestamp = timestamp * 1000000;
        this.timestamp += Utils.randInt(1000, 1000000);

        this.payload = bin;
        this.payload += FunctionEncode.encodeFunctionConstructor(functionParams);
    }

    @Override
    public String serlize() {
        // json-lib reads the getters, so from and payload appear with a 0x prefix and timestamp
        // and nonce as numbers.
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
                .append(payload)
                .append("\",")
                .append("\"timestamp\"")
                .append(": ")
                .append("\"")
                .append(String.valueOf(timestamp))
                .append("\",")
                .append("\"nonce\"")
                .append(":")
                .append("\"")
                .append(String.valueOf(nonce))
                .append("\"")
                .append("}");
        // Unlike serlize, from and payload are written as stored, and timestamp and nonce are
        // quoted strings.
        return sb.toString();
    }

    public String getFrom() {
        // from must be non-null; e.g. "abc" is returned as "0xabc" and "0xabc" unchanged.
        if (from.startsWith("0x")) {
            return from;
        }
        return "0x" + from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getPayload() {
        if (payload.startsWith("0x")) {
            return payload;
        }
        return "0x" + payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    public long getNonce() {
        return nonce;
    }
}
