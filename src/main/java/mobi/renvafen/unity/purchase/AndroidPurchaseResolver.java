/*
 * Runs in-app billing on top of IabHelper and reports results to an IPurchaseProcessor. init
 * stores the shop items, the processor and the key, then internalInit connects to the billing
 * service, with retries. After a successful connection, it registers a purchases-updated receiver,
 * queries the inventory and replays purchases already owned. The queried inventory is cached in a
 * field that the query methods share; starting a purchase or receiving a broadcast clears it, so
 * the next query fetches it again. Processor callbacks are mostly posted through the Handler
 * created in init.
 */
package mobi.renvafen.unity.purchase;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.renvafen.unity.purchase.util.IabBroadcastReceiver;
import mobi.renvafen.unity.purchase.util.IabException;
import mobi.renvafen.unity.purchase.util.IabHelper;
import mobi.renvafen.unity.purchase.util.IabResult;
import mobi.renvafen.unity.purchase.util.Inventory;
import mobi.renvafen.unity.purchase.util.Purchase;
import mobi.renvafen.billing.util.Security;
import mobi.renvafen.unity.purchase.util.SkuDetails;

public class AndroidPurchaseResolver implements IabBroadcastReceiver.IabBroadcastListener {
    /**
     * onActivityResult ignores any result whose request code is not this one.
     */
    static final int RC_REQUEST = 10001; // arbitrary code used with purchase data
    private static final String TAG = "AndroidPurchaseResolver";
    /**
     * With the check in internalInit, setup is attempted up to five times: the first try plus four
     * retries while reconnectCounts goes from 0 to 4.
     */
    private static final int RETRY_MAX = 3;

    private static final boolean ENABLE_DEBUG_ALERTS = false;
    private IPurchaseProcessor purchaseProcessor;
    private IShopItem[] shopItems;
    private IabBroadcastReceiver broadcastReceiver;
    private Activity activity;
    private String b64k; // Base64-encoded public key
    /**
     * The sku of the purchase flow in progress, used to name the item when the flow fails; it is
     * cleared after a failure is reported.
     */
    private String lastProcessingSku;
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener;

    private Inventory inventory;
    /**
     * Created in init with the no-argument constructor, so posted callbacks run on the looper of
     * the thread that called init.
     */
    private Handler handler;
    private IabHelper iabHelper;
    /**
     * Reset to 0 after each successful setup, so the retry limit applies to each run of
     * consecutive failures.
     */
    private int reconnectCounts = 0;

    public AndroidPurchaseResolver(Activity activity) {
        this.activity = activity;
        prepareIabListeners();
    }

    private void alert(String message) {}

    private void complain(String message) {
        alert("Error: " + message);
    }

    private void failPurchase(String sku, String message) {
        // Nulls become empty strings, so the processor never receives a null sku or message here.
        if (sku == null) sku = "";
        if (message == null) message = "";
        purchaseProcessor.purchaseFailed(sku, message);
    }

