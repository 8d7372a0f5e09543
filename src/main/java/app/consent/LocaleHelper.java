/*
 * Keeps one locale in a static field and applies it to the app's resources or to a context
 * wrapper. setLocale must run first, and when the locale is non-null it also becomes the JVM
 * default. applyLocale writes the stored value even when it is null, while applyLocaleToWrapper
 * does nothing until a locale is stored.
 */
package app.consent;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import java.util.Locale;

public class LocaleHelper {

    private static Locale defaultLocale;

    public static void setLocale(Locale locale) {
        defaultLocale = locale;
        if (locale != null) {
            Locale.setDefault(locale);
        }
    }

    public static void applyLocale(Application app, Configuration config) {
        Configuration copy = new Configuration(config);
        copy.locale = defaultLocale;
        Resources resources = app.getBaseContext().getResources();
        resources.updateConfiguration(copy, resources.getDisplayMetrics());
    }

    public static void applyLocaleToWrapper(ContextThemeWrapper contextThemeWrapper) {
        if (defaultLocale != null) {
            Configuration configuration = new Configuration();
            configuration.setLocale(defaultLocale);
            contextThemeWrapper.applyOverrideConfiguration(configuration);
        }
    }
}
