package cn.dralatia.sdk.rpc.returns;

import java.util.ArrayList;
import java.util.function.Function;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * A JSON-RPC reply {"jsonrpc","namespace","id","code","message","result"}. code may be a number
 * or a quoted number (the SDK's own error replies); text that is no JSON object reads as code
 * -9999.
 */
public class StdReturn {
    private static Logger logger = Logger.getLogger(StdReturn.class);
    protected JSONObject reply;
    protected int code;
    protected String message;
    private String result;

    public StdReturn(String jsonString) {
        logger.debug("[RESPONSE] " + jsonString);
        try {
            reply = JSONObject.fromObject(jsonString);
        } catch (JSONException e) {
            reply = null;
        }
        if (reply == null || reply.isNullObject()) {
            reply = new JSONObject();
            reply.put("code", -9999);
            reply.put("message", "invalid response: " + jsonString);
        }
        code = reply.optInt("code", -9999);
        message = reply.optString("message", null);
        result = reply.optString("result", null);
    }

    /**
     * The result as text; arrays and objects give their JSON text.
     */
    public String getResult() {
        return result;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    /**
     * A field of an object result as text, or null.
     */
    protected String resultField(String key) {
        JSONObject obj = reply.optJSONObject("result");
        return obj == null ? null : obj.optString(key, null);
    }

    /**
     * One reply per element of an array result, each with the element as its result; a reply
     * without an array result is given back alone.
     */
    static <T> ArrayList<T> split(String jsonString, Function<String, T> make) {
        ArrayList<T> list = new ArrayList<>();
        JSONObject all = new StdReturn(jsonString).reply;
        Object result = all.opt("result");
        if (!(result instanceof JSONArray)) {
            list.add(make.apply(all.toString()));
            return list;
        }
        for (Object element : (JSONArray) result) {
            JSONObject one = JSONObject.fromObject(all);
            one.put("result", element);
            list.add(make.apply(one.toString()));
        }
        return list;
    }
}
