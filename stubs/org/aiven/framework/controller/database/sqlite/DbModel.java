// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.controller.database.sqlite;

import java.util.HashMap;
import java.util.Map;

/**
 * One result row of FinalDb, column name to value (Long, Double, String, byte[] or null). A name
 * not found as written is looked up ignoring case.
 */
public class DbModel {
    private final HashMap<String, Object> dataMap = new HashMap<>();

    public Object get(String column) {
        if (dataMap.containsKey(column)) {
            return dataMap.get(column);
        }
        for (Map.Entry<String, Object> e : dataMap.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        return null;
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : String.valueOf(v);
    }

    public int getInt(String column) {
        return (int) getLong(column);
    }

    public long getLong(String column) {
        Object v = get(column);
        if (v instanceof Long || v instanceof Integer) {
            return ((Number) v).longValue();
        }
        return (long) getDouble(column);
    }

    public double getDouble(String column) {
        Object v = get(column);
        if (v == null) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
    }

    public float getFloat(String column) {
        return (float) getDouble(column);
    }

    public HashMap<String, Object> getDataMap() {
        return dataMap;
    }
}
