/*
 * Gets purchase outcomes: a processed product, or a cancel or failure for a SKU.
 */
package mobi.renvafen.billing.shop;

import mobi.renvafen.billing.product.Product;

public interface IPurchaseProcessor {
    void processPurchase(Product product);

    void purchaseCanceled(String sku);

    void purchaseFailed(String sku, String message);
}
