/*
 * Gets the outcome of each purchase: processed, canceled or failed.
 */
package mobi.renvafen.unity.purchase;

public interface IPurchaseProcessor {
    void processPurchase(Product product);

    void purchaseCanceled(String sku);

    void purchaseFailed(String sku, String message);
}
