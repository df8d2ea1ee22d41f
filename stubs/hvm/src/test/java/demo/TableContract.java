// Test data for stubs/hvm, the stand-in for the node's Java contract VM: a contract using the framework.
package demo;

import cn.dralatia.annotations.StoreField;
import cn.dralatia.contract.BaseContract;
import cn.dralatia.core.HyperTable;
import cn.dralatia.core.Logger;

public class TableContract extends BaseContract {
    @StoreField
    public HyperTable table = new HyperTable();

    public void fill() {
        table.put("r2", "f", "c", "two");
        table.getRow("r1").getColFam("f").put("c", "one");
        table.put("r3", "f", "c", "three");
        table.removeRow("r3");
        event("r1 r2", "filled", "rows");
    }

    public String rows() {
        StringBuilder rows = new StringBuilder();
        for (String row : table.rows()) {
            rows.append(row).append(' ');
        }
        Logger.getLogger(TableContract.class).info(rows);
        return rows + table.get("r1", "f", "c") + " " + table.containsRow("r3");
    }

    public void put(String row) {
        table.put(row, "f", "c", "v");
    }

    public String extra(String path) {
        return getValueFromExtra(path);
    }

    public String cross(CrossCall other) {
        BaseContract target = other.getCrossContract();
        return target.getContractAddress() + " " + target.getSender();
    }

    public void steal() {
        setSender("0x0");
    }

    @Override
    public void onCommitted() {
        try {
            table.put("x", "f", "c", "v");
        } catch (UnsupportedOperationException e) {
            event(e.getMessage(), "refused");
        }
    }
}
