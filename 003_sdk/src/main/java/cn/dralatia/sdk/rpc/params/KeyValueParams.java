/*
 * Collects key-value pairs in a HashMap and renders them as one JSON object through json-lib; both
 * serialize methods give the same text.
 */
package cn.dralatia.sdk.rpc.params;

import java.util.HashMap;

import net.sf.json.JSONObject;

public class KeyValueParams implements Params {
    protected HashMap<String, Object> map = new HashMap<String, Object>();

    public KeyValueParams(String key, Object value) {
        map.put(key, value);
    }

    /**
     * A repeated key replaces its earlier value.
     */
    public void addKeyValue(String key, Object value) {
        map.put(key, value);
    }

    @Override
    public String serlize() {
        JSONObject jsonObject = JSONObject.fromObject(map);
        return jsonObject.toString();
    }

    @Override
    public String serlizeByString() {
        JSONObject jsonObject = JSONObject.fromObject(map);
        return jsonObject.toString();
    }

}
