package mobi.renvafen.billing.purchase;

import mobi.renvafen.billing.shop.IShopItem;

/**
 * Unity's shop, as the resolver reads it.
 */
public interface IPurchaseResolverDataSupplier {
    IShopItem[] getShopItems();

    IShopItem getShopItemBySku(String sku);

    /**
     * The subscription that a new one replaces, or null.
     */
    IShopItem getExistingSubscription();
}
