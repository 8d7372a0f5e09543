/*
 * Static accessors over the default SharedPreferences, each reading or writing one key. Boolean
 * reads go through get with a default chosen per key, and writes use apply, which updates memory
 * at once and saves to disk in the background. stop_chart_available and consent_required default
 * to true, so a fresh install treats both as on.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences, the same store that the screens
 * read through PreferenceManager.
 */
public class AppPrefs {

    /**
     * Public so callers can reach keys that have no accessor here.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static boolean get(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    private static void set(Context context, String key, boolean value) {
        // apply returns at once, and the new value is visible to the next read in this process.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setLanguage(Context context, String language) {
        getPreferences(context).edit().putString("language", language).apply();
    }

    public static boolean isAdsRemoved(Context context) {
        return get(context, "ads_removed", false);
    }

    public static void setAdsRemoved(Context context, boolean removed) {
        set(context, "ads_removed", removed);
    }

    public static boolean isLoggingEnabled(Context context) {
        return get(context, "logging_enabled", false);
    }

    public static void setLoggingEnabled(Context context, boolean enabled) {
        set(context, "logging_enabled", enabled);
    }

    /**
     * The caller supplies the default; AnalyticsLogger passes true, so analytics stays on until it
     * is switched off.
     */
    public static boolean getAnalyticsEnabled(Context context, boolean defaultValue) {
        return get(context, "analytics_enabled", defaultValue);
    }

    public static void setAnalyticsEnabled(Context context, boolean enabled) {
        set(context, "analytics_enabled", enabled);
    }

    public static boolean isStopChartAvailable(Context context) {
        return get(context, "stop_chart_available", true);
    }

    public static boolean shouldHideCloseButton(Context context) {
        return get(context, "hide_close_button", false);
    }

    public static boolean isCloseButtonDisabled(Context context) {
        return get(context, "close_button_disabled", false);
    }

    /**
     * Defaults to true, so consent counts as required until the key is written as false.
     */
    public static boolean isConsentRequired(Context context) {
        return get(context, "consent_required", true);
    }
}
