package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the store's billing client. Product details come from catalogue.properties beside
 * this file, keyed by product id. No store takes payment here, so every purchase answers unpaid;
 * only a test's own call to payFor makes a product paid. The store's record of paid products is
 * kept in a preferences file of its own.
 */
public class BillingClient {
    private static final String STORE = "billing_stand_in";
    private final Properties catalogue = new Properties();
    private final SharedPreferences paidProducts;

    public interface PurchaseListener {
        void onPurchaseResult(boolean paid);
    }

    public BillingClient(Context context) {
        paidProducts = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.properties")) {
            catalogue.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("The billing catalogue cannot be read", e);
        }
    }

    /** null where the catalogue has no such product. */
    public ProductDetails getProductDetails(String productId) {
        String title = catalogue.getProperty(productId + ".title");
        if (title == null) {
            return null;
        }
        return new ProductDetails(productId, title, catalogue.getProperty(productId + ".description"),
                catalogue.getProperty(productId + ".price"), catalogue.getProperty(productId + ".period", ""));
    }

    /** Whether the product was bought before: a purchase to restore. */
    public boolean isPurchased(String productId) {
        return paidProducts.getBoolean(productId, false);
    }

    public void launchBillingFlow(Activity activity, ProductDetails productDetails, PurchaseListener listener) {
        listener.onPurchaseResult(isPurchased(productDetails.getProductId()));
    }

    /** For tests only: the store has taken the payment for this product. */
    public static void payFor(Context context, String productId) {
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putBoolean(productId, true).commit();
    }
}
