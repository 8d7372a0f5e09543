package com.dranotia.fentevio.activities;

import static com.dranotia.fentevio.TestDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.dranotia.fentevio.R;
import com.dranotia.fentevio.views.ScrollViewExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    private static PremiumActivity open(Intent intent) {
        return Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
    }

    @Test
    public void theStoresPriceShowsFormattedAndAnUnpaidPurchaseLeavesTheAds() {
        PremiumActivity premium = open(new Intent(app(), PremiumActivity.class));
        TextView price = premium.findViewById(R.id.shop_product_price_btn);
        assertEquals(View.VISIBLE, price.getVisibility());
        assertEquals(View.GONE, premium.findViewById(R.id.shop_progress_bar).getVisibility());
        assertEquals("US$ 1.99", price.getText().toString());

        price.performClick();
        assertFalse(premium.isFinishing());
        assertFalse(AppPrefs.isAdsRemoved(app()));
    }

    @Test
    public void aPaidPurchaseOrARestoredOneRemovesTheAdsAndCloses() {
        PremiumActivity premium = open(new Intent(app(), PremiumActivity.class));
        BillingClient.payFor(app(), "premium");
        premium.findViewById(R.id.shop_product_price_btn).performClick();
        assertTrue(premium.isFinishing());
        assertTrue(AppPrefs.isAdsRemoved(app()));

        // With the flag cleared, a new screen finds the earlier purchase, restores it and closes
        // at once.
        AppPrefs.setAdsRemoved(app(), false);
        assertTrue(open(new Intent(app(), PremiumActivity.class)).isFinishing());
        assertTrue(AppPrefs.isAdsRemoved(app()));
    }

    @Test
    public void withoutAFlashTheTextSaysSoAndTheArrowsFollowTheScroll() {
        PremiumActivity premium = open(new Intent(app(), PremiumActivity.class).putExtra("has_flash", false));
        assertEquals(premium.getString(R.string.premium_text_1_no_flash),
                ((TextView) premium.findViewById(R.id.premium_sos_tv)).getText().toString());
        // The text fits, so there is nothing to scroll down to.
        assertEquals(View.INVISIBLE, premium.findViewById(R.id.shop_arrow_down_btn).getVisibility());

        ScrollViewExt scroll = premium.findViewById(R.id.shop_scroll_view);
        // Any scroll away from the top, here to 5, shows the up arrow.
        premium.onScrollChanged(scroll, 0, 5, 0, 0);
        assertEquals(View.VISIBLE, premium.findViewById(R.id.shop_arrow_up_btn).getVisibility());

        premium.findViewById(R.id.shop_close_btn).performClick();
        assertTrue(premium.isFinishing());
    }
}
