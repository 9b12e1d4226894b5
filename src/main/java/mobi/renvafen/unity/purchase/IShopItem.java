/*
 * Shop entry with an in-app id and type, updated with listing data.
 */
package mobi.renvafen.unity.purchase;

public interface IShopItem {
    String getInAppId();

    /**
     * 2 marks a subscription.
     */
    int getProductType();

    void update(String currency, String price, String title);
}
