/*
 * Wrapper over the app's private "tzapp" SharedPreferences, opened from the application context so
 * any Context works; get builds a new wrapper on each call.
 */
package com.renvevex.tzapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的键值存储
 */
public class PreferenceStore {
    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("tzapp", Context.MODE_PRIVATE);
    }

    public static PreferenceStore get(Context context) {
        return new PreferenceStore(context);
    }

    /**
     * @return 保存的值，没有时为空串
     */
    public String getString(String key) {
        // A missing key returns "" rather than null.
        return preferences.getString(key, "");
    }
}
