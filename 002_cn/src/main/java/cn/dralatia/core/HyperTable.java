package cn.dralatia.core;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Each write, row removal or column removal bumps modCount. A RowsItr snapshots it at creation and
 * compares it in remove().
 */
public class HyperTable {

    private static final String SEPARATOR = "@";

    private String name;

    private byte[] contractAddress;

    private int modCount;

    private boolean onCommited = false;

    public HyperTable() {
        modCount = 0;
    }

    void setContractAddress(byte[] contractAddress) {
        // The caller's class name loses its last character before the access check. The check runs
        // before the field is assigned.
        String callClass = new String(Method.getCaller().class_.name);
        HPCSecurity.checkAccessAllowed(callClass.substring(0, callClass.length() - 1), "HyperTable_setContractAddress");
        this.contractAddress = contractAddress;
    }

    void setName(String name) {
        // Same caller check as setContractAddress, under the key "HyperTable_setName".
        String callClass = new String(Method.getCaller().class_.name);
        HPCSecurity.checkAccessAllowed(callClass.substring(0, callClass.length() - 1), "HyperTable_setName");
        this.name = name;
    }

    /**
     * While true, put, remove and removeRow throw. Reads are still allowed.
     */
    void setOnCommited(boolean onCommited) {
        this.onCommited = onCommited;
    }

    public String getName() {
        return name;
    }

    /**
     * 验证参数是否含有特殊字符
     */
    private void checkSeparator(String... strings) {
        // The "@" ban keeps joined keys unambiguous. Row "a@b" with family "c" and row "a" with
        // family "b@c" would both give the prefix "a@b@c".
        for (String string : strings)
            if (string.contains(SEPARATOR)) {
                throw new RuntimeException("the field can not contains @");
            }
    }

    /**
     * 验证参数是否为null或空串
     */
    private void checkBlank(String... strings) {
        // Callers run this before checkSeparator, so contains() is never reached with null.
        for (String string : strings)
            if (string == null || string.equals("")) {
                throw new RuntimeException("the field can not be null or \"\"");
            }
    }

    /**
     * 获取列族、列名对应的值
     *
     * @param rowName    行名
     * @param colFamName 列族名
     * @param colName    列名
     * @return String 列值
     */
    public String get(String rowName, String colFamName, String colName) {
        checkBlank(rowName, colFamName, colName);
        checkSeparator(rowName, colFamName, colName);
        String value = get0(contractAddress, name, rowName, colFamName, colName);
        // put rejects an empty value, so an empty result from get0 can only mean the cell is
        // absent. It is reported as null.
        return value.length() == 0 ? null : value;
    }

    /**
     * 根据行、列族、列名，添加、更新值
     *
     * @param rowName    行名
     * @param colFamName 列族名
     * @param colName    列名
     * @param value      列值
     */
    public void put(String rowName, String colFamName, String colName, String value) {
        // The value is checked for blank but not for "@". Only key parts take part in key joining.
        checkBlank(rowName, colFamName, colName, value);
        checkSeparator(rowName, colFamName, colName);
        // The arguments are validated first, so invalid input fails with its own message even
        // during onCommitted.
        if (onCommited) {
            throw new UnsupportedOperationException("can't put data in method onCommitted()");
        }
        put0(contractAddress, name, rowName, colFamName, colName, value);
        // This only runs after the native write returns, so a failing put0 leaves modCount
        // unchanged.
        modCount++;
    }

    /**
     * 根据行、列族、列名，删除列及其对应的值
     *
     * @param rowName    行名
     * @param colFamName 列族名
     * @param colName    列名
     */
    public void remove(String rowName, String colFamName, String colName) {
        checkBlank(rowName, colFamName, colName);
        checkSeparator(rowName, colFamName, colName);
        if (onCommited) {
            throw new UnsupportedOperationException("can't remove data in method onCommitted()");
        }
        delete0(contractAddress, name, rowName, colFamName, colName);
        modCount++;
    }

    /**
     * 删除行
     *
     * @param rowName 行名
     */
    public void removeRow(String rowName) {
        checkBlank(rowName);
        checkSeparator(rowName);
        if (onCommited) {
            throw new UnsupportedOperationException("can't remove data in method onCommitted()");
        }
        deleteRow0(contractAddress, name, rowName);
        modCount++;
    }

    /**
     * 判断表是否包含Key
     *
     * @param rowName    行名
     * @param colFamName 列族名
     * @param colName    列名
     * @return boolean  是否包含
     */
    public boolean containsKey(String rowName, String colFamName, String colName) {
        checkBlank(rowName, colFamName, colName);
        checkSeparator(rowName, colFamName, colName);
        String value = get0(contractAddress, name, rowName, colFamName, colName);
        // An empty value counts as absent, matching get().
        return value != null && value.length() != 0;
    }

    public boolean containsRow(String rowName) {
        checkBlank(rowName);
        checkSeparator(rowName);
        // This is a prefix match on the row name, so it reports whether any cell exists under this
        // row.
        return containsKeyPrefix0(contractAddress, name, rowName);
    }

    /**
     * get a Row by RowName
     *
     * @param rowName 行名
     * @return a Row
     */
    public Row getRow(String rowName) {
        checkBlank(rowName);
        checkSeparator(rowName);
        // No storage lookup happens here, so a Row can be returned for a row that holds no cells.
        return new Row(rowName, this);
    }

    /**
     * get a Set of Row
     * iterable
     *
     * @return a Set of Row
     */
    public RowSet rows() {
        // Each iterator() call starts a fresh scan from the first row.
        return new RowSet();
    }

