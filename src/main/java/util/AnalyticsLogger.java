/*
 * Sends an event to Firebase Analytics, with the action as the event name and the category, label
 * and value as parameters. It returns without sending when the analytics setting is off; the
 * setting defaults to on.
 */
package util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import prefs.AppPrefs;

/**
 * Sends events to analytics, only while the settings' analytics switch is on.
 */
public class AnalyticsLogger {
    private final Context context;

    public AnalyticsLogger(Context context) {
        // Keeps the application context so the logger never holds an activity alive.
        this.context = context.getApplicationContext();
    }

    public void logEvent(String category, String action, String label, long value) {
        // The setting is read on every call, so switching analytics off takes effect from the next
        // event.
        if (!AppPrefs.getAnalyticsEnabled(context, true)) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
        params.putLong(FirebaseAnalytics.Param.VALUE, value);
        FirebaseAnalytics.getInstance(context).logEvent(action, params);
    }
}
