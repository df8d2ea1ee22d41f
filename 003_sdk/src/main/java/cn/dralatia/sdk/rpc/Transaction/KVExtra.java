/*
 * Holds extra key-value data in a map, which each constructor seeds with "__version__" set to
 * "1.0", and toString renders that map as JSON. addKV rejects reserved "__x__" keys, while the
 * package-private add, remove and getData let PrivateTransaction add and remove them.
 */
package cn.dralatia.sdk.rpc.Transaction;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class KVExtra {
    private Map<String, Object> data;
    private final String EXTRA_PROTOCOL_VERSION = "1.0";
    final String EXTRA_VERSION_KEY = "__version__";

    public KVExtra(HashMap<String, Object> data) {
        this.data = new HashMap<>();
        this.data.put(EXTRA_VERSION_KEY, EXTRA_PROTOCOL_VERSION);
        // The version is put in before the copy, so a "__version__" key in data replaces "1.0".
        this.data.putAll(data);
    }

    public KVExtra() {
        this.data = new HashMap<>();
        this.data.put(EXTRA_VERSION_KEY, EXTRA_PROTOCOL_VERSION);
    }

    public void addKV(String key, Object value) throws IllegalArgumentException {
        // For example, "__x" and "x__" pass, but "__x__" and "__" throw.
        if (!key.startsWith("__") || !key.endsWith("__")){//特殊key必为__xxxx__格式
            add(key, value);
        } else {
            throw new IllegalArgumentException("key with leading and tailing \"__\" is reserved");
        }
    }

    public void addAll(Map<String, Object> kvs) {
        // Each key goes through addKV, so a reserved key throws partway through and leaves the
        // entries already copied in place.
        for (Map.Entry<String, Object> entry: kvs.entrySet()) {
            this.addKV(entry.getKey(), entry.getValue());
        }
    }

    void add(String key, Object value) {
        this.data.put(key, value);
    }

    public void remove(String key){
        this.data.remove(key);
    }

    @Override
    public String toString() {
        return JSONObject.fromObject(this.data).toString();
    }

    Map<String, Object> getData() {
        return data;
    }
}
