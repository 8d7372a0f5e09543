package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the consent SDK's entry point: the consent information and the form loader. A form
 * is available only where privacy options are required; elsewhere loading fails, as the SDK's
 * does. Either answer comes on the main thread.
 */
public class UserMessagingPlatform {
    private static final int FORM_UNAVAILABLE = 3;

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onLoaded,
            OnConsentFormLoadFailureListener onFailed) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (getConsentInformation(context).getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            handler.post(() -> onLoaded.onConsentFormLoadSuccess(new ConsentForm()));
        } else {
            handler.post(() -> onFailed.onConsentFormLoadFailure(new FormError(FORM_UNAVAILABLE, "No consent form is available")));
        }
    }
}
