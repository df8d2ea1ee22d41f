package cn.dralatia.sdk.rpc.params;

/**
 * One string parameter. ParamsFactory hands the bare text to json-lib, which writes it as a JSON
 * string; so it is not quoted here.
 */
public class StringParams implements Params {
    private String value;

    public StringParams(String value) {
        this.value = value;
    }

    @Override
    public String serlize() {
        return value;
    }

    @Override
    public String serlizeByString() {
        return value;
    }
}
