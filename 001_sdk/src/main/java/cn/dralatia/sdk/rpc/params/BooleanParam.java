package cn.dralatia.sdk.rpc.params;

/**
 * One boolean parameter, serialized as true or false.
 */
public class BooleanParam implements Params {
    private Boolean value;

    public BooleanParam(Boolean value) {
        this.value = value;
    }

    @Override
    public String serlize() {
        return String.valueOf(value);
    }

    @Override
    public String serlizeByString() {
        return serlize();
    }
}
