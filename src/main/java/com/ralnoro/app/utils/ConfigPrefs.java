/*
 * Keeps the login mode and site URL from the config server in one private preferences file. The
 * has-methods tell a stored value apart from a default.
 */
package com.ralnoro.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the config server answered, kept between launches: the site URL and the login mode.
 */
public class ConfigPrefs {

    private static final String PREFS = "configpref";
    private static final String LOGIN_MODE = "native_login_mode";
    private static final String SITE_URL = "site_url";
    private static final String PERMISSION = "permission";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The config check runs on every launch that has no stored mode.
     */
    public static boolean shouldSkipConfigCheck() {
        // Returns false unconditionally, so callers never skip the check through this method.
        return false;
    }

    public static boolean hasLoginMode(Context context) {
        return prefs(context).contains(LOGIN_MODE);
    }

    public static boolean isNativeLoginMode(Context context) {
        // Defaults to true when no mode was stored; hasLoginMode tells that case apart.
        return prefs(context).getBoolean(LOGIN_MODE, true);
    }

    public static void saveNativeLoginMode(Context context, boolean nativeLoginMode) {
        // apply writes to disk in the background, but reads made right after already see the new
        // value.
        prefs(context).edit().putBoolean(LOGIN_MODE, nativeLoginMode).apply();
    }

    public static boolean hasSiteUrl(Context context) {
        return prefs(context).contains(SITE_URL);
    }

    public static String getSiteUrl(Context context) {
        // Null when no URL was stored.
        return prefs(context).getString(SITE_URL, null);
    }

    public static void saveSiteUrl(Context context, String siteUrl) {
        prefs(context).edit().putString(SITE_URL, siteUrl).apply();
    }

    public static boolean hasStoredPermission(Context context) {
        // Checks only that the key is present; the value is not read.
        return prefs(context).contains(PERMISSION);
    }
}
