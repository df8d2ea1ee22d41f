/*
 * Combines parameter objects, in argument order, into the JSON array string used as an APIRequest
 * params value.
 */
package cn.dralatia.sdk.rpc.params;

import java.util.ArrayList;

import net.sf.json.JSONArray;

public class ParamsFactory {
    private ArrayList<String> paramsArray;

    /**
     * 获得接口参数Json字符串
     * @param params params
     * @return String
     */
    public static String getParams(Params ...params) {
        ParamsFactory factory = new ParamsFactory();
        factory.paramsArray = new ArrayList<>();
        for (Params p : params) {
            // serlize runs twice per item, once for console output and once for the array.
            System.out.println(p.serlize());
            factory.paramsArray.add(p.serlize());
        }
        JSONArray jsonArray = JSONArray.fromObject(factory.paramsArray);
        return jsonArray.toString();
    }

    /**
     *获得空的接口参数Json字符串
     * @return String
     */
    public static String getParams() {
        return "[]";
    }
}
