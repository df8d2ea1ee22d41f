package cn.dralatia.sdk.rpc.params;

import net.sf.json.util.JSONUtils;

/**
 * A JSON object with one key whose value is another parameter's JSON, e.g. {"hashes":[...]}.
 */
public class JsonParams implements Params {
    private String key;
    private Params value;

    public JsonParams(String key, Params value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String serlize() {
        return "{" + JSONUtils.quote(key) + ":" + value.serlize() + "}";
    }

    @Override
    public String serlizeByString() {
        return serlize();
    }
}
