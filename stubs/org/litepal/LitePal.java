/*
 * Stand-in for LitePal (org.litepal), which no registry here serves. It keeps the members the app
 * calls and stores each LitePalSupport class in a real SQLite table, one column per field.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePal {
    private static SQLiteDatabase database;
    private static final Set<Class<?>> tables = new HashSet<>();
    private static final List<Class<?>> COLUMN_TYPES = Arrays.asList(int.class, long.class, boolean.class, String.class);

    public static void initialize(Context context) {
        database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        tables.clear();
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * @param conditions the where clause, then the values for its placeholders
     */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return database.delete(tableOf(modelClass), conditions[0], Arrays.copyOfRange(conditions, 1, conditions.length));
    }

    /**
     * The table of a model class, named after the class and made on first use.
     */
    public static synchronized String tableOf(Class<?> modelClass) {
        String table = modelClass.getSimpleName();
        if (tables.add(modelClass)) {
            StringBuilder sql = new StringBuilder("create table if not exists " + table + " (id integer primary key autoincrement");
            for (Field field : fieldsOf(modelClass)) {
                if (!field.getName().equals("id")) {
                    sql.append(", ").append(field.getName()).append(field.getType() == String.class ? " text" : " integer");
                }
            }
            database.execSQL(sql.append(")").toString());
        }
        return table;
    }

    /**
     * The stored fields of a model class: its own and its superclasses' up to LitePalSupport that
     * are int, long, boolean or String.
     */
    public static List<Field> fieldsOf(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != LitePalSupport.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && COLUMN_TYPES.contains(field.getType())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
