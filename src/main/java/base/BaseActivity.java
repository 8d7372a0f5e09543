/*
 * Base for the app's screens. It applies the stored locale to the context. In onPostCreate, after
 * the subclass has set its views, it starts the consent flow on screens where hasAdvert is true
 * and ads are not removed, and it sets up the premium product on screens where isPremiumScreen is
 * true. The consent banner calls back through the ConsentBannerListener methods, and onRequestAds
 * and setBannerVisible both lead to setupAdvert. A purchase or a restore stores ads_removed and
 * tells the subclass through the empty hooks, which subclasses override together with the boolean
 * switches.
 */
package base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.dranotia.fentevio.R;
import com.dranotia.fentevio.activities.PremiumActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.ump.UserMessagingPlatform;

import app.consent.ConsentBannerView;
import app.consent.LocaleHelper;
import app.consent.SkuDetailsInfo;
import prefs.AppPrefs;
import util.AnalyticsLogger;

/**
 * The screens' base: the app's locale, the consent banner with the adverts on screens that have
 * them, and the premium purchase.
 */
public class BaseActivity extends AppCompatActivity implements ConsentBannerView.ConsentBannerListener {
    private static final String PREMIUM_PRODUCT_ID = "premium";

    private ConsentBannerView consentBanner;
    private AdView adView;
    private BillingClient billingClient;
    private ProductDetails premiumDetails;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // This runs after super, so the base context is already attached when the locale is
        // applied.
        LocaleHelper.applyLocaleToWrapper(this);
    }

    /**
     * Runs AppCompatActivity's onCreate. The callers' numbers are kept; what they meant is not
     * known.
     */
    protected void initBase(Bundle savedInstanceState, int first, int second, int third) {
        super.onCreate(savedInstanceState);
    }

    protected void onCreate(Bundle savedInstanceState, int first) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The subclass has set its content view by now.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // When ads are removed, consentBanner is never created, so setupAdvert returns early on
        // that screen.
        if (hasAdvert() && !AppPrefs.isAdsRemoved(this)) {
            consentBanner = new ConsentBannerView(this, new AnalyticsLogger(this), this, UserMessagingPlatform.getConsentInformation(this), null);
            consentBanner.requestConsentIfNeeded();
        }
        if (isPremiumScreen()) {
            billingClient = new BillingClient(this);
            // If the product is already owned, ads are marked removed and the product details are
            // never fetched. premiumDetails then stays null, and purchasePremium does nothing.
            if (billingClient.isPurchased(PREMIUM_PRODUCT_ID)) {
                AppPrefs.setAdsRemoved(this, true);
                onPremiumRestored();
                return;
            }
            premiumDetails = billingClient.getProductDetails(PREMIUM_PRODUCT_ID);
            if (premiumDetails != null) {
                // This subclass hook is called only when the details exist.
                obtainedPremiumVersionSkuDetails(new SkuDetailsInfo(premiumDetails));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When a subclass returns false, the bundle is emptied, so nothing is restored when the
        // screen is recreated.
        if (!shouldSaveState()) {
            outState.clear();
        }
    }

    @Override
    protected void onDestroy() {
        // consentBanner is null on screens without an advert or with ads removed.
        if (consentBanner != null) {
            consentBanner.dispose();
        }
        super.onDestroy();
    }

    protected boolean shouldSaveState() {
        return true;
    }

    protected boolean hasAdvert() {
        return false;
    }

    protected boolean isPremiumScreen() {
        return false;
    }

    public int getAppIconRes() {
        return R.drawable.ic_launcher;
    }

    public void showLoading() {
    }

    public void hideLoading() {
    }

    protected AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    protected AdRequest buildInterstitialRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * A banner where consent allows ads, the house ads otherwise.
     */
    protected void setupAdvert() {
        RelativeLayout bannerLayout = findViewById(R.id.ad_banner_layout);
        // A null banner means no consent flow ran. A null layout means this screen has no ad slot.
        if (consentBanner == null || bannerLayout == null) {
            return;
        }
        if (consentBanner.canRequestAds()) {
            // The AdView is created and added once, so later calls only load a new ad into it.
            if (adView == null) {
                adView = new AdView(this);
                bannerLayout.addView(adView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            }
            adView.loadAd(buildAdRequest());
        } else {
            // When ads may not be requested, the banner cycles its house ads instead.
            consentBanner.startRotation();
        }
    }

    protected void obtainedPremiumVersionSkuDetails(SkuDetailsInfo skuDetailsInfo) {
    }

    protected void purchasePremium() {
        // This does nothing until onPostCreate has fetched the details on a premium screen.
        if (billingClient == null || premiumDetails == null) {
            return;
        }
        // The callback receives whether the payment went through. A failed or cancelled purchase
        // leaves the preferences unchanged.
        billingClient.launchBillingFlow(this, premiumDetails, paid -> {
            if (paid) {
                AppPrefs.setAdsRemoved(this, true);
                onPremiumPurchased();
            }
        });
    }

    protected void onPremiumPurchased() {
    }

    protected void onPremiumRestored() {
    }

    @Override
    public void onBannerShown() {
    }

    @Override
    public void onBannerHidden() {
    }

    @Override
    public void onRequestAds() {
        setupAdvert();
    }

    @Override
    public void onLoadFinished() {
        // When the banner finishes loading, the subclass's loading indicator is hidden.
        hideLoading();
    }

    @Override
    public void onConsentResult(boolean adsPersonalized) {
    }

    @Override
    public void onPremiumClicked() {
        startActivity(new Intent(this, PremiumActivity.class));
    }

    @Override
    public void setBannerVisible(boolean visible) {
        // Screens without this layout ignore changes to banner visibility.
        View advertLayout = findViewById(R.id.main_advert_layout);
        if (advertLayout == null) {
            return;
        }
        advertLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // Showing the slot also fills it through setupAdvert.
            setupAdvert();
        }
    }
}
