/*
 * Static wrappers over the app's default SharedPreferences. Getters return def when a key is
 * missing, and reading a key stored with another type throws ClassCastException. Every setter uses
 * commit, so the value is written before the call returns.
 */
package com.daldaro.realcoco;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 앱 설정값 저장소 (기본 SharedPreferences)
 */
public class Prefs {

    private static SharedPreferences prefs(Context ctx) {
        // The application context gives the same default preference file from any activity or
        // service.
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    }

    public static String getString(Context ctx, String key, String def) {
        return prefs(ctx).getString(key, def);
    }

    public static int getInt(Context ctx, String key, int def) {
        return prefs(ctx).getInt(key, def);
    }

    public static boolean getBoolean(Context ctx, String key, boolean def) {
        return prefs(ctx).getBoolean(key, def);
    }

    public static long getLong(Context ctx, String key, long def) {
        return prefs(ctx).getLong(key, def);
    }

    public static void setString(Context ctx, String key, String value) {
        // commit writes synchronously on the calling thread, unlike apply.
        prefs(ctx).edit().putString(key, value).commit();
    }

    public static void setInt(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).commit();
    }

    public static void setBoolean(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).commit();
    }

    public static void setLong(Context ctx, String key, long value) {
        prefs(ctx).edit().putLong(key, value).commit();
    }

    public static boolean contains(Context ctx, String key) {
        return prefs(ctx).contains(key);
    }

    /**
     * Removing a key that is absent changes nothing.
     */
    public static void remove(Context ctx, String key) {
        prefs(ctx).edit().remove(key).commit();
    }
}
