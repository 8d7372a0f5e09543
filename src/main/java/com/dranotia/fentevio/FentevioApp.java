/*
 * Picks the app's language at startup and records it in AppPrefs and LocaleHelper. onCreate calls
 * setAppLocale. On API 24 and later it scans the device's locale list for the first Polish or
 * English entry. Below API 24 it stores the device's single locale language unchanged. Every
 * configuration change passes the new configuration back through LocaleHelper.applyLocale.
 */
package com.dranotia.fentevio;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

import app.consent.LocaleHelper;
import prefs.AppPrefs;

public class FentevioApp extends Application {

    public void setAppLocale() {
        // Writing "en" first means that, when no listed locale is pl or en, the stored language
        // stays "en" and LocaleHelper.setLocale is never called.
        AppPrefs.setLanguage(getApplicationContext(), "en");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList all = getResources().getConfiguration().getLocales();
            // the first supported language in the user's list wins
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).getLanguage().equals("pl")) {
                    AppPrefs.setLanguage(getApplicationContext(), "pl");
                    final Locale localePL = new Locale("pl");
                    LocaleHelper.setLocale(localePL);
                    break;
                } else if (all.get(i).getLanguage().equals("en")) {
                    AppPrefs.setLanguage(getApplicationContext(), "en");
                    final Locale localeEN = new Locale("en");
                    LocaleHelper.setLocale(localeEN);
                    break;
                }
            }
        } else {
            // On this older path any device language is stored, not only pl or en, and
            // LocaleHelper.setLocale is skipped.
            AppPrefs.setLanguage(getApplicationContext(), getResources().getConfiguration().locale.getLanguage());
        }
        LocaleHelper.applyLocale(FentevioApp.this, getBaseContext().getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.applyLocale(FentevioApp.this, newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setAppLocale();
    }
}
