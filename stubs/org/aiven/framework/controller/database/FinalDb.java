// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.controller.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.aiven.framework.controller.database.sqlite.DbModel;

/**
 * A small ORM over android.database.sqlite. A model class is one table (its @Table name, else the
 * class name in snake case without "Model" plus "_data") with an autoincrement INTEGER key "id" and
 * one column per non-static, non-transient field of a plain type; booleans are stored as 0/1. Where
 * texts are appended as the callers write them.
 */
public class FinalDb {
    private final SQLiteDatabase db;
    private final Set<Class<?>> created = new HashSet<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private FinalDb(SQLiteDatabase db) {
        this.db = db;
    }

    /** DbName is a file in the app's database folder, or an absolute path. */
    public static FinalDb create(Context context, String dbName) {
        File file = dbName.startsWith(File.separator) ? new File(dbName) : context.getDatabasePath(dbName);
        file.getParentFile().mkdirs();
        return new FinalDb(SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public void save(Object model) {
        Class<?> c = model.getClass();
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Field f : fields(c)) {
            Object v = value(f, model);
            if (!f.getName().equals("id") && v != null) {
                cols.append(cols.length() > 0 ? "," : "").append('"').append(f.getName()).append('"');
                marks.append(marks.length() > 0 ? ",?" : "?");
                args.add(v);
            }
        }
        String sql = "INSERT INTO " + table(c) + (args.isEmpty() ? " DEFAULT VALUES"
                : " (" + cols + ") VALUES (" + marks + ")");
        SQLiteStatement st = statement(sql, args);
        long id = st.executeInsert();
        st.close();
        for (Field f : fields(c)) {
            if (f.getName().equals("id")) {
                set(f, model, f.getType() == long.class || f.getType() == Long.class ? (Object) id : (Object) (int) id);
            }
        }
    }

    public void update(Object model) {
        update(model, "id=?", idOf(model));
    }

    public void update(Object model, String strWhere) {
        update(model, strWhere, null);
    }

    private void update(Object model, String where, Object whereArg) {
        Class<?> c = model.getClass();
        StringBuilder sets = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Field f : fields(c)) {
            Object v = value(f, model);
            if (!f.getName().equals("id") && v != null) {
                sets.append(sets.length() > 0 ? "," : "").append('"').append(f.getName()).append("\"=?");
                args.add(v);
            }
        }
        if (args.isEmpty()) {
            return;
        }
        if (whereArg != null) {
            args.add(whereArg);
        }
        SQLiteStatement st = statement("UPDATE " + table(c) + " SET " + sets + where(where), args);
        st.executeUpdateDelete();
        st.close();
    }

    public void delete(Object model) {
        deleteById(model.getClass(), idOf(model));
    }

    public void deleteById(Class<?> clazz, Object id) {
        db.execSQL("DELETE FROM " + table(clazz) + " WHERE id=?", new Object[]{id});
    }

    /** An empty where deletes every row. */
    public void deleteByWhere(Class<?> clazz, String strWhere) {
        db.execSQL("DELETE FROM " + table(clazz) + where(strWhere));
    }

