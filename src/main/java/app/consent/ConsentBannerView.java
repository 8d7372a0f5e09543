/*
 * Drives a consent banner and a rotating house-ad image on top of an activity layout, using the
 * User Messaging Platform and the IAB TCF values it keeps in default shared preferences.
 * requestConsentIfNeeded refreshes consent info, then checkConsentStatus reads the TCF strings to
 * decide whether the banner appears. The banner's buttons and inline link lead to loadConsentForm,
 * and the form's dismissal handler may show the banner again. The short state field records which
 * text the banner holds and steers onClick. Results go out through ConsentBannerListener, while
 * startRotation cycles the house-ad items on a static Timer shared by every instance.
 */
package app.consent;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import base.BaseActivity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import com.dranotia.fentevio.R;

import util.AnalyticsLogger;
import prefs.AppPrefs;

public class ConsentBannerView implements View.OnClickListener {
    /**
     * Static and never reset here, so rotation carries on from wherever any earlier instance left
     * off. showRotatingItem takes it modulo the item count.
     */
    public static int rotationIndex = 0;
    /**
     * One Timer for the whole process. While it is set, startRotation does nothing, so the running
     * task keeps using the items and activity of the instance that started it.
     */
    private static Timer rotationTimer;
    public final RelativeLayout container;
    private final String tag = ConsentBannerView.class.getName();
    /**
     * Period of the rotation timer, so each house-ad item stays on screen for 30 seconds.
     */
    private final int refreshIntervalMs = 30000;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView messageView;
    private final Button acceptButton;
    private final Button declineButton;
    /**
     * Once true, requestConsentIfNeeded skips the UMP request and reports setBannerVisible(true)
     * at once.
     */
    public boolean consentReady = false;
    public ConsentInformation consentInfo;
    private ArrayList<BannerItem> items;
    private Context context;
    /**
     * 0 while the intro text is shown (showFirstConsentText) and 1 while the refused-consent text
     * is shown (showConsentText). onClick reads it to route both buttons.
     */
    private short state = 0;
    /**
     * Set true when a consent flow ends by any route. resetBannerState clears it, and
     * isBannerShown exposes it.
     */
    private boolean bannerShown = false;
    private ConsentBannerListener listener;
    private Activity activity;
    /**
     * Set when the user reached the form from the intro text. onConsentFormLoaded then re-shows
     * the banner if consent is still refused; that method (with a listener) and
     * onConsentFormFailed clear it.
     */
    private boolean showAfterConsent = false;
    /**
     * Created on the first rotation tick and added to the ad banner layout. It is null until then,
     * which setAdImageVisibility and dispose check.
     */
    private ImageView adImageView;
    /**
     * Last value passed to showConsentText. resetBannerState hands it to onConsentResult.
     */
    private boolean adsPersonalized = false;
    private AnalyticsLogger tracker;
    private ConsentDebugSettings debugSettings;

    /**
     * Looks up the banner views in the activity's layout, so that layout must already be set. The
     * house-ad list is built once here, so whether the seasonal item is included depends on the
     * month at construction.
     */
    public ConsentBannerView(BaseActivity baseActivity, AnalyticsLogger tracker, ConsentBannerListener listener, ConsentInformation consentInfo, ConsentDebugSettings debugSettings) {
        context = baseActivity;
        activity = baseActivity;
        container = baseActivity.findViewById(R.id.consent_container);
        this.tracker = tracker;
        this.listener = listener;
        this.debugSettings = debugSettings;
        container.bringToFront();
        iconView = baseActivity.findViewById(R.id.consent_icon);
        titleView = baseActivity.findViewById(R.id.consent_title);
        messageView = baseActivity.findViewById(R.id.consent_message);
        acceptButton = baseActivity.findViewById(R.id.consent_accept_button);
        declineButton = baseActivity.findViewById(R.id.consent_decline_button);
        acceptButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        iconView.setImageResource(baseActivity.getAppIconRes());
        buildBannerItems();
        this.consentInfo = consentInfo;
    }

