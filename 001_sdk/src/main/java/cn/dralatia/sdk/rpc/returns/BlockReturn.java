package cn.dralatia.sdk.rpc.returns;

import java.util.ArrayList;

/**
 * A block: result {"number","hash","parentHash","writeTime","txcounts","transactions",...}.
 */
public class BlockReturn extends StdReturn {
    public BlockReturn(String jsonString) {
        super(jsonString);
    }

    /**
     * The blocks of a reply whose result is an array of blocks.
     */
    public static ArrayList<BlockReturn> getBlocks(String jsonString) {
        return split(jsonString, BlockReturn::new);
    }

    /**
     * Block number, hex with "0x".
     */
    public String getNumber() {
        return resultField("number");
    }

    public String getHash() {
        return resultField("hash");
    }

    public String getParentHash() {
        return resultField("parentHash");
    }

    /**
     * The block's transactions as JSON array text.
     */
    public String getTransactions() {
        return resultField("transactions");
    }
}
