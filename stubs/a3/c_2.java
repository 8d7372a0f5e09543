package a3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.Consumer;

/**
 * Stand-in for the consent SDK's consent information. Like the SDK it reads the consent kept in
 * the default SharedPreferences under the IABTCF_* keys; it asks no server.
 */
public class c_2 {
    public enum c_3 { NOT_REQUIRED, REQUIRED }

    private final SharedPreferences preferences;

    public c_2(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private boolean gdprApplies() {
        return preferences.getInt("IABTCF_gdprApplies", -1) != 0;
    }

    /** Ads may be requested where GDPR does not apply or purpose 1 has consent. */
    public boolean canRequestAds() {
        return !gdprApplies() || preferences.getString("IABTCF_PurposeConsents", "").startsWith("1");
    }

    public c_3 getPrivacyOptionsRequirementStatus() {
        return gdprApplies() ? c_3.REQUIRED : c_3.NOT_REQUIRED;
    }

    /** The stored consent is all there is to update, so the update succeeds, on the main thread. */
    public void requestConsentInfoUpdate(Activity activity, d_2 parameters, Runnable onUpdated, Consumer<e_2> onFailed) {
        new Handler(Looper.getMainLooper()).post(onUpdated);
    }
}
