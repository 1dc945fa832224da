/*
 * Static wrappers over one SharedPreferences. Writes go through edit().apply(), so they show in
 * memory at once and reach disk later. Strings read back as "" when absent. Nothing here checks
 * initialized, and prefs is null until assigned, so an earlier call throws NullPointerException.
 */
package com.qq.e.union.tools.util;

import android.content.SharedPreferences;

/**
 * Process-wide holder of the "gdt_mock" preferences. ToolsActivity assigns prefs once and sets
 * initialized, so every put and get here must come after that.
 */
public class MockPrefs {

    public static SharedPreferences prefs;
    public static boolean initialized;

    /**
     * An Integer is stored as an int, since it is read back with getInt. Anything else is stored
     * as its text.
     */
    public static void put(String key, Object value) {
        // A null value is not an Integer, so String.valueOf stores it as the text "null".
        if (value instanceof Integer) {
            setInt(key, (Integer) value);
        } else {
            set(key, String.valueOf(value));
        }
    }

    public static void set(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Returns "" when the key is absent.
     */
    public static String get(String key) {
        return prefs.getString(key, "");
    }

    public static void del(String key) {
        prefs.edit().remove(key).apply();
    }
}