    /** A statement on a table not created yet has nothing to act on. */
    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLiteException e) {
            if (!noTable(e)) {
                throw e;
            }
        }
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return findAllByWhere(clazz, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
        return findAllByWhere(clazz, strWhere, null);
    }

    /** orderBy: the ORDER BY columns, or null for the table's order. */
    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
        List<T> list = new ArrayList<>();
        try (Cursor cur = db.rawQuery("SELECT * FROM " + table(clazz) + where(strWhere)
                + (orderBy == null ? "" : " ORDER BY " + orderBy), null)) {
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (cur.moveToNext()) {
                T model = ctor.newInstance();
                for (Field f : fields(clazz)) {
                    int i = cur.getColumnIndex(f.getName());
                    if (i >= 0) {
                        set(f, model, cur.isNull(i) ? null : read(cur, i, f.getType()));
                    }
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(clazz + " needs a no-arg constructor", e);
        }
        return list;
    }

    /** The first row, or null when there is none. */
    public DbModel findDbModelBySQL(String strSQL) {
        List<DbModel> list = findDbModelListBySQL(strSQL);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Every row; empty when there is none or the table was not created yet. */
    public List<DbModel> findDbModelListBySQL(String strSQL) {
        List<DbModel> list = new ArrayList<>();
        try (Cursor cur = db.rawQuery(strSQL, null)) {
            while (cur.moveToNext()) {
                DbModel row = new DbModel();
                for (int i = 0; i < cur.getColumnCount(); i++) {
                    int type = cur.getType(i);
                    row.getDataMap().put(cur.getColumnName(i), type == Cursor.FIELD_TYPE_NULL ? null
                            : type == Cursor.FIELD_TYPE_INTEGER ? (Object) cur.getLong(i)
                            : type == Cursor.FIELD_TYPE_FLOAT ? (Object) cur.getDouble(i)
                            : type == Cursor.FIELD_TYPE_BLOB ? cur.getBlob(i) : cur.getString(i));
                }
                list.add(row);
            }
        } catch (SQLiteException e) {
            if (!noTable(e)) {
                throw e;
            }
            Log.w("FinalDb", e.getMessage());
        }
        return list;
    }

    private static boolean noTable(SQLiteException e) {
        return e.getMessage() != null && e.getMessage().contains("no such table");
    }

    private static String where(String strWhere) {
        return strWhere == null || strWhere.trim().length() == 0 ? "" : " WHERE " + strWhere;
    }

    private synchronized String table(Class<?> c) {
        String name = tableName(c);
        if (created.add(c)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : fields(c)) {
                if (!f.getName().equals("id")) {
                    sql.append(", \"").append(f.getName()).append("\" ").append(sqlType(f.getType()));
                }
            }
            db.execSQL(sql.append(')').toString());
        }
        return name;
    }

    /** A class annotation named Table gives the name; otherwise TbV3GpsTotalModel -> tb_v3_gps_total_data. */
    static String tableName(Class<?> c) {
        for (Annotation a : c.getAnnotations()) {
            if (a.annotationType().getSimpleName().equals("Table")) {
                try {
                    return (String) a.annotationType().getMethod("name").invoke(a);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        String n = c.getSimpleName().replaceAll("Model$", "");
        n = n.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2");
        return n.toLowerCase(Locale.US) + "_data";
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        boolean integer = t == Integer.class || t == Long.class || t == Short.class || t == Byte.class
                || t == Boolean.class || (t.isPrimitive() && t != char.class);
        return integer ? "INTEGER" : null;
    }

    private static List<Field> fields(Class<?> c) {
        List<Field> list = FIELDS.get(c);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()
                            && sqlType(f.getType()) != null) {
                        f.setAccessible(true);
                        list.add(f);
                    }
                }
            }
            FIELDS.put(c, list);
        }
        return list;
    }

    private static Object read(Cursor cur, int i, Class<?> t) {
        if (t == String.class) {
            return cur.getString(i);
        }
        if (t == byte[].class) {
            return cur.getBlob(i);
        }
        if (t == float.class || t == Float.class) {
            return cur.getFloat(i);
        }
        if (t == double.class || t == Double.class) {
            return cur.getDouble(i);
        }
        if (t == boolean.class || t == Boolean.class) {
            return cur.getLong(i) != 0;
        }
        if (t == long.class || t == Long.class) {
            return cur.getLong(i);
        }
        if (t == short.class || t == Short.class) {
            return cur.getShort(i);
        }
        if (t == byte.class || t == Byte.class) {
            return (byte) cur.getInt(i);
        }
        return cur.getInt(i);
    }

    private SQLiteStatement statement(String sql, List<Object> args) {
        SQLiteStatement st = db.compileStatement(sql);
        for (int i = 0; i < args.size(); i++) {
            Object v = args.get(i);
            if (v instanceof String) {
                st.bindString(i + 1, (String) v);
            } else if (v instanceof Float || v instanceof Double) {
                st.bindDouble(i + 1, ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                st.bindLong(i + 1, ((Number) v).longValue());
            } else if (v instanceof Boolean) {
                st.bindLong(i + 1, (Boolean) v ? 1 : 0);
            } else {
                st.bindBlob(i + 1, (byte[]) v);
            }
        }
        return st;
    }

    private static Object idOf(Object model) {
        for (Field f : fields(model.getClass())) {
            if (f.getName().equals("id")) {
                return value(f, model);
            }
        }
        throw new IllegalArgumentException(model.getClass() + " has no id field");
    }

    private static Object value(Field f, Object model) {
        try {
            return f.get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object model, Object v) {
        if (v == null && f.getType().isPrimitive()) {
            return;
        }
        try {
            f.set(model, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
