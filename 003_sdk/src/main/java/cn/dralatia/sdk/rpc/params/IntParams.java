/*
 * Joins the given ints into one comma-separated string, e.g. (1, 5) gives "1,5", which both
 * serialize methods return as is; no arguments give an empty string.
 */
package cn.dralatia.sdk.rpc.params;

/**
 * 主要用于构造查询区块接口的参数  实现Params接口
 */
public class IntParams implements Params {

    private String intString = "";

    public IntParams(int... intParams) {
        for (int i = 0; i < intParams.length; i++) {
            String strParam = String.valueOf(intParams[i]);
            if (!strParam.equals("null")) {
                this.intString += String.valueOf(intParams[i]);
                // A comma follows every value except the last.
                if (i <= intParams.length - 2) {
                    this.intString += ",";
                }
            }
        }

    }

    @Override
    public String serlize() {
        return intString;
    }

    @Override
    public String serlizeByString() {
        return intString;
    }
}
