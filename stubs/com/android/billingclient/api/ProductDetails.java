package com.android.billingclient.api;

/**
 * Stand-in for the billing library's product details: the product id, title, description,
 * subscription period and the one-time offer with its formatted price.
 */
public class ProductDetails {
    private final String productId;
    private final String title;
    private final String description;
    private final String subscriptionPeriod;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String title, String description, String formattedPrice, String subscriptionPeriod) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.subscriptionPeriod = subscriptionPeriod;
        // The offer is built for every product, even one with a null price, whereas the billing
        // library's getOneTimePurchaseOfferDetails gives null for subscription products.
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public String getTitle() {
        return title;
    }

    public String getProductId() {
        return productId;
    }

    public String getDescription() {
        return description;
    }
}
