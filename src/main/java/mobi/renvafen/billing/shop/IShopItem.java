/*
 * Shop entry read by its in-app id and type, and filled with listing data through update.
 */
package mobi.renvafen.billing.shop;

public interface IShopItem {
    String getInAppId();

    /**
     * 2 marks a subscription.
     */
    int getProductType();

    boolean isSubscription();

    void update(String currency, String price, String title);
}
