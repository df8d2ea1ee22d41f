package cn.dralatia.sdk.rpc.function;

import cn.dralatia.sdk.crypto.HashUtil;
import cn.dralatia.sdk.rpc.utils.ByteUtil;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Solidity ABI decoding of return values and event logs: uint/int/bool/address/bytesN in the
 * head, string/bytes in the tail. Numbers decode to JSON numbers, address and bytes to "0x" hex.
 */
public class FunctionDecode {

    /**
     * @param ret hex return value ("0x" optional) of the function methodName of the ABI JSON
     * @return JSON array text of the outputs, in order
     */
    public static String resultDecode(String methodName, String abi, String ret) throws UnsupportedEncodingException {
        for (Object item : JSONArray.fromObject(abi)) {
            JSONObject function = (JSONObject) item;
            if (methodName.equals(function.optString("name")) && "function".equals(function.optString("type", "function"))) {
                return new Gson().toJson(decode(types(function.optJSONArray("outputs"), null), hex(ret)));
            }
        }
        throw new IllegalArgumentException("no function " + methodName + " in the abi");
    }

    /**
     * Decodes each log whose first topic is keccak("Name(type1,type2)") of an event of the ABI:
     * indexed inputs from the other topics (dynamic ones stay the topic hash), the rest from data.
     * Logs of no ABI event are left out.
     *
     * @param log JSON array text of the receipt's logs
     * @return JSON array text of {"name": event name, "values": [inputs in ABI order]}
     */
    public static String logDecode(String abi, String log) throws UnsupportedEncodingException {
        Map<String, JSONObject> events = new LinkedHashMap<>();
        for (Object item : JSONArray.fromObject(abi)) {
            JSONObject event = (JSONObject) item;
            if ("event".equals(event.optString("type"))) {
                String signature = event.getString("name") + "(" + String.join(",", types(event.optJSONArray("inputs"), null)) + ")";
                events.put(ByteUtil.toHexString(HashUtil.sha3(signature.getBytes(StandardCharsets.UTF_8))), event);
            }
        }
        List<Object> decoded = new ArrayList<>();
        for (Object item : JSONArray.fromObject(log)) {
            JSONObject entry = (JSONObject) item;
            JSONArray topics = entry.optJSONArray("topics");
            JSONObject event = topics == null || topics.isEmpty() ? null : events.get(strip(topics.getString(0)).toLowerCase());
            if (event == null) {
                continue;
            }
            JSONArray inputs = event.optJSONArray("inputs");
            List<Object> data = decode(types(inputs, false), hex(entry.optString("data")));
            List<Object> values = new ArrayList<>();
            int topic = 1;
            for (int i = 0; inputs != null && i < inputs.size(); i++) {
                JSONObject input = inputs.getJSONObject(i);
                if (!input.optBoolean("indexed")) {
                    values.add(data.remove(0));
                } else if (isDynamic(input.getString("type"))) {
                    values.add(topics.getString(topic++));
                } else {
                    values.add(decodeStatic(input.getString("type"), hex(topics.getString(topic++))));
                }
            }
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("name", event.getString("name"));
            one.put("values", values);
            decoded.add(one);
        }
        return new Gson().toJson(decoded);
    }

    /**
     * The types of the params, only those whose indexed flag is the given one when it is not null.
     */
    private static List<String> types(JSONArray params, Boolean indexed) {
        List<String> types = new ArrayList<>();
        for (int i = 0; params != null && i < params.size(); i++) {
            JSONObject param = params.getJSONObject(i);
            if (indexed == null || indexed == param.optBoolean("indexed")) {
                types.add(param.getString("type"));
            }
        }
        return types;
    }

    private static List<Object> decode(List<String> types, byte[] data) throws UnsupportedEncodingException {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            String type = types.get(i);
            byte[] word = Arrays.copyOfRange(data, 32 * i, 32 * i + 32);
            if (isDynamic(type)) {
                int offset = new BigInteger(1, word).intValueExact();
                int length = new BigInteger(1, Arrays.copyOfRange(data, offset, offset + 32)).intValueExact();
                byte[] content = Arrays.copyOfRange(data, offset + 32, offset + 32 + length);
                values.add(type.equals("string") ? new String(content, "UTF-8") : "0x" + ByteUtil.toHexString(content));
            } else {
                values.add(decodeStatic(type, word));
            }
        }
        return values;
    }

    private static Object decodeStatic(String type, byte[] word) {
        if (type.equals("bool")) {
            return new BigInteger(1, word).signum() != 0;
        }
        if (type.equals("address")) {
            return "0x" + ByteUtil.toHexString(Arrays.copyOfRange(word, 12, 32));
        }
        if (type.startsWith("bytes")) {
            return "0x" + ByteUtil.toHexString(Arrays.copyOf(word, Integer.parseInt(type.substring(5))));
        }
        if (type.startsWith("uint")) {
            return new BigInteger(1, word);
        }
        if (type.startsWith("int")) {
            return new BigInteger(word);
        }
        throw new IllegalArgumentException("unsupported type " + type);
    }

    private static boolean isDynamic(String type) {
        return type.equals("string") || type.equals("bytes");
    }

    private static String strip(String hex) {
        return hex.startsWith("0x") ? hex.substring(2) : hex;
    }

    private static byte[] hex(String hex) {
        return hex == null ? new byte[0] : ByteUtil.hexStringToBytes(strip(hex));
    }
}
