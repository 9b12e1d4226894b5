package mobi.renvafen.billing;

import android.content.Intent;

import com.android.billingclient.api.Purchase;

import java.util.List;

import mobi.renvafen.billing.delegates.Action;
import mobi.renvafen.billing.product.ProductBlock;
import mobi.renvafen.billing.product.ProductsListBlock;
import mobi.renvafen.billing.purchase.IPurchaseResolverDataSupplier;
import mobi.renvafen.billing.shop.IPurchaseProcessor;
import mobi.renvafen.billing.shop.IShopItem;

/**
 * What Unity calls on the billing side of the plug-in.
 */
public interface PurchaseResolver {
    /**
     * Sets billing up and hands the purchases already owned to the processor before onSuccess.
     */
    void init(IPurchaseResolverDataSupplier supplier, IPurchaseProcessor purchaseProcessor, String b64k, Runnable onSuccess, Runnable onFailure);

    boolean isInitiated();

    /**
     * Releases the billing connection.
     */
    void onDestroy();

    /**
     * Loads the SKU details of every shop item.
     */
    void validateInventory(Runnable onSuccess, Runnable onFailure);

    /**
     * Copies currency, price and title into each shop item.
     */
    void getProductsInfo(Runnable onSuccess, Runnable onFailure);

    /**
     * Gives the owned product of the shop item, or null.
     */
    void getProductForShopItem(IShopItem shopItem, ProductBlock callback);

    /**
     * Gives the owned subscriptions.
     */
    void getActiveSubscriptions(ProductsListBlock responseBlock);

    /**
     * Hands every owned subscription to the processor.
     */
    void checkForSubscription();

    /**
     * Buys the item, replacing the existing subscription when the item is one.
     */
    void requestPurchase(IShopItem shopItem);

    void purchaseInApp(IShopItem item);

    void purchaseSubscription(String[] skuToReplace, String sku);

    void processPurchase(String itemId, String itemType, List<String> oldSkus);

    /**
     * Consumes the purchase.
     */
    boolean confirmPendingPurchase(Purchase purchase);

    /**
     * Checks the signature of signedData with the public key given to init.
     */
    boolean validatePurchase(String signature, String signedData);

    boolean verifyDeveloperPayload(Purchase p);

    /**
     * The action is invoked when a payload is needed; it hands the payload to getOnGenerate().
     */
    void subscribeToGeneration(Action<String> payload);

    Action<String> getOnGenerate();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    Intent getLastPurchaseIntent();

    boolean isLastPurchaseIntentExists();

    void enableDebugLogging(boolean enableDebugAlerts);

    void receivedBroadcast();

    void restoreIAP(Runnable restored);

    String getBase64Key();
}
