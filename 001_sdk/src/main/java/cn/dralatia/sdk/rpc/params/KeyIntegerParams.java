package cn.dralatia.sdk.rpc.params;

import java.math.BigInteger;
import java.util.LinkedHashMap;

import net.sf.json.JSONObject;

/**
 * A JSON object whose values are numbers, e.g. {"startTime":1,"endTime":2}.
 */
public class KeyIntegerParams implements Params {
    private LinkedHashMap<String, BigInteger> map = new LinkedHashMap<>();

    public KeyIntegerParams(String key, BigInteger value) {
        map.put(key, value);
    }

    public void addKeyValue(String key, BigInteger value) {
        map.put(key, value);
    }

    @Override
    public String serlize() {
        return JSONObject.fromObject(map).toString();
    }

    @Override
    public String serlizeByString() {
        return serlize();
    }
}
