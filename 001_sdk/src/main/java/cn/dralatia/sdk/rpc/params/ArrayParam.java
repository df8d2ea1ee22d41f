package cn.dralatia.sdk.rpc.params;

import java.util.ArrayList;

import net.sf.json.JSONArray;

/**
 * A JSON array of the given values (strings stay strings, numbers stay numbers).
 */
public class ArrayParam<T> implements Params {
    private ArrayList<T> values;

    public ArrayParam(ArrayList<T> values) {
        this.values = values;
    }

    @Override
    public String serlize() {
        return JSONArray.fromObject(values).toString();
    }

    @Override
    public String serlizeByString() {
        return serlize();
    }
}
