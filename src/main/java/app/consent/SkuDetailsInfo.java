package app.consent;

import com.android.billingclient.api.e_2;

/**
 * Copies the product's values once, at construction. Later calls return the copied strings.
 */
public class SkuDetailsInfo {

    String sku;
    String title;
    String type;
    String description;
    String productName;
    String price;
    String subscriptionPeriod;

    public SkuDetailsInfo(e_2 sku) {
        this.sku = sku.d();
        this.title = sku.c();
        this.type = sku.d();
        this.price = sku.b().a();
        this.description = sku.e();
        this.subscriptionPeriod = sku.a();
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