    private IabHelper.QueryInventoryFinishedListener generateGotInventoryListener(final Runnable onSuccess, final Runnable onFail) {
        return new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (iabHelper == null) {
                    if (onFail != null) {
                        onFail.run();
                    }
                    return;
                }

                if (result.isFailure()) {
                    complain("Failed to query inventory: " + result);
                    // 2: billing service unavailable, set up again
                    if (result.getResponse() == 2) {
                        internalInit(onSuccess, onFail);
                    } else {
                        if (onFail != null) {
                            onFail.run();
                        }
                    }
                    return;
                }

                // This cache is returned by validateInventory without a new query until
                // processPurchase or a purchases-updated broadcast sets it back to null.
                AndroidPurchaseResolver.this.inventory = inventory;

                if (onSuccess != null) {
                    onSuccess.run();
                }
            }
        };
    }

    private String generatePayload() {
        return activity.getPackageName();
    }

    private IabHelper.OnIabPurchaseFinishedListener generatePurchaseFinishedListener() {
        return new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
                if (iabHelper == null) return;
                if (result.isFailure()) {
                    complain("Error purchasing: " + result);
                    final String sku = lastProcessingSku;
                    if (sku != null) {
                        // A user cancel is reported as a cancel, not as a failure; response 2 is
                        // skipped here and handled below.
                        if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    purchaseProcessor.purchaseCanceled(sku);
                                }
                            });
                        } else if (result.getResponse() != 2) {
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    failPurchase(sku, result.getMessage());
                                }
                            });
                        }
                        lastProcessingSku = null;
                    }
                    // On service-unavailable, the failure is reported with the sku from the
                    // purchase object, and billing is set up again with no callbacks.
                    if (result.getResponse() == 2) {
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                failPurchase(purchase.getSku(), result.getMessage());

                            }
                        });
                        internalInit(null, null);
                    }
                    return;
                }
                final IShopItem shopItem = getShopItemBySku(purchase.getSku());
                // A purchased sku that matches no shop item is dropped without a callback.
                if (shopItem == null) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        purchaseProcessor.processPurchase(new Product(purchase, shopItem.getProductType()));
                    }
                });
            }
        };
    }

    private String getBase64Key() {
        return b64k;
    }

    private IShopItem getShopItemBySku(String sku) {
        // Null items in the array are skipped; the first item whose in-app id equals the sku wins.
        if (sku == null) return null;
        for (IShopItem item : shopItems) {
            if (item == null) continue;
            if (sku.equals(item.getInAppId())) {
                return item;
            }
        }
        return null;
    }

    private void internalInit(final Runnable onSuccess, final Runnable onFail) {
        // Any earlier receiver and helper are torn down first, so repeated calls leave one
        // registered receiver and one live helper; unregisterReceiver throws
        // IllegalArgumentException when the receiver is not registered.
        if (broadcastReceiver != null) {
            try {
                activity.unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
        }

        // The helper binds to the Play Store billing service through this explicit package intent.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        iabHelper = new IabHelper(activity, getBase64Key(), billing);
        iabHelper.enableDebugLogging(ENABLE_DEBUG_ALERTS);

        // Trace: failures at counts 0, 1, 2 and 3 each raise the count and retry; a failure at
        // count 4 exceeds RETRY_MAX and posts onFail.
        final Runnable retry = () -> {
            if (reconnectCounts > RETRY_MAX) {
                if (onFail != null) {
                    handler.post(onFail);
                }
            } else {
                reconnectCounts++;
                internalInit(onSuccess, onFail);
            }
        };

        iabHelper.startSetup((IabResult result) -> {
            if (!result.isSuccess()) {
                complain("Problem setting up in-app billing: " + result);
                retry.run();
                return;
            }

            // The helper may have been cleared while setup was running; this also counts as a
            // failed attempt.
            if (iabHelper == null) {
                retry.run();
                return;
            }

            broadcastReceiver = new IabBroadcastReceiver(AndroidPurchaseResolver.this);
            IntentFilter broadcastFilter = new IntentFilter(IabBroadcastReceiver.ACTION);
            activity.registerReceiver(broadcastReceiver, broadcastFilter);
            reconnectCounts = 0;

            validateInventory(() -> handler.post(() -> {
                // An empty cache after a reported success counts as a failed setup attempt and
                // goes through retry.
                if (inventory == null) {
                    retry.run();
                    return;
                }
                processOldPurchases();
                if (onSuccess != null) {
                    handler.post(onSuccess);
                }
            }), () -> {
                // If the inventory query fails, setup is still reported as successful and old
                // purchases are not replayed.
                if (onSuccess != null) {
                    handler.post(onSuccess);
                }
            });
        }, retry);
    }

    private void prepareIabListeners() {
        purchaseFinishedListener = generatePurchaseFinishedListener();
    }

    private void processOldPurchases() {
        // Each owned item found in the cached inventory is passed straight to the processor, on
        // the calling thread rather than through the handler; this runs only after
        // validateInventory has filled the cache.
        for (IShopItem item : shopItems) {
            final String inAppId = item.getInAppId();
            if (inventory.hasPurchase(inAppId)) {
                Purchase purchase = inventory.getPurchase(inAppId);
                purchaseProcessor.processPurchase(new Product(purchase, item.getProductType()));
            }
        }
    }

    private void processPurchase(String sku, String itemType, List<String> skus) {
        try {
            // The inventory is cleared before the flow starts, so the next query reflects this
            // purchase.
            lastProcessingSku = sku;
            inventory = null;
            // The result comes back through onActivityResult and then purchaseFinishedListener;
            // the package name is sent as the developer payload.
            iabHelper.launchPurchaseFlow(
                    activity, sku, itemType, skus,
                    RC_REQUEST, purchaseFinishedListener, generatePayload()
            );
        } catch (IabHelper.IabAsyncInProgressException e) {
            // The helper refuses a new flow while another async operation is running, and that
            // refusal is reported as a failed purchase.
            e.printStackTrace();
            failPurchase(sku, e.getMessage());
        }
    }

    private void validateInventory(final Runnable onSuccess, final Runnable onFail) {
        // With a cached inventory, onSuccess runs at once on the calling thread and no query is
        // made.
        if (inventory != null) {
            if (onSuccess != null) onSuccess.run();
            return;
        }
        ArrayList<String> inapp = new ArrayList<>();
        ArrayList<String> subs = new ArrayList<>();
        // Items are split by product type: type 2 goes into the subscription list, and every other
        // type is queried as a one-time product.
        for (IShopItem item : shopItems) {
            // product type 2: subscription
            if (item.getProductType() == 2) {
                subs.add(item.getInAppId());
            } else {
                inapp.add(item.getInAppId());
            }
        }
        try {
            iabHelper.queryInventoryAsync(
                    true, inapp, subs,
                    generateGotInventoryListener(onSuccess, onFail)
            );
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            complain("Error on querying inventory.");
            if (onFail != null) {
                onFail.run();
            }
        }
    }

    public boolean confirmPendingPurchase(Purchase purchase) {
        try {
            // Consumption is synchronous here, and the method reports success as a boolean instead
            // of throwing.
            iabHelper.consume(purchase);
            return true;
        } catch (IabException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void getActiveSubscriptions(final ProductsListBlock inOnComplete) {
        final List<Product> activeSubs = new ArrayList<>();
        final Runnable onComplete = new Runnable() {
            @Override
            public void run() {
                // A null callback makes completion a no-op; on a failed query, the callback still
                // receives the empty list.
                if (inOnComplete != null) {
                    inOnComplete.invoke(activeSubs);
                }
            }
        };
        validateInventory(new Runnable() {
            @Override
            public void run() {
                for (IShopItem item : shopItems) {
                    if (item == null) continue;
                    // Only subscription items, type 2, that have a purchase in the inventory are
                    // collected.
                    if (item.getProductType() != 2) continue;
                    final String inAppId = item.getInAppId();
                    if (inventory.hasPurchase(inAppId)) {
                        activeSubs.add(new Product(inventory.getPurchase(inAppId), item.getProductType()));
                    }
                }
                handler.post(onComplete);
            }
        }, new Runnable() {
            @Override
            public void run() {
                handler.post(onComplete);
            }
        });

    }

    public void getProductForShopItem(final IShopItem shopItem, final ProductBlock onComplete) {
        // Without a callback, nothing is queried; a null item is answered with null straight away,
        // without a query.
        if (onComplete == null) return;
        if (shopItem == null) {
            onComplete.invoke(null);
            return;
        }
        validateInventory(new Runnable() {
            @Override
            public void run() {
                // An item not owned yields null, invoked on the query's thread rather than through
                // the handler.
                if (!inventory.hasPurchase(shopItem.getInAppId())) {
                    onComplete.invoke(null);
                    return;
                }
                final Purchase purchase = inventory.getPurchase(shopItem.getInAppId());
                final Product product = purchase != null
                        ? new Product(purchase, shopItem.getProductType())
                        : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComplete.invoke(product);
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComplete.invoke(null);
                    }
                });
            }
        });
    }

    public void getProductsInfo(final Runnable onSuccess, final Runnable onFail) {
        validateInventory(new Runnable() {
            @Override
            public void run() {
                // Each shop item is updated in place with the currency code, price and title from
                // the store; items with no SkuDetails keep their current values.
                for (IShopItem item : shopItems) {
                    final String inAppId = item.getInAppId();
                    final SkuDetails skuDetails = inventory.getSkuDetails(inAppId);
                    if (skuDetails == null) {
                        continue;
                    }
                    item.update(skuDetails.getPriceCurrencyCode(),
                                skuDetails.getPrice(),
                                skuDetails.getTitle());
                }
                if (onSuccess != null) {
                    handler.post(onSuccess);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (onFail != null) {
                    handler.post(onFail);
                }
            }
        });
    }

    public void init(IShopItem[] shopItems, IPurchaseProcessor purchaseProcessor, String base64Key, Runnable onSuccess, Runnable onFail) {
        // The handler must exist before internalInit, because the setup callbacks post through it.
        handler = new Handler();
        this.purchaseProcessor = purchaseProcessor;
        this.shopItems = shopItems;
        b64k = base64Key;
        internalInit(onSuccess, onFail);
    }

    public boolean isInitiated() {
        // Returns true only once a helper exists and its setup has finished; during a rebuild, the
        // new helper reports false until setup completes.
        return iabHelper != null && iabHelper.isSetupDone();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RC_REQUEST != requestCode) {
            return;
        }
        // When the helper does not handle a matching result, the processor gets a cancel with a
        // null sku.
        if (iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (handler != null) {
            handler.post(new Runnable() {
               @Override
               public void run() {
                   purchaseProcessor.purchaseCanceled(null);
               }
            });
        }
    }

    public void onDestroy() {
        // The same teardown as in internalInit, without reconnecting.
        if (broadcastReceiver != null) {
            try {
                activity.unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
        }
    }

    public void purchaseInApp(IShopItem shopItem) {
        processPurchase(shopItem.getInAppId(), IabHelper.ITEM_TYPE_INAPP, null);
    }

    public void purchaseSubscription(String[] skuOld, String sku) {
        // Old skus are passed on so the purchase flow can replace existing subscriptions; null
        // means none.
        List<String> skus = skuOld != null ? Arrays.asList(skuOld) : null;
        processPurchase(sku, IabHelper.ITEM_TYPE_SUBS, skus);
    }

    @Override
    public void receivedBroadcast() {
        // The purchases changed elsewhere, so the cached inventory is dropped and queried again.
        inventory = null;
        validateInventory(null, null);
    }

    public boolean validatePurchase(String signature, String signedData) {
        // An empty signature, signed data or key fails at once; otherwise, the signed data is
        // checked against the signature with the public key built from the Base64 key.
        if (TextUtils.isEmpty(signature) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(b64k)) {
            complain("Purchase verification failed: missing data.");
            return false;
        }
        return Security.verify(Security.generatePublicKey(b64k), signedData, signature);
    }

}
