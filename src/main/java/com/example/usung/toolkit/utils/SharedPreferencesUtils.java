/*
 * Wraps the single private preferences file "shear_data" with type-dispatched reads and writes.
 * saveData and getData choose Integer, Boolean, String, Float or Long handling from the simple
 * class name of the value or default. The clear methods remove every key or one key. Failures are
 * logged, or for reads turned into the default value, and writes use synchronous commit.
 */
package com.example.usung.toolkit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 封装的配置文件工具类
 * 具体逻辑：
 * 根据obj参数的类型，存储不同的值
 * key：是对应的标识Tag，用来进行区分保存的不同的值
 * obj：是需要保存的对应的数值
 *
 */
public class SharedPreferencesUtils {

    /**
     * 定义文件保存的名字
     */
    private static final String FILE_NAME = "shear_data";

    /**
     * 往SharedPreferences里面进行存储数据
     * @param context 上下文环境
     * @param key     往SharedPreferences里面存储的数据的key
     * @param obj     往SharedPreferences里面存储的数据的value
     */
    public static void saveData(Context context, String key, Object obj) {
        try {
            // A null obj throws here, which is caught and logged, so nothing is saved; a type
            // outside the five, such as Double, matches no branch and commits an empty edit.
            String objType = obj.getClass().getSimpleName();
            SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            //根据存储数值的类型进行不同的处理
            if ("Integer".equals(objType)) {
                editor.putInt(key, (Integer) obj);
            } else if ("Boolean".equals(objType)) {
                editor.putBoolean(key, (Boolean) obj);
            } else if ("String".equals(objType)) {
                editor.putString(key, (String) obj);
            } else if ("Float".equals(objType)) {
                editor.putFloat(key, (Float) obj);
            } else if ("Long".equals(objType)) {
                editor.putLong(key, (Long) obj);
            }
            // commit writes synchronously before returning; its boolean result is not checked.
            editor.commit();
        } catch (Exception e) {
            Log.e("SharedPreferencesUtils", "XML配置文件保存操作异常" + e.getMessage());
        }

    }

    /**
     * 从SharedPreferences里面取出数据
     * @param context      上下文环境
     * @param key          往SharedPreferences里面存储的数据的key
     * @param defaultValue 默认值，当没有取到值时的默认值
     * @return 从SharedPreferences中获取的值，如果异常或者没有则是默认值
     */
    public static Object getData(Context context, String key, Object defaultValue) {
        try {
            // The type comes from the default, not the stored value; reading a key saved as
            // Integer 5 with default "" throws ClassCastException, which is caught, so "" is
            // returned.
            String defaultValueType = defaultValue.getClass().getSimpleName();
            SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

            //根据默认值的类型进行不同的处理
            if ("Integer".equals(defaultValueType)) {
                return sp.getInt(key, (Integer) defaultValue);
            } else if ("Boolean".equals(defaultValueType)) {
                return sp.getBoolean(key, (Boolean) defaultValue);
            } else if ("String".equals(defaultValueType)) {
                return sp.getString(key, (String) defaultValue);
            } else if ("Float".equals(defaultValueType)) {
                return sp.getFloat(key, (Float) defaultValue);
            } else if ("Long".equals(defaultValueType)) {
                return sp.getLong(key, (Long) defaultValue);
            }
        } catch (Exception e) {
            return defaultValue;
        }
        // A default of an unsupported type, such as Double, falls through every branch and returns
        // null rather than the default.
        return null;
    }

    /**
     * 清除配置文件所有数据
     * @param context
     */
    public static void clearAll(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Removes every key in "shear_data" only; other preference files are untouched.
            editor.clear().commit();
        } catch (Exception e) {
            Log.e("SharedPreferencesUtils", "XML配置文件清除所有数据操作异常" + e.getMessage());
        }
    }

    /**
     * 清除配置文件某条数据
     * @param context
     */
    public static void clearData(Context context, String key) {
        try {
            SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Removing a key that is not present leaves the file unchanged.
            editor.remove(key).commit();
        } catch (Exception e) {
            Log.e("SharedPreferencesUtils", "XML配置文件清除某条数据操作异常" + e.getMessage());
        }
    }
}
