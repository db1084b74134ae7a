/*
 * Wraps the app's single private preferences file "app_prefs" in typed static getters and setters
 * keyed by plain strings. Each call looks the file up from the context again, and each setter
 * commits its one change before returning, so a later read sees it. Reading a key with another
 * type than it was written with throws ClassCastException from SharedPreferences.
 */
package com.torleno.commonandroid.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file for the whole app. A missing value reads as false, 0 or null.
 */
public class PrefUtil {

    static final String PREFS_NAME = "app_prefs";
    static final String KEY_SHOULD_DOWNLOAD = "content_should_download_key";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanValue(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static int getIntValue(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static long getLongValue(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static String getStringValue(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /**
     * commit blocks until the value is written and returns a success flag, which these setters
     * ignore.
     */
    public static void setValue(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void setValue(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void setValue(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    /**
     * A null value removes the key, so it then reads as null.
     */
    public static void setValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    /**
     * Removes the "content should download" flag, which then reads as false.
     */
    public static void clearShouldDownload(Context context) {
        // KEY_SHOULD_DOWNLOAD is the only key defined here; the other keys are passed in by
        // callers.
        prefs(context).edit().remove(KEY_SHOULD_DOWNLOAD).commit();
    }
}
