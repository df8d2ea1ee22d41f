/*
 * Parses an event frame's result once in the constructor and keeps its subscription id and data as
 * text for routing to a listener.
 */
package cn.dralatia.sdk.websocket.returns;

import net.sf.json.JSONObject;

/**
 * One event frame: result is {"subscription": id, "event": name, "data": ...}.
 */
public class SingEventDataReturn extends EventReturn {
    private String subscriptionID;
    private String data;

    public SingEventDataReturn(String jsonString) {
        super(jsonString);
        JSONObject result = JSONObject.fromObject(getResult());
        subscriptionID = result.optString("subscription", null);
        // A data object or array comes back as its JSON text; an absent key gives null.
        data = result.optString("data", null);
    }

    public String getSubscriptionID() {
        return subscriptionID;
    }

    public String getData() {
        return data;
    }
}
