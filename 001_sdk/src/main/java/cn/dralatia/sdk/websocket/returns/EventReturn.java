/*
 * Parses a JSON event response into its jsonrpc, namespace and result strings, and falls back to
 * fixed placeholder values when parsing fails.
 */
package cn.dralatia.sdk.websocket.returns;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * Defines event return
 */
public abstract class EventReturn {
    private static Logger logger = Logger.getLogger(EventReturn.class);
    private String jsonrpc;
    private String namespace;
    private String result;

    public EventReturn(String jsonString) {
        logger.debug("[EVENT RESPONSE] " + jsonString);
        try {
            JSONObject jsonObject = JSONObject.fromObject(jsonString);
            this.jsonrpc = jsonObject.getString("jsonrpc");
            this.namespace = jsonObject.getString("namespace");
            this.result = jsonObject.getString("result");
        } catch (JSONException jsonException) {
            this.jsonrpc = "invalid";
            this.result = "{error:\"request failed\"}";
        }
    }

    public String getResult() {
        return this.result;
    }

    /**
     * get error result
     */
    public String getError() {
        // Returns the same string as getResult, which is the placeholder object after a failed
        // parse.
        return this.result;
    }

    /**
     * get namespace
     */
    public String getNamespace() {
        return this.namespace;
    }
}
