/*
 * Copies display fields from a billing library ProductDetails once, at construction, so later
 * changes to the product are not reflected. Both sku and type hold the product id, and the price
 * is the formatted price of the one-time purchase offer.
 */
package app.consent;

import com.android.billingclient.api.ProductDetails;

public class SkuDetailsInfo {

    String sku;
    String title;
    String type;
    String description;
    String productName;
    String price;
    String subscriptionPeriod;

    public SkuDetailsInfo(ProductDetails sku) {
        this.sku = sku.getProductId();
        this.title = sku.getTitle();
        this.type = sku.getProductId();
        this.price = sku.getOneTimePurchaseOfferDetails().getFormattedPrice();
        this.description = sku.getDescription();
        this.subscriptionPeriod = sku.getSubscriptionPeriod();
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + productName;
    }
}
