/*
 * Stand-in for LitePal's FluentQuery (org.litepal), which no registry here serves: the where clause
 * and its values go to SQLite as given, and each row comes back as a model object.
 */
package org.litepal;

import android.database.Cursor;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FluentQuery {
    private final String[] conditions;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        List<T> list = new ArrayList<>();
        List<Field> fields = LitePal.fieldsOf(modelClass);
        try (Cursor cursor = LitePal.getDatabase().query(LitePal.tableOf(modelClass), null, conditions[0],
                Arrays.copyOfRange(conditions, 1, conditions.length), null, null, "id")) {
            while (cursor.moveToNext()) {
                T model = newInstance(modelClass);
                for (Field field : fields) {
                    int column = cursor.getColumnIndex(field.getName());
                    Class<?> type = field.getType();
                    if (type == String.class) {
                        field.set(model, cursor.getString(column));
                    } else if (type == boolean.class) {
                        field.setBoolean(model, cursor.getInt(column) != 0);
                    } else if (type == long.class) {
                        field.setLong(model, cursor.getLong(column));
                    } else {
                        field.setInt(model, cursor.getInt(column));
                    }
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /**
     * Models need no constructor without arguments: the one with the fewest is called with
     * zeros, false and nulls, and the fields are then read from the row.
     */
    private static <T> T newInstance(Class<T> modelClass) throws ReflectiveOperationException {
        Constructor<?> constructor = modelClass.getDeclaredConstructors()[0];
        for (Constructor<?> c : modelClass.getDeclaredConstructors()) {
            if (c.getParameterCount() < constructor.getParameterCount()) {
                constructor = c;
            }
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
        }
        constructor.setAccessible(true);
        return modelClass.cast(constructor.newInstance(args));
    }
}
