/*
 * Collects an event-log subscription filter in a map and serializes it to JSON. The nested Builder
 * sets one key per call, and build hands back that same object.
 */
package cn.dralatia.sdk.websocket.params;

import cn.dralatia.sdk.rpc.params.Params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

public class LogsParam implements Params {

    private Map<String, Object> filter;

    private LogsParam() {
        filter = new HashMap<>();
    }

    @Override
    public String serlize() {
        // Only keys that were set appear: fromBlock("1") followed by two addAddress calls gives
        // fromBlock "1" and a two-item addresses array, and an empty filter gives {}.
        return JSONObject.fromObject(filter).toString();
    }

    @Override
    public String serlizeByString() {
        return null;
    }

    public static class Builder {

        private LogsParam param;

        public Builder() {
            param = new LogsParam();
        }

        public Builder fromBlock(String from) {
            param.filter.put("fromBlock", from);
            return this;
        }

        public Builder toBlock(String to) {
            param.filter.put("toBlock", to);
            return this;
        }

        public Builder addAddress(String address) {
            List<String> addresses = (List<String>) param.filter.get("addresses");
            if (addresses != null) {
                addresses.add(address);
            } else {
                addresses = new ArrayList<>();
                addresses.add(address);
                param.filter.put("addresses", addresses);
            }
            return this;
        }

        /**
         * Each call appends one whole array, so topics serializes as an array of arrays.
         */
        public Builder addTopics(String[] topic) {
            List<String[]> topics = (List<String[]>) param.filter.get("topics");
            if (topics != null) {
                topics.add(topic);
            } else {
                topics = new ArrayList<>();
                topics.add(topic);
                param.filter.put("topics", topics);
            }
            return this;
        }

        /**
         * Returns the builder's own instance, so later builder calls still change it.
         */
        public LogsParam build() {
            return param;
        }
    }
}
