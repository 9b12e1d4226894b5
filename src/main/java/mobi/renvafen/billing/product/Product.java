/*
 * Wraps a Play Billing Purchase with the shop's product type; the JSON, signature and SKU getters
 * read the wrapped purchase on each call.
 */
package mobi.renvafen.billing.product;

import com.android.billingclient.api.Purchase;

/**
 * Pairs a Purchase with the shop product type, for Unity to read.
 */
public class Product {
    /**
     * Only the constructor assigns these fields; there are no setters.
     */
    private Purchase purchase;
    private int productType;

    public Product(Purchase purchase, int productType) {
        this.purchase = purchase;
        this.productType = productType;
    }

    public String getJson() {
        return purchase.getOriginalJson();
    }

    public int getProductType() {
        return productType;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public String getSignature() {
        return purchase.getSignature();
    }

    public String getSku() {
        return purchase.getSku();
    }
}
