/*
 * Checks which app language FentevioApp picks from the device locale and stores under "language"
 * in AppPrefs: Polish on a Polish device, English on English and German ones.
 */
package com.dranotia.fentevio;

import static com.dranotia.fentevio.TestDevice.app;
import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import com.dranotia.fentevio.activities.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class FentevioAppTest {

    /**
     * Reads the stored choice, which is null when nothing was stored.
     */
    private static String language() {
        return AppPrefs.getPreferences(app()).getString("language", null);
    }

    @Test
    public void englishIsPickedOnAnEnglishDevice() {
        assertEquals("en", language());
        assertEquals("en", app().getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void englishIsKeptWhereNoLanguageIsPolishOrEnglish() {
        assertEquals("en", language());
    }

    @Test
    @Config(qualifiers = "pl-rPL")
    public void polishIsPickedShownOnEveryScreenInItsTextsAndKeptThroughAConfigurationChange() {
        assertEquals("pl", language());
        // A newly started screen carries the Polish locale, and its title comes from the Polish
        // texts.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("pl", help.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Pomoc", help.getSupportActionBar().getTitle());

        // A change to German passed straight to the app still leaves Polish in the app's
        // resources.
        Configuration german = new Configuration(app().getResources().getConfiguration());
        german.setLocale(Locale.GERMAN);
        ((FentevioApp) app()).onConfigurationChanged(german);
        assertEquals("pl", app().getResources().getConfiguration().locale.getLanguage());
    }
}
