/*
 * Carries the from and to ends of a transaction query and replaces an empty string on either side
 * with "latest". serlize lets json-lib build the object from the getters, while serlizeByString
 * writes both values by hand.
 */
package cn.dralatia.sdk.rpc.params;

import net.sf.json.JSONObject;

/**
 * QueryTxParams用于表示查询交易接口的入参，实现 Params接口
 */
public class QueryTxParams implements Params {
    /*
    查询交易 :
    [{
		"from": "0x000f1a7a08ccc48e5d30f80850cf1cf283aa3abd",
		"to": "0x0000735a28b54100a81d9a6ceaafd30df9fdcd21",
	}]
    */
    public String from;//发送者
    public String to;//接收者

    public QueryTxParams(String from, String to) {
        this.from = from;
        this.to = to;
        // Both arguments must be non-null because equals is called on them; e.g. ("", "0x12")
        // gives from latest and to 0x12.
        if (from.equals("")){
            this.from = "latest";
        }
        if (to.equals("")){
            this.to = "latest";
        }
    }

    @Override
    public String serlize() {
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
                .append("\"")
                .append("}");
        return sb.toString();

    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
