package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * Stand-in for the consent SDK's consent information. Like the SDK it reads the consent kept in
 * the default SharedPreferences under the IABTCF_* keys; it asks no server.
 */
public class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private boolean gdprApplies() {
        return preferences.getInt("IABTCF_gdprApplies", -1) != 0;
    }

    /** Ads may be requested where GDPR does not apply or purpose 1 has consent. */
    public boolean canRequestAds() {
        return !gdprApplies() || preferences.getString("IABTCF_PurposeConsents", "").startsWith("1");
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return gdprApplies() ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    /** The stored consent is all there is to update, so the update succeeds, on the main thread. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onUpdated, OnConsentInfoUpdateFailureListener onFailed) {
        new Handler(Looper.getMainLooper()).post(onUpdated::onConsentInfoUpdateSuccess);
    }
}
