/*
 * Pairs a store Purchase with the app's product type, and returns the purchase's sku, signature
 * and original JSON by delegating to it, so those getters throw if the purchase is null.
 */
package mobi.renvafen.unity.purchase;

import mobi.renvafen.unity.purchase.util.Purchase;

public class Product {
    private Purchase purchase;
    private int productType;

    Product(Purchase purchase, int productType) {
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
