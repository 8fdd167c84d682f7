// A small stand-in for the ActiveAndroid library, written from the app's callers.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.IntArraySerializer;
import com.activeandroid.serializer.StringArraySerializer;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A model's table: its name, its id column, and its @Column fields with their column names. */
public final class TableInfo {
    private static final TypeSerializer[] SERIALIZERS = {new IntArraySerializer(), new StringArraySerializer()};

    private final String mTableName;
    private final String mIdName;
    private final Map<Field, String> mColumns = new LinkedHashMap<Field, String>();

    TableInfo(Class<? extends Model> type) {
        // A type without @Table throws a NullPointerException on the next line. ActiveAndroid
        // instead names the table after the simple class name.
        Table table = type.getAnnotation(Table.class);
        mTableName = table.name();
        mIdName = table.id();
        try {
            Field id = Model.class.getDeclaredField("mId");
            id.setAccessible(true);
            mColumns.put(id, mIdName);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    mColumns.put(field, column.name().length() > 0 ? column.name() : field.getName());
                }
            }
        }
    }

    /** The id field first, then the @Column fields. */
    public Collection<Field> getFields() {
        return mColumns.keySet();
    }

    public String getColumnName(Field field) {
        return mColumns.get(field);
    }

    public String getTableName() {
        return mTableName;
    }

    public String getIdName() {
        return mIdName;
    }

    private static TypeSerializer serializer(Class<?> type) {
        for (TypeSerializer serializer : SERIALIZERS) {
            if (serializer.getDeserializedType() == type) {
                return serializer;
            }
        }
        return null;
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mTableName)
                .append(" (").append(mIdName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        Map<String, Column.ConflictAction> actions = new LinkedHashMap<String, Column.ConflictAction>();
        for (Map.Entry<Field, String> entry : mColumns.entrySet()) {
            Column column = entry.getKey().getAnnotation(Column.class);
            if (column == null) {
                continue;
            }
            Class<?> type = entry.getKey().getType();
            TypeSerializer serializer = serializer(type);
            type = serializer == null ? type : serializer.getSerializedType();
            // float and Float columns are declared INTEGER here, whereas ActiveAndroid declares
            // them REAL.
            sql.append(", ").append(entry.getValue()).append(type == String.class ? " TEXT"
                    : type == double.class || type == Double.class ? " REAL" : " INTEGER");
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict());
            }
            for (int i = 0; i < column.uniqueGroups().length; i++) {
                String group = column.uniqueGroups()[i];
                if (!groups.containsKey(group)) {
                    groups.put(group, new ArrayList<String>());
                    actions.put(group, Column.ConflictAction.FAIL);
                }
                groups.get(group).add(entry.getValue());
                if (i < column.onUniqueConflicts().length) {
                    actions.put(group, column.onUniqueConflicts()[i]);
                }
            }
        }
        for (String group : groups.keySet()) {
            sql.append(", UNIQUE (").append(TextUtils.join(", ", groups.get(group))).append(") ON CONFLICT ").append(actions.get(group));
        }
        return sql.append(")").toString();
    }

    /** The model's columns, the id left out. */
    ContentValues values(Model model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Map.Entry<Field, String> entry : mColumns.entrySet()) {
            if (entry.getKey().getDeclaringClass() == Model.class) {
                continue;
            }
            String name = entry.getValue();
            Object value = entry.getKey().get(model);
            TypeSerializer serializer = serializer(entry.getKey().getType());
            value = serializer == null ? value : serializer.serialize(value);
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(name, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                values.put(name, ((Number) value).longValue());
            } else {
                values.put(name, value.toString());
            }
        }
        return values;
    }

    /**
     * Sets each field whose column the cursor has, the id included; a NULL leaves a primitive
     * field as it is.
     */
    public void fill(Model model, Cursor cursor) {
        try {
            for (Map.Entry<Field, String> entry : mColumns.entrySet()) {
                int index = cursor.getColumnIndex(entry.getValue());
                if (index < 0) {
                    continue;
                }
                Class<?> type = entry.getKey().getType();
                TypeSerializer serializer = serializer(type);
                Object value;
                if (serializer != null) {
                    value = serializer.deserialize(cursor.isNull(index) ? null : cursor.getString(index));
                } else if (cursor.isNull(index)) {
                    if (type.isPrimitive()) {
                        continue;
                    }
                    value = null;
                } else if (type == int.class || type == Integer.class) {
                    value = cursor.getInt(index);
                } else if (type == long.class || type == Long.class) {
                    value = cursor.getLong(index);
                } else if (type == double.class || type == Double.class) {
                    value = cursor.getDouble(index);
                } else if (type == boolean.class || type == Boolean.class) {
                    value = cursor.getInt(index) != 0;
                } else {
                    value = cursor.getString(index);
                }
                entry.getKey().set(model, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
