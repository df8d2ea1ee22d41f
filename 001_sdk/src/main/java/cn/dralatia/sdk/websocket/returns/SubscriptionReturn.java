/*
 * Wraps a subscription reply: the superclass parses the string, a successful result is then read
 * as a JSON array, and the raw string is kept.
 */
package cn.dralatia.sdk.websocket.returns;

import cn.dralatia.sdk.rpc.returns.StdReturn;

import net.sf.json.JSONArray;

/**
 * Defines subscription return
 */
public class SubscriptionReturn extends StdReturn {
    private JSONArray subArray;
    private String origin;

    public SubscriptionReturn(String jsonString) {
        super(jsonString);
        origin = jsonString;
        String result = getResult();
        if (isSuccess()) {
            subArray = JSONArray.fromObject(result);
        } else {
            // A failed reply gets an empty array, so getSubArray is non-null right after
            // construction.
            subArray = new JSONArray();
        }
    }

    public JSONArray getSubArray() {
        return subArray;
    }

    public void setSubArray(JSONArray subArray) {
        this.subArray = subArray;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