    // True when the TCF bit string has '1' at the given position
    private boolean isConsentBitSet(String bits, int index) {
        if (bits.length() >= 1) {
            // An index past the end counts as not set, so an empty or short TCF string reads as
            // refused in refusedConsentForAds.
            if (index < bits.length() && bits.charAt(index) == '1') {
                return true;
            }
        }
        return false;
    }

    /**
     * Action of the premium house-ad item. It tells the listener first, then logs the click, and
     * skips either one when it is null.
     */
    private void notifyPremiumClicked() {
        if (listener != null) {
            listener.onPremiumClicked();
        }
        if (tracker != null) {
            tracker.logEvent("HouseAds", "BannerClick", "PREMIUM", 1L);
        }
    }

    /**
     * The click is logged even when no activity handled the intent, because the catch only prints
     * the stack trace.
     */
    private void openStoreLink(String url, String source) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        // Restricted to the Play Store package. Where that app is absent the tap opens nothing.
        intent.setPackage("com.android.vending");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        if (tracker != null) {
            tracker.logEvent("HouseAds", "BannerClick", source, 1L);
        }
    }

    /**
     * Posted by resetBanner only when consent is no longer refused. It sends
     * setBannerVisible(false) and marks the flow finished.
     */
    private void notifyBannerDismissed() {
        if (listener != null)
            listener.setBannerVisible(false);
        bannerShown = true;
    }

    /**
     * Runs after the close button. Clearing consentReady means the next requestConsentIfNeeded
     * does not take its shortcut. The value reported is whatever showConsentText last stored in
     * adsPersonalized.
     */
    private void resetBannerState() {
        consentReady = false;
        bannerShown = false;
        if (listener != null) {
            listener.onConsentResult(adsPersonalized);
        }
    }

    /**
     * Re-shows the banner after the form was dismissed with consent still refused. It fades in the
     * refused text with adsPersonalized false, then fades the container in; onConsentFormLoaded
     * posts it to the UI thread.
     */
    private void showBannerAnimated() {
        showConsentText(false, false);
        Transition transition = new Fade();
        transition.setDuration(600);
        transition.addTarget(R.id.consent_container);
        // beginDelayedTransition has to come before the visibility change so that the Fade
        // animates it. With the calls swapped, the container would appear at once.
        TransitionManager.beginDelayedTransition((ViewGroup) container.getParent(), transition);
        container.setVisibility(View.VISIBLE);
        listener.onLoadFinished();
    }

    /**
     * Dismiss callback of the shown consent form; formError is null on a normal dismissal. A
     * non-null error marks consent ready, so later requestConsentIfNeeded calls skip the request.
     * It asks for ads if UMP now allows them. It then either re-shows the banner (the user came
     * from the intro and consent is still refused) or sends setBannerVisible(false).
     */
    private void onConsentFormLoaded(FormError formError) {
        if (listener != null) {
            listener.onLoadFinished();
        }
        if (formError != null) {
            consentReady = true;
            Log.d(tag, "onConsentFormLoadSuccess: " + formError.getMessage());
        }
        if (this.listener != null && consentInfo.canRequestAds()) {
            this.listener.onRequestAds();
        }
        if (listener != null) {
            listener.onLoadFinished();
            if (this.showAfterConsent && refusedConsentForAds()) {
                activity.runOnUiThread(() -> showBannerAnimated());
                this.showAfterConsent = false;
            } else {
                this.showAfterConsent = false;
                this.listener.setBannerVisible(false);
            }
        }
        this.bannerShown = true;
    }

    /**
     * Success callback of the UMP form load. It shows the form over the activity and routes the
     * dismissal to onConsentFormLoaded.
     */
    private void onConsentFormAvailable(ConsentForm consentForm) {
        consentForm.show(this.activity, this::onConsentFormLoaded);
    }

    /**
     * Form load failure ends the flow with setBannerVisible(true) and drops the pending re-show.
     */
    private void onConsentFormFailed(FormError formError) {
        if (listener != null) {
            listener.onLoadFinished();
            listener.setBannerVisible(true);
        }
        this.showAfterConsent = false;
        this.bannerShown = true;
    }

    /**
     * Success callback of showPrivacyForm's info update. It fades in the refused text with
     * adsPersonalized true, then fades the container in on top. Unlike showBannerAnimated, it also
     * sends onBannerShown.
     */
    private void showBannerAfterForm() {
        showConsentText(false, true);
        Transition transition = new Fade();
        transition.setDuration(600);
        transition.addTarget(R.id.consent_container);
        TransitionManager.beginDelayedTransition((ViewGroup) container.getParent(), transition);
        container.setVisibility(View.VISIBLE);
        container.bringToFront();
        listener.onLoadFinished();
        listener.onBannerShown();
    }

    /**
     * Both UMP error callbacks end the flow the same way, through logAndShowConsentError.
     */
    private void onConsentInfoError(FormError formError) {
        logAndShowConsentError(formError);
    }

    private void onConsentFormError(FormError formError) {
        logAndShowConsentError(formError);
    }

    /**
     * Success callback of requestConsentIfNeeded's info update; checkConsentStatus makes the
     * actual decision.
     */
    private void requestConsentStatus() {
        checkConsentStatus();
    }

    /**
     * First button in state 0. It switches to the refused text with a fade and adsPersonalized
     * false, which moves state to 1.
     */
    private void showConsentDetails() {
        showConsentText(false, false);
    }

    /**
     * Ends the flow on a UMP error the same way as when no consent is needed:
     * setBannerVisible(true) and bannerShown set.
     */
    private void logAndShowConsentError(FormError formError) {
        Log.d(tag, "showConsentDialog: " + formError.getErrorCode() + " " + formError.getMessage());
        if (listener != null) {
            listener.onLoadFinished();
            listener.setBannerVisible(true);
        }
        this.bannerShown = true;
    }

    /**
     * Chooses one of three outcomes after the consent info update. If privacy options are not
     * required, if the stored gdprApplies is 0, or if the TCF strings show no refusal, the flow
     * ends with setBannerVisible(true). Otherwise the banner fades in. It shows the intro text
     * until onClick has saved GDPR_checked_first_time, and after that the refused text, set at
     * once. Example: status REQUIRED, gdprApplies 1 and PurposeConsents starting with '0' shows
     * the banner.
     */
    private void checkConsentStatus() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
        Log.d(this.tag, "showConsentDialogs: consentInformation.canRequestAds() = " + this.consentInfo.canRequestAds());
        Log.d(this.tag, "showConsentDialogs: isPrivacyOptionsRequired() = " + isPrivacyOptionsRequired());
        Log.d(this.tag, "showConsentDialogs: refusedConsentForAds() = " + refusedConsentForAds());
        Log.d(this.tag, "showConsentDialogs: IABTCF_gdprApplies = " + defaultSharedPreferences.getInt("IABTCF_gdprApplies", -1));
        Log.d(this.tag, "showConsentDialogs: getPrivacyOptionsRequirementStatus = " + this.consentInfo.getPrivacyOptionsRequirementStatus());
        // A missing gdprApplies reads as -1 here, so only an explicit 0 skips the banner through
        // this test.
        if (this.consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED || defaultSharedPreferences.getInt("IABTCF_gdprApplies", -1) == 0) {
            this.listener.onLoadFinished();
            this.listener.setBannerVisible(true);
            this.bannerShown = true;
        } else if (refusedConsentForAds()) {
            if (defaultSharedPreferences.getBoolean("GDPR_checked_first_time", false)) {
                showConsentText(true, false);
            } else {
                showFirstConsentText();
            }
            Transition transition = new Fade();
            transition.setDuration(600);
            transition.addTarget(R.id.consent_container);
            TransitionManager.beginDelayedTransition((ViewGroup) this.container.getParent(), transition);
            this.container.setVisibility(View.VISIBLE);
            this.container.bringToFront();
            this.listener.onLoadFinished();
            this.listener.onBannerShown();
        } else {
            this.listener.onLoadFinished();
            this.listener.setBannerVisible(true);
            this.bannerShown = true;
        }
    }

    /**
     * Hides the banner, then loads the consent form. Either button can lead here, depending on
     * state.
     */
    private void onAcceptClicked() {
        resetBanner();
        loadConsentForm();
    }

    /**
     * Close button in state 1. The fade-out starts first, and resetBannerState is then posted to
     * the UI thread.
     */
    private void onDeclineClicked() {
        hideBannerView();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> resetBannerState());
    }

    /**
     * Fills the banner with the intro text and sets state 0. In this state the first button moves
     * on to the refused text and the second opens the form.
     */
    private void showFirstConsentText() {
        state = 0;
        titleView.setText(context.getString(R.string.consent_intro_title));
        String string = context.getString(R.string.consent_intro_text_1) + "\n\n" + context.getString(R.string.consent_intro_text_2);
        // The text marks its inline link with two '^' characters. For "a^link^b", indexOf is 1 and
        // indexOf2 is 6. With the carets removed the text is "alinkb", and the span runs from 1 to
        // 5, covering "link". With fewer than two carets, indexOf2 is not positive and the text is
        // set unchanged, carets included.
        int indexOf = string.indexOf("^");
        int indexOf2 = string.indexOf("^", indexOf + 1);
        if (indexOf2 > 0) {
            String s3 = string.replace("^", "");
            SpannableString spannableString = new SpannableString(s3);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    ConsentBannerView.this.resetBanner();
                    ConsentBannerView.this.loadConsentForm();
                    // Marks that the form was opened from the intro link, so onConsentFormLoaded
                    // re-shows the banner if consent is still refused on dismissal.
                    ConsentBannerView.this.showAfterConsent = true;
                }
            }, indexOf, indexOf2 - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, R.color.consent_link_background_intro)), indexOf, indexOf2 - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.consent_link_text)), indexOf, indexOf2 - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setText(spannableString);
        } else {
            messageView.setText(string);
        }
        acceptButton.setText(context.getString(R.string.consent_continue));
        declineButton.setText(context.getString(R.string.consent_manage_options));
        acceptButton.setBackground(ContextCompat.getDrawable(context, R.drawable.consent_button_primary));
        declineButton.setBackground(ContextCompat.getDrawable(context, R.drawable.consent_button_secondary));
    }

    /**
     * immediately true sets the text at once and false fades it. adsPersonalized is kept for
     * resetBannerState.
     */
    private void showConsentText(boolean immediately, boolean adsPersonalized) {
        // State 1: the first button, now labelled manage options, opens the form, and the second
        // closes the banner.
        state = 1;
        this.adsPersonalized = adsPersonalized;
        TextView textView = this.titleView;
        CharSequence string = context.getString(R.string.consent_refused_title);
        if (immediately) {
            textView.setText(string);
        } else {
            fadeInText(textView, SpannableString.valueOf(string));
        }
        // Uses the same caret link scheme as showFirstConsentText. Here the link opens the form
        // without re-showing the banner afterwards.
        String string2 = context.getString(R.string.consent_refused_text_1) + "\n\n" + context.getString(R.string.consent_refused_text_2) + "\n\n" + context.getString(R.string.consent_refused_text_3);
        int indexOf = string2.indexOf("^");
        int indexOf2 = string2.indexOf("^", indexOf + 1);
        if (indexOf2 > 0) {
            String s3 = string2.replace("^", "");
            SpannableString spannableString = new SpannableString(s3);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    ConsentBannerView.this.resetBanner();
                    ConsentBannerView.this.loadConsentForm();
                }
            }, indexOf, indexOf2 - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, R.color.consent_link_background)), indexOf, indexOf2 - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.consent_link_text)), indexOf, indexOf2 - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (immediately) {
                messageView.setText(spannableString);
            } else {
                fadeInText(messageView, spannableString);
            }
        } else {
            if (immediately) {
                messageView.setText(string2);
            } else {
                fadeInText(messageView, SpannableString.valueOf(string2));
            }
        }
        // If either preference hides close, only "manage options" remains.
        int closeVisibility = View.VISIBLE;
        if (AppPrefs.shouldHideCloseButton(context) || AppPrefs.isCloseButtonDisabled(context)) {
            closeVisibility = View.GONE;
        }
        declineButton.setVisibility(closeVisibility);
        acceptButton.setText(context.getString(R.string.consent_manage_options));
        declineButton.setText(context.getString(R.string.consent_close));
        acceptButton.setBackground(ContextCompat.getDrawable(context, R.drawable.consent_button_secondary));
        declineButton.setBackground(ContextCompat.getDrawable(context, R.drawable.consent_button_secondary));
    }

    /**
     * Plays the platform fade-out animation on the view and swaps in the new text only when it
     * ends. The old text therefore fades away before the new one appears.
     */
    private void fadeInText(final TextView textView, final SpannableString spannableString) {
        Animation loadAnimation = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_out);
        loadAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setText(spannableString);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        textView.startAnimation(loadAnimation);
    }

    /**
     * Fades the container out to GONE, so it takes no layout space afterwards.
     */
    private void hideBannerView() {
        Transition transition = new Fade();
        transition.setDuration(600);
        transition.addTarget(R.id.consent_container);
        TransitionManager.beginDelayedTransition((ViewGroup) container.getParent(), transition);
        this.container.setVisibility(View.GONE);
    }

    /**
     * The insertion order is the rotation order: bike, then ski only from December to March, then
     * developer, then premium. The list therefore holds four items in those months and three
     * otherwise.
     */
    private void buildBannerItems() {
        this.items = new ArrayList<>();
        this.items.add(new BannerItem(R.drawable.banner_bike,
                makeStoreAction("https://store.example/apps/details?id=com.example.firstapp", "BIKE")
        ));

        int month = Calendar.getInstance().get(Calendar.MONTH);
        if (month == Calendar.DECEMBER || month == Calendar.JANUARY || month == Calendar.FEBRUARY || month == Calendar.MARCH) {
            this.items.add(new BannerItem(R.drawable.banner_ski,
                    makeStoreAction("https://store.example/apps/details?id=com.example.secondapp", "SKI")
            ));
        }

        this.items.add(new BannerItem(R.drawable.banner_developer,
                makeStoreAction("https://store.example/apps/developer?id=Example+Studio", "DEVELOPER")
        ));

        this.items.add(new BannerItem(R.drawable.banner_premium,
                this::notifyPremiumClicked
        ));
    }

    /**
     * Captures url and source, so each item's tap opens its own store page and logs its own source
     * label.
     */
    private ClickAction makeStoreAction(String url, String source) {
        return () -> openStoreLink(url, source);
    }

    /**
     * Hides the banner. It reports the banner dismissed on the UI thread only when the TCF strings
     * no longer show a refusal; while consent is still refused, the listener hears nothing from
     * here.
     */
    public void resetBanner() {
        hideBannerView();
        if (activity == null)
            return;
        if (!refusedConsentForAds()) {
            activity.runOnUiThread(() -> notifyBannerDismissed());
        }
    }

    /**
     * Ends the flow without the form. It marks the flow finished and ready, so
     * requestConsentIfNeeded takes its shortcut, and hides the container at once without a fade.
     */
    public void allowAdsNow() {
        bannerShown = true;
        consentReady = true;
        listener.setBannerVisible(true);
        container.setVisibility(View.GONE);
    }

    public boolean isBannerShown() {
        return bannerShown;
    }

    /**
     * A missing key gives -1 and so false, whereas refusedConsentForAds treats a missing key as
     * applying.
     */
    public boolean isGdprApplies() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("IABTCF_gdprApplies", -1) == 1;
    }

    public boolean isPrivacyOptionsRequired() {
        return consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Also clears consentReady, so the next requestConsentIfNeeded asks UMP again. dispose stops
     * the same timer without touching that flag.
     */
    public void stopRotation() {
        if (rotationTimer != null) {
            rotationTimer.cancel();
            rotationTimer.purge();
            rotationTimer = null;
        }
        consentReady = false;
    }

    // Ads need purpose 1 consent, legitimate interests 2, 7, 9, 10 and vendor 754 consent
    public boolean refusedConsentForAds() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing gdprApplies defaults to 1 here, so with no TCF data at all the empty strings
        // below make this return true.
        if (defaultSharedPreferences.getInt("IABTCF_gdprApplies", 1) != 1) {
            return false;
        }
        String string = defaultSharedPreferences.getString("IABTCF_PurposeConsents", "");
        String string2 = defaultSharedPreferences.getString("IABTCF_PurposeLegitimateInterests", "");
        String string3 = defaultSharedPreferences.getString("IABTCF_VendorConsents", "");
        String string4 = defaultSharedPreferences.getString("IABTCF_VendorLegitimateInterests", "");
        // Each string is a run of '0' and '1' characters indexed from 0, so index 0 is purpose 1
        // and index 9 is purpose 10. A missing or short string fails its check. For example, a
        // legitimate-interest string of "11111" passes index 1 but fails at index 6, which counts
        // as refused.
        if (isConsentBitSet(string, 0) && isConsentBitSet(string2, 1) && isConsentBitSet(string2, 6) && isConsentBitSet(string2, 8) && isConsentBitSet(string2, 9) && isConsentBitSet(string3, 754) && isConsentBitSet(string4, 754)) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing until the first rotation tick has created the image. bringToFront keeps the
     * image above its siblings in the ad layout.
     */
    public void setAdImageVisibility(int visibility) {
        if (this.adImageView != null) {
            this.adImageView.setVisibility(visibility);
            this.adImageView.bringToFront();
        }
    }

    public void setBannerShown(boolean shown) {
        bannerShown = shown;
    }

    public void setConsentReady(boolean ready) {
        consentReady = ready;
    }

    /**
     * The first tick runs at once (delay 0), then every refreshIntervalMs on the Timer's
     * background thread. Each tick looks up the ad layout and posts the view work to the UI
     * thread.
     */
    public void startRotation() {
        if (rotationTimer == null) {
            rotationTimer = new Timer();
            rotationTimer.scheduleAtFixedRate(new TimerTask() {
                // The item's action logs the click itself.
                private void notifyItemClicked(int index, View view) {
                    items.get(index).action.run();
                }

                // Example: with four items and rotationIndex 5, index is 1 and the ski image
                // shows. The click listener is bound to that index, so a tap runs the action of
                // the image on screen even after rotationIndex moves on.
                private void showRotatingItem(RelativeLayout layout) {
                    if (adImageView == null) {
                        adImageView = new ImageView(activity);
                        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        adImageView.setLayoutParams(layoutParams);
                        // Added only once; later ticks just swap the image and the click listener.
                        layout.addView(adImageView);
                        adImageView.setVisibility(View.VISIBLE);
                    }
                    final int index = rotationIndex % items.size();
                    adImageView.setImageResource(items.get(index).iconRes);
                    adImageView.setOnClickListener(view -> notifyItemClicked(index, view));
                    rotationIndex++;
                }

                @Override
                public void run() {
                    if (activity != null) {
                        final RelativeLayout layout = activity.findViewById(R.id.ad_banner_layout);
                        activity.runOnUiThread(() -> showRotatingItem(layout));
                    } else {
                        rotationTimer.cancel();
                        rotationTimer.purge();
                        rotationTimer = null;
                    }
                }
            }, 0, refreshIntervalMs);
        }
    }

    /**
     * Tells the listener the banner is hidden, then starts the UMP form load. On success,
     * onConsentFormAvailable shows the form; on failure, control goes to onConsentFormFailed.
     * onRequestAds may fire here right away, and onConsentFormLoaded may fire it again.
     */
    protected void loadConsentForm() {
        if (listener != null) {
            listener.onBannerHidden();
        }
        UserMessagingPlatform.loadConsentForm(this.activity.getApplicationContext(), this::onConsentFormAvailable, this::onConsentFormFailed);
        if (listener != null && this.consentInfo.canRequestAds()) {
            this.listener.onRequestAds();
        }
    }

    /**
     * Refreshes consent info with the same parameters as requestConsentIfNeeded but without its
     * shortcuts. On success it shows the banner through showBannerAfterForm.
     */
    public void showPrivacyForm() {
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false);
        if (debugSettings != null) {
            builder.setConsentDebugSettings(debugSettings);
        }
        Log.d(this.tag, "showConsentDialogForce: requestConsentInfoUpdate");
        consentInfo.requestConsentInfoUpdate(this.activity, builder.build(), this::showBannerAfterForm, this::onConsentInfoError);
    }

    /**
     * Entry point, and it needs a non-null listener. It ends at once with setBannerVisible(true)
     * when consentReady is set or AppPrefs says no consent is required. Otherwise it refreshes the
     * UMP consent info and hands over to checkConsentStatus, or to logAndShowConsentError on
     * failure.
     */
    public void requestConsentIfNeeded() {
        if (consentInfo == null) {
            Log.e(tag, "showConsentDialogs: consentInformation is null, please override getConsentInformation() function in activity");
            return;
        }
        // onBannerHidden goes out before every outcome, including the early returns below.
        listener.onBannerHidden();
        if (consentReady) {
            bannerShown = true;
            listener.setBannerVisible(true);
            listener.onLoadFinished();
            return;
        }
        if (!AppPrefs.isConsentRequired(context)) {
            bannerShown = true;
            consentReady = true;
            listener.setBannerVisible(true);
            listener.onLoadFinished();
            return;
        }
        // Users are not tagged as under the age of consent. Debug settings, when given, go into
        // this request's parameters.
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false);
        if (debugSettings != null) {
            builder.setConsentDebugSettings(debugSettings);
        }
        Log.d(tag, "showConsentDialog: requestConsentInfoUpdate");
        consentInfo.requestConsentInfoUpdate(activity, builder.build(),
                this::requestConsentStatus,
                this::onConsentFormError
        );
    }

    /**
     * Routes by button and state. In state 0, the first button switches to the refused text and
     * the second opens the form, re-showing the banner afterwards if consent is still refused. In
     * state 1, the first button opens the form and the second closes the banner. Only the two
     * paths that open the form save GDPR_checked_first_time, which makes checkConsentStatus skip
     * the intro next time.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.consent_accept_button) {
            if (state != 0) {
                if (state != 1) {
                    return;
                }
                onAcceptClicked();
            } else {
                showConsentDetails();
                return;
            }
        } else if (view.getId() != R.id.consent_decline_button) {
            return;
        } else {
            if (state != 0) {
                if (state == 1) {
                    onDeclineClicked();
                }
                return;
            } else {
                onAcceptClicked();
                showAfterConsent = true;
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("GDPR_checked_first_time", true).apply();
    }

    public boolean canRequestAds() {
        return consentInfo.canRequestAds();
    }

    /**
     * Stops the shared timer, hides the rotating image and drops its click listener so a tap no
     * longer runs an item action. The image itself stays in the layout.
     */
    public void dispose() {
        if (rotationTimer != null) {
            rotationTimer.cancel();
            rotationTimer.purge();
            rotationTimer = null;
        }
        if (adImageView != null) {
            setAdImageVisibility(View.GONE);
            adImageView.setOnClickListener(null);
        }
    }

    /**
     * onLoadFinished can arrive more than once in one flow, since onConsentFormLoaded calls it up
     * to twice.
     */
    public interface ConsentBannerListener {
        void onBannerShown();

        void onBannerHidden();

        void onRequestAds();

        void onLoadFinished();

        void onConsentResult(boolean adsPersonalized);

        void onPremiumClicked();

        void setBannerVisible(boolean visible);
    }

    /**
     * Action of one house-ad item, run from the image's click listener on the UI thread.
     */
    public interface ClickAction {
        void run();
    }

    /**
     * An inner class, so each item holds a reference to its ConsentBannerView. The rotation task
     * reads its fields directly.
     */
    public class BannerItem {
        private int iconRes;
        private ClickAction action;

        public BannerItem(int iconRes, ClickAction action) {
            this.iconRes = iconRes;
            this.action = action;
        }
    }
}
