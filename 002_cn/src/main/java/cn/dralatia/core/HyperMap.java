/*
 * Stores each entry as one JSON cell in a HyperTable: the row is key.toString() and both column
 * arguments are "v". get parses the cell back with the declared valueType and returns null when
 * the cell is absent. Two keys with equal toString() share one entry.
 */
package cn.dralatia.core;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * 持久化到账本的 map，用作合约的 @StoreField。VM 像 HyperTable 字段一样为其表命名、绑定地址，
 * 并按字段声明设置值类型，所以值按声明类型取回。键以 toString() 作行名，遵守 HyperTable 的命名规则。
 */
public class HyperMap<K, V> {
    private static final String COL = "v";

    private final HyperTable table = new HyperTable();
    private Type valueType;
    private final Gson gson = new Gson();

    public void put(K key, V value) {
        table.put(key.toString(), COL, COL, gson.toJson(value));
    }

    public V get(Object key) {
        String value = table.get(key.toString(), COL, COL);
        return value == null ? null : gson.fromJson(value, valueType);
    }

    public boolean containsKey(Object key) {
        return table.containsKey(key.toString(), COL, COL);
    }
}
