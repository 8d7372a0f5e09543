package com.android.billingclient.api;

/**
 * Stand-in for the billing library's product details: a() the subscription period, b() the
 * offer with its formatted price, c() the title, d() the product id, e() the description.
 */
public class e_2 {
    private final String productId;
    private final String title;
    private final String description;
    private final String subscriptionPeriod;
    private final Offer offer;

    e_2(String productId, String title, String description, String formattedPrice, String subscriptionPeriod) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.subscriptionPeriod = subscriptionPeriod;
        this.offer = new Offer(formattedPrice);
    }

    public static class Offer {
        private final String formattedPrice;

        Offer(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String a() {
            return formattedPrice;
        }
    }

    public String a() {
        return subscriptionPeriod;
    }

    public Offer b() {
        return offer;
    }

    public String c() {
        return title;
    }

    public String d() {
        return productId;
    }

    public String e() {
        return description;
    }
}
