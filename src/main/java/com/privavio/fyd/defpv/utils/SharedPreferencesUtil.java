/*
 * Keeps typed values in one private SharedPreferences file whose handle sits in a static field.
 * getInstance must run before putData or getData, because both read that field. Each getInstance
 * call reopens the field on the name it is given, so the last name passed wins for every caller.
 * Boolean, Integer, Long and Float values keep their type, and anything else is stored as its
 * string form.
 */
package com.privavio.fyd.defpv.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file for the whole app, opened by getInstance (MyApplication calls it at
 * start). Values keep their type: the default passed to getData picks the getter.
 */
public class SharedPreferencesUtil {

    /**
     * The instance holds no state of its own; every read and write goes through the static sp.
     */
    private static final SharedPreferencesUtil instance = new SharedPreferencesUtil();
    private static SharedPreferences sp;

    private SharedPreferencesUtil() {
    }

    public static SharedPreferencesUtil getInstance(Context context, String name) {
        // Taking the application context means no activity is held by the static field.
        sp = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        return instance;
    }

    public static void putData(String key, Object value) {
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type is stored as String.valueOf(value), so a null value is saved as the
            // text "null".
            editor.putString(key, String.valueOf(value));
        }
        // apply writes to disk in the background, but a getData call straight after already sees
        // the new value.
        editor.apply();
    }

    public static Object getData(String key, Object defValue) {
        if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        }
        // Any other default, including null, reads as a String. A default of another type fails at
        // the cast, and so does reading a key that was stored with a different type.
        return sp.getString(key, (String) defValue);
    }
}
