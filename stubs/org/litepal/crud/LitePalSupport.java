/*
 * Stand-in for LitePal's LitePalSupport (org.litepal.crud), which no registry here serves: save()
 * inserts the object's fields as a new row of its class's SQLite table and keeps the new id.
 */
package org.litepal.crud;

import android.content.ContentValues;

import org.litepal.LitePal;

import java.lang.reflect.Field;

public class LitePalSupport {

    public boolean save() {
        try {
            ContentValues values = new ContentValues();
            Field idField = null;
            for (Field field : LitePal.fieldsOf(getClass())) {
                Object value = field.get(this);
                if (field.getName().equals("id")) {
                    idField = field;
                } else if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    values.put(field.getName(), ((Number) value).longValue());
                } else {
                    values.put(field.getName(), (String) value);
                }
            }
            long id = LitePal.getDatabase().insert(LitePal.tableOf(getClass()), null, values);
            if (idField != null && id != -1) {
                idField.set(this, idField.getType() == long.class ? id : (Object) (int) id);
            }
            return id != -1;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
