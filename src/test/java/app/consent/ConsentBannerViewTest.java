/*
 * Robolectric tests that drive HelpActivity through the consent banner. Each test seeds the
 * default preferences, opens the screen with open(), presses buttons with click(), and checks the
 * visibility and text of the banner and the advert slot. tearDown destroys only the controller
 * from the last open, so a test that reopens the screen destroys the earlier one itself. The cases
 * cover consent not needed, consent already given, refusal on the first visit and on a later one,
 * ads allowed directly, a form that fails to load, and house ads rotating when consent is not
 * required.
 */
package app.consent;

import static com.dranotia.fentevio.TestDevice.app;
import static com.dranotia.fentevio.TestDevice.pump;
import static com.dranotia.fentevio.TestDevice.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranotia.fentevio.R;
import com.dranotia.fentevio.activities.HelpActivity;
import com.dranotia.fentevio.activities.PremiumActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import prefs.AppPrefs;
import util.AnalyticsLogger;

/**
 * The consent flow on the help screen, with the consent stand-in answering from the IABTCF_* keys.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentBannerViewTest {
    private SharedPreferences prefs;
    private ActivityController<HelpActivity> controller;
    private HelpActivity help;

    @Before
    public void setUp() {
        // This is the same store that AppPrefs and the screens read, so values written before
        // open() decide what the screen shows.
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    @After
    public void tearDown() {
        // Relies on open() having run, which every test does.
        controller.pause().stop().destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(HelpActivity.class).setup();
        help = controller.get();
        pump(0);
    }

    private int visibility(int id) {
        return help.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) help.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        help.findViewById(id).performClick();
        pump(0);
    }

    /**
     * The allowed-ads state: the banner is hidden, the slot is visible, and an AdView is the first
     * child of the banner layout.
     */
    private void assertBannerAdvert() {
        assertEquals(View.GONE, visibility(R.id.consent_container));
        assertEquals(View.VISIBLE, visibility(R.id.main_advert_layout));
        assertTrue(((ViewGroup) help.findViewById(R.id.ad_banner_layout)).getChildAt(0) instanceof AdView);
    }

    /**
     * Builds a string of 755 '0' characters with a '1' at each given index, so bits(0, 2) starts
     * "101". An index of 755 or more throws.
     */
    private static String bits(int... set) {
        char[] bits = new char[755];
        Arrays.fill(bits, '0');
        for (int i : set) {
            bits[i] = '1';
        }
        return new String(bits);
    }

    @Test
    public void whereConsentIsNotRequiredTheAdvertShowsWithoutABanner() {
        // With this key at 0, the screen shows the advert directly.
        prefs.edit().putInt("IABTCF_gdprApplies", 0).commit();
        open();
        assertBannerAdvert();
    }

    @Test
    public void consentAlreadyGivenShowsTheAdvertWithoutABanner() {
        prefs.edit().putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", bits(0))
                .putString("IABTCF_PurposeLegitimateInterests", bits(1, 6, 8, 9))
                .putString("IABTCF_VendorConsents", bits(754))
                .putString("IABTCF_VendorLegitimateInterests", bits(754)).commit();
        open();
        assertBannerAdvert();
    }

    @Test
    public void refusedAtFirstTheIntroLeadsToTheRefusedTextOrToTheFormAndBack() {
        // With no IABTCF keys set, the banner opens on the intro text.
        open();
        assertEquals(View.VISIBLE, visibility(R.id.consent_container));
        assertEquals(help.getString(R.string.consent_intro_title), text(R.id.consent_title));
        assertTrue(text(R.id.consent_message).contains("Read the privacy options to choose"));
        assertEquals(help.getString(R.string.consent_continue), text(R.id.consent_accept_button));

        // Continue switches the banner to the refused text's buttons.
        click(R.id.consent_accept_button);
        assertEquals(help.getString(R.string.consent_manage_options), text(R.id.consent_accept_button));
        assertEquals(help.getString(R.string.consent_close), text(R.id.consent_decline_button));
        // Destroyed here because tearDown only destroys the latest controller.
        controller.pause().stop().destroy();

        open();
        click(R.id.consent_decline_button);
        // Declining from the intro records that the first check is done.
        assertTrue(prefs.getBoolean("GDPR_checked_first_time", false));
        // The form changed nothing, so the banner comes back with the refused text's buttons.
        assertEquals(View.VISIBLE, visibility(R.id.consent_container));
        assertEquals(help.getString(R.string.consent_manage_options), text(R.id.consent_accept_button));
    }

    @Test
    public void refusedLaterTheFormHidesTheBannerAndCloseHidesIt() {
        // With the first check already recorded, the screen opens on the refused text.
        prefs.edit().putBoolean("GDPR_checked_first_time", true).commit();
        open();
        assertEquals(help.getString(R.string.consent_refused_title), text(R.id.consent_title));
        click(R.id.consent_accept_button);
        assertEquals(View.GONE, visibility(R.id.consent_container));
        // Both the banner and the advert slot end up hidden.
        assertEquals(View.GONE, visibility(R.id.main_advert_layout));
        controller.pause().stop().destroy();

        open();
        click(R.id.consent_decline_button);
        assertEquals(View.GONE, visibility(R.id.consent_container));
    }

    @Test
    public void allowingAdsNowHidesTheBannerAndShowsTheAdvert() {
        open();
        // A second ConsentBannerView on the same activity acts on the same views, with help as its
        // listener.
        new ConsentBannerView(help, new AnalyticsLogger(help), help, UserMessagingPlatform.getConsentInformation(help), null).allowAdsNow();
        assertEquals(View.GONE, visibility(R.id.consent_container));
        assertEquals(View.VISIBLE, visibility(R.id.main_advert_layout));
    }

    @Test
    public void aFormThatFailsToLoadLeavesTheAdvertShowing() {
        open();
        // Written after open(), so the banner is already showing when decline is pressed.
        prefs.edit().putInt("IABTCF_gdprApplies", 0).commit();
        click(R.id.consent_decline_button);
        assertBannerAdvert();
    }

    @Test
    public void withoutConsentHouseAdsRotateOpenTheStoreAndAreCounted() {
        // With consent_required false, the banner goes straight to house ads.
        prefs.edit().putBoolean("consent_required", false).commit();
        // rotationIndex is static, so it must be set before open and carries over between screens.
        ConsentBannerView.rotationIndex = 0;
        open();
        ViewGroup banner = help.findViewById(R.id.ad_banner_layout);
        // The house ad is added after opening, so the test waits for it rather than checking at
        // once.
        waitUntil("a house ad shows", () -> banner.getChildAt(0) instanceof ImageView);

        banner.getChildAt(0).performClick();
        Intent store = shadowOf(help).getNextStartedActivity();
        assertEquals("https://store.example/apps/details?id=com.example.firstapp", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // Exactly one analytics log results from the one tap made while analytics is on.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());

        AppPrefs.setAnalyticsEnabled(app(), false);
        banner.getChildAt(0).performClick();
        // With analytics off, a further tap leaves the log count at one.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());

        // A device without the store app: the tap opens nothing.
        shadowOf(app()).checkActivities(true);
        banner.getChildAt(0).performClick();
        // Destroyed before reopening with a different rotation index.
        controller.pause().stop().destroy();

        // The premium item is the last of three or four, whatever the month.
        ConsentBannerView.rotationIndex = 11;
        open();
        ViewGroup premiumBanner = help.findViewById(R.id.ad_banner_layout);
        waitUntil("the premium item shows", () -> premiumBanner.getChildAt(0) instanceof ImageView);
        premiumBanner.getChildAt(0).performClick();
        // The premium item opens PremiumActivity instead of a store link.
        assertEquals(PremiumActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }
}