    /**
     * 根据行、列族、列名获取值
     *
     * @param contractAddress 合约地址
     * @param hyperTable      超级表名
     * @param rowName         行名
     * @param colFamName      列族名
     * @param colName         列名
     * @return 所对应的值
     */
    private native String get0(byte[] contractAddress, String hyperTable, String rowName, String colFamName,
                               String colName);

    /**
     * 根据行、列族、列名，添加、更新值
     *
     * @param contractAddress 合约地址
     * @param hyperTable      超级表名
     * @param rowName         行名
     * @param colFamName      列族名
     * @param colName         列名
     * @param value           列值
     */
    private native void put0(byte[] contractAddress, String hyperTable, String rowName, String colFamName, String colName,
                             String value);

    /**
     * 判断前缀rowName是否存在
     *
     * @param contractAddress 合约地址
     * @param hyperTable      超级表名
     * @param rowName         键前缀
     * @return boolean
     */
    private native boolean containsKeyPrefix0(byte[] contractAddress, String hyperTable, String rowName);

    /**
     * 根据行、列族、列名，删除列
     *
     * @param contractAddress contractAddress
     * @param hyperTable      超级表名
     * @param rowName         行名
     * @param colFamName      列族名
     * @param colName         列名
     */
    private native void delete0(byte[] contractAddress, String hyperTable, String rowName, String colFamName, String colName);

    /**
     * 根据行删除改行
     *
     * @param contractAddress 合约地址
     * @param hyperTable      超级表名
     * @param rowName         行名
     */
    private native void deleteRow0(byte[] contractAddress, String hyperTable, String rowName);

    /**
     * create a row
     *
     * @param contractAddress 合约地址
     * @param hyperTable      超级表名
     * @return row name
     */
    private native String create0(byte[] contractAddress, String hyperTable);

    /**
     * next returns the row name  whose name after the curName
     *
     * @param contractAddress 合约地址
     * @param hyperTable      超级表名
     * @param curName         行名
     * @return if find return next row else return ""
     */
    private native String next0(byte[] contractAddress, String hyperTable, String curName);

    public class RowSet implements Iterable<String> {

        @Override
        public Iterator<String> iterator() {
            return new RowsItr();
        }

    }

    public class Row {
        private HyperTable table;
        private String name;

        /**
         * The constructor is private, so Rows come only from getRow, which validates the name.
         */
        private Row(String name, HyperTable table) {
            this.name = name;
            this.table = table;
        }

        public void put(String colFamName, String colName, String value) {
            table.put(name, colFamName, colName, value);
        }

        public String get(String colFamName, String colName) {
            return table.get(name, colFamName, colName);
        }

        public void remove(String colFamName, String colName) {
            table.remove(name, colFamName, colName);
        }

        public boolean containsKey(String colFamName, String colName) {
            return table.containsKey(name, colFamName, colName);
        }

        public HyperTable getTable() {
            return table;
        }

        /**
         * get a ColumnFamily of this row by Name
         *
         * @param colFamName name of the columnFamily
         * @return a ColumnFamily
         */
        public ColumnFamily getColFam(String colFamName) {
            checkBlank(colFamName);
            checkSeparator(colFamName);
            return new ColumnFamily(colFamName, table, this);
        }

        public String getName() {
            return name;
        }

        public boolean containsColFam(String colFamName) {
            checkBlank(colFamName);
            checkSeparator(colFamName);
            // Same prefix form as the example above: for row "r" and family "f", the prefix is
            // "r@f".
            return containsKeyPrefix0(contractAddress, table.getName(), name + SEPARATOR + colFamName);
        }
    }

    public class ColumnFamily {
        private String name;
        private HyperTable table;
        private Row row;

        /**
         * The constructor is private, so instances come only from getColFam, which validates the
         * name.
         */
        private ColumnFamily(String name, HyperTable table, Row row) {
            this.table = table;
            this.name = name;
            this.row = row;
        }

        public void put(String colName, String value) {
            row.put(name, colName, value);
        }

        public String get(String colName) {
            return row.get(name, colName);
        }

        public void remove(String colName) {
            row.remove(name, colName);
        }

        public boolean containsKey(String colName) {
            return row.containsKey(name, colName);
        }

        public Row getRow() {
            return row;
        }

        public String getName() {
            return name;
        }

        public void setRow(Row row) {
            if (row == null) {
                throw new NullPointerException();
            }
            // This is an identity comparison. A Row of a different HyperTable instance is refused
            // even if the names match.
            if (row.getTable() != table) {
                throw new RuntimeException("can only set the row in the same table\n");
            }
            this.row = row;
        }

    }

    class RowsItr implements Iterator<String> {
        int cursor = 0;
        int last = -1;
        int expectedModCount;
        String curName;
        String nextName;

        RowsItr() {
            // Scanning starts from the name "0", which is passed to next0 as the current name.
            nextName = curName = "0";
            expectedModCount = modCount;
        }

        @Override
        public boolean hasNext() {
            // Each call queries storage again from curName. Repeated hasNext calls don't advance,
            // because only next() moves curName.
            nextName = next0(contractAddress, name, curName);
            // next0 returns "" when no row follows, and that ends iteration.
            return nextName.length() != 0;
        }

        @Override
        public String next() {
            // next() hands out what the last hasNext fetched, and fetches it itself when no
            // hasNext came since the last next.
            if (nextName.equals(curName)) {
                hasNext();
            }
            if (nextName.length() == 0) {
                throw new NoSuchElementException();
            }
            curName = nextName;
            return nextName;
        }

        @Override
        public void remove() {
            if (expectedModCount != modCount) {
                throw new RuntimeException("the modCount is different\n");
            }
            if (last < 0) {
                throw new IllegalStateException();
            }
            expectedModCount++;
        }
    }
}
