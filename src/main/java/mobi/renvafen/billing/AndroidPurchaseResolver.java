/*
 * Wraps the Google Play Billing client to load product details, keep a list of signature-verified
 * purchases, launch purchase flows and report outcomes to an IPurchaseProcessor, using shop items
 * from an IPurchaseResolverDataSupplier. init stores the collaborators and calls internalInit,
 * which builds the client and, once setup returns OK, queries owned purchases and runs
 * validateInventory before posting the caller's success callback. Purchase results arrive in
 * onPurchasesUpdated, which keeps only purchases with valid signatures, acknowledges them and
 * hands the list to the internal listener that schedules consumption. One-time items are reported
 * to the processor after consumption and subscriptions after acknowledgement. Most callbacks go
 * through handler, so init must run before the other public methods.
 */
package mobi.renvafen.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.renvafen.billing.delegates.Action;
import mobi.renvafen.billing.product.Product;
import mobi.renvafen.billing.product.ProductBlock;
import mobi.renvafen.billing.product.ProductsListBlock;
import mobi.renvafen.billing.purchase.IPurchaseResolverDataSupplier;
import mobi.renvafen.billing.shop.IPurchaseProcessor;
import mobi.renvafen.billing.shop.IShopItem;
import mobi.renvafen.billing.util.Security;

/**
 *
 * This object is initialized and configured to interact with the Google Play
 * billing service.
 *
 * <p>
 * Call {@link #init} to set it up and {@link #onDestroy} when done with it,
 * to release the billing client connection.
 *
 */
public class AndroidPurchaseResolver implements PurchaseResolver {
    /**
     * Request code matched by onActivityResult; results carrying any other code are ignored.
     */
    static final int RC_REQUEST = 10001;
    private static final String TAG = "AndroidPurchaseResolver";
    /**
     * connectFailRunnable retries while reconnectCounts is not above 3, so starting from 0 the
     * counts 0, 1, 2 and 3 each allow one more attempt and the disconnect seen at 4 posts
     * onFailure: four retries in all.
     */
    private static final int RETRY_MAX = 3;
    private final Activity activity;
    private IPurchaseResolverDataSupplier supplier;
    private IPurchaseProcessor purchaseProcessor;
    private Handler handler;
    private BillingClient billingClient;
    /**
     * Set only by the listener in startServiceConnection; the connection opened in internalInit
     * leaves it false, so the first request routed through executeServiceRequest opens a
     * connection of its own.
     */
    private boolean isServiceConnected;

    /**
     * Public key string given to init; both signature checks read it, through getBase64Key or
     * directly.
     */
    private String b64k;
    /**
     * Static, so the setting is shared by every instance; it gates only the dialogs in alert,
     * never the Log calls.
     */
    private static boolean enableDebugAlerts = false;
    private Intent lastPurchaseIntent;
    private IShopItem currentShopItem;
    private int reconnectCounts = 0;
    /**
     * Written by onGenerate; generatePayload nulls it first and reads it back after invoking
     * startGenerate.
     */
    private String payload = "";
    private Action<String> startGenerate;
    private Action<String> onGenerate = o -> this.payload = o;
    /**
     * Filled by generateSkuDetailsListener, keyed by SKU; processPurchase looks details up here,
     * so an item must be queried before it can be bought.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private Map<String, String> tokenToSku = new HashMap<>();
    /**
     * Created lazily in consumeAsync; a token leaves the set only when its consume result is OK.
     */
    private Set<String> tokensToBeConsumed;
    /**
     * Holds only signature-verified purchases; cleared before each successful purchase query.
     * getPurchase and getPurchaseByToken scan it and return the last match.
     */
    private final List<Purchase> purchases = new ArrayList<>();

    /**
     * Internal callback set; internalInit creates a new instance each time it runs and stores it
     * in billingUpdatesListener.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Always logs; the dialog appears only when debug alerts are on.
     */
    private void complain(String message) {
        Log.e(TAG, "Error: " + message);
        alert("Error: " + message);
    }

    /**
     * The dialog is built on the calling thread but shown through runOnUiThread, so complain may
     * be called from billing callbacks.
     */
    private void alert(String message) {
        if (!enableDebugAlerts)
            return;
        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.i(TAG, "Showing alert dialog: " + message);
        activity.runOnUiThread(() -> bld.create().show());
    }

    /**
     * True only for an OK response; any other code is logged as a warning and yields false.
     */
    private boolean areSubscriptionsSupported() {
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + result.getResponseCode());
        }
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Builds the SKU details callback. Response code 6 runs onFailure; SERVICE_UNAVAILABLE
     * restarts the client with the same callbacks instead of failing; every other code, including
     * other errors and an empty or null list, merges what arrived into skuDetailsMap and runs
     * onSuccess.
     */
    private SkuDetailsResponseListener generateSkuDetailsListener(Runnable onSuccess, Runnable onFailure) {
        return (billingResult, skuDetails) -> {

            // billingClient is null after onDestroy, so late results end in onFailure.
            if (billingClient == null) {
                if (onFailure != null)
                    onFailure.run();
                return;
            }

            if (billingResult.getResponseCode() == 6) {
                complain("Failed to query inventory: " + billingResult);
                if (onFailure != null) {
                    onFailure.run();
                }
                return;
            }

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                complain("Failed to query inventory: " + billingResult);
                // internalInit takes over both callbacks, so onSuccess is posted after the new
                // connection succeeds and onFailure after the retries run out.
                internalInit(onSuccess, onFailure);
                return;
            }

            if (skuDetails != null && skuDetails.size() > 0) {
                for (SkuDetails details : skuDetails) {
                    skuDetailsMap.put(details.getSku(), details);
                }
            }

            if (onSuccess != null)
                onSuccess.run();
        };
    }

    /**
     * Ends any earlier connection before building a new client, so one client is live at a time.
     */
    private void internalInit(Runnable onSuccess, Runnable onFailure) {
        if (billingClient != null) billingClient.endConnection();
        if (activity == null) {
            if (onFailure != null)
                onFailure.run();
            Log.e(TAG, "Null activity on iab helper initialization");
            return;
        }

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        // Runs on each disconnect; see RETRY_MAX for the count. The failure callback is posted to
        // handler rather than run on the billing thread.
        Runnable connectFailRunnable = () -> {
            if (reconnectCounts > RETRY_MAX) {
                if (onFailure != null) {
                    handler.post(onFailure);
                }
            } else {
                reconnectCounts++;
                internalInit(onSuccess, onFailure);
            }
        };

        // Replaced on every internalInit call, so callbacks from an older client reach the newest
        // listener.
        billingUpdatesListener = new BillingUpdatesListener() {

            public void onBillingClientSetupFinished() {
                Log.i(TAG, "Billing client setup finished");
            }

            // On an OK result, a token that belongs to a verified purchase of a non-subscription
            // item is reported to the processor. getShopItemBySku must return an item for that
            // SKU. Any other result keeps the token in tokensToBeConsumed.
            public void onConsumeFinished(String token, int result) {
                if (result == BillingClient.BillingResponseCode.OK) {
                    if (getPurchaseByToken(token) != null && !supplier.getShopItemBySku(getPurchaseByToken(token).getSku()).isSubscription())
                        purchaseProcessor.processPurchase(new Product(getPurchaseByToken(token), supplier.getShopItemBySku(getPurchaseByToken(token).getSku()).getProductType()));

                    tokensToBeConsumed.remove(token);
                }
            }

            // Every purchase passed in, subscriptions included, is mapped to its SKU and scheduled
            // for consumption.
            public void onPurchasesUpdated(List<Purchase> purchases) {
                for (Purchase purchase : purchases) {
                    tokenToSku.put(purchase.getPurchaseToken(), purchase.getSku());
                    consumeAsync(purchase.getPurchaseToken());
                }

            }
        };

        // Purchase updates from the Play flow go to the private onPurchasesUpdated(BillingResult,
        // List), the same path used for queried purchases.
        billingClient = BillingClient.newBuilder(activity).setListener(this::onPurchasesUpdated).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            // Billing client state callbacks
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // A setup result other than OK does nothing here; neither callback runs, and only
                // a later disconnect starts a retry.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingUpdatesListener.onBillingClientSetupFinished();
                    queryPurchases();
                    // Both outcomes of the inventory check end by posting onSuccess; old purchases
                    // are replayed to the processor only on the success path.
                    validateInventory(() -> handler.post(() -> {
                        processOldPurchases();
                        if (onSuccess != null)
                            handler.post(onSuccess);
                    }), () -> {
                        if (onSuccess != null)
                            handler.post(onSuccess);
                    });
                    // A successful setup resets the retry budget.
                    reconnectCounts = 0;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connectFailRunnable.run();
            }
        });
    }

    private BillingUpdatesListener billingUpdatesListener;

    public AndroidPurchaseResolver(Activity activity) {
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getProductForShopItem(final IShopItem shopItem, final ProductBlock callback) {
        // A null callback means nothing runs; a null item gets a null answer at once on the
        // caller's thread, not through handler.
        if (callback == null)
            return;

        if (shopItem == null) {
            callback.invoke(null);
            return;
        }
        // When no purchase matches, the callback runs directly on whatever thread runs this
        // runnable, while a found product is posted to handler.
        validateInventory(() -> {

            if (getPurchase(shopItem.getInAppId()) == null) {
                callback.invoke(null);
                return;
            }

            final Purchase purchase = getPurchase(shopItem.getInAppId());

            // getPurchase returned non-null just above, so product is set here.
            final Product product = purchase != null ? new Product(purchase, shopItem.getProductType()) : null;
            handler.post(() -> callback.invoke(product));
        }, () -> handler.post(() -> callback.invoke(null)));
    }

    /**
     * Compares SKUs exactly; with several purchases of the same SKU the last one in the list wins.
     */
    private Purchase getPurchase(String inAppId) {
        Purchase existingPurchase = null;
        for (Purchase purchase: purchases) {
           if (purchase.getSku().equals(inAppId))
               existingPurchase = purchase;
        }
        return existingPurchase;
    }

    private Purchase getPurchaseByToken(String token) {
        Purchase existingPurchase = null;
        for (Purchase purchase: purchases) {
            if (purchase.getPurchaseToken().equals(token))
                existingPurchase = purchase;
        }
        return existingPurchase;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void getProductsInfo(final Runnable onSuccess, final Runnable onFailure) {

        // Copies currency code, price and title from the cached details into each shop item; items
        // with no cached details keep their values.
        validateInventory(() -> {
            for (IShopItem item : supplier.getShopItems()) {
                String id = item.getInAppId();
                SkuDetails skuDetails = skuDetailsMap.get(id);
                if (skuDetails != null) {
                    item.update(skuDetails.getPriceCurrencyCode(),
                            skuDetails.getPrice(), skuDetails.getTitle());
                }
            }

            if (onSuccess != null) {
                handler.post(onSuccess);
            }
        }, () -> {
            if (onFailure != null) {
                handler.post(onFailure);
            }
        });

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getActiveSubscriptions(ProductsListBlock responseBlock) {
        // reply is created once per call, so every run of the success runnable adds to the same
        // list before onDone is posted.
        final List<Product> reply = new ArrayList<>();
        Runnable onDone = () -> {
            if (responseBlock != null) {
                responseBlock.invoke(reply);
            }
        };
        // Only items whose type is 2 and that have a verified purchase are reported.
        validateInventory(() -> {
            for (IShopItem shopItem : supplier.getShopItems()) {
                // product type 2 marks subscriptions
                if (shopItem != null && shopItem.getProductType() == 2) {
                    final String id = shopItem.getInAppId();
                    if (getPurchase(id) != null) {
                        reply.add(new Product(getPurchase(id), shopItem.getProductType()));
                    }
                }
            }
            handler.post(onDone);
        }, () -> handler.post(onDone));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validateInventory(final Runnable onSuccess, final Runnable onFailure) {

        // When purchases are already known, onSuccess runs at once on the cached data; the two
        // queries below still run and their listeners run onSuccess or onFailure again, so callers
        // can see more than one callback. supplier must be set by init first.
        if (!purchases.isEmpty() && onSuccess != null)
            onSuccess.run();

        List<String> inApp = new ArrayList<>();
        List<String> subs = new ArrayList<>();
        // Items are split by isSubscription because each SKU details query accepts a single type.
        for (IShopItem shopItem : supplier.getShopItems()) {
            if (shopItem.isSubscription())
                subs.add(shopItem.getInAppId());
            else
                inApp.add(shopItem.getInAppId());
        }

        querySkuDetailsAsync(BillingClient.SkuType.SUBS, subs, generateSkuDetailsListener(onSuccess, onFailure));
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, inApp, generateSkuDetailsListener(onSuccess, onFailure));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean verifyDeveloperPayload(Purchase p) {
        // Compares the purchase's payload, ignoring case, with a freshly generated one; a null
        // payload fails.
        String payload = p.getDeveloperPayload();
        if (payload != null)
            return payload.equalsIgnoreCase(generatePayload());
        else return false;
    }

    /**
     * Stores the data supplier, the purchase processor and the public key, then
     * starts the billing client setup.
     */
    @Override
    public void init(IPurchaseResolverDataSupplier supplier, IPurchaseProcessor purchaseProcessor, String b64k, Runnable onSuccess, Runnable onFailure) {
        // The no-argument Handler binds to the calling thread's Looper, so init must be called on
        // a thread that has one, normally the main thread.
        handler = new Handler();
        this.supplier = supplier;
        this.purchaseProcessor = purchaseProcessor;
        this.b64k = b64k;
        internalInit(onSuccess, onFailure);
    }

    /**
     * Runs two blocking queryPurchases calls. When subscriptions are supported and that query is
     * OK, its purchases are appended to the in-app result, so only the in-app response code
     * decides whether onQueryPurchasesFinished accepts the list.
     */
    private void queryPurchases() {
        executeServiceRequest(() -> {
            long start = System.currentTimeMillis();
            Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - start) + "ms");
            // If there are subscriptions supported, we add subscription rows as well
            if (areSubscriptionsSupported()) {
                Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                Log.i(TAG, "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - start) + "ms");
                Log.i(TAG, "Querying subscriptions result code: " + subscriptionResult.getResponseCode()
                        + " res: " + (subscriptionResult.getPurchasesList() != null ? subscriptionResult.getPurchasesList().size() : 0));

                if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    purchaseResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                } else {
                    Log.e(TAG, "Got an error response trying to query subscription purchases");
                }
            } else if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "Skipped subscription purchases query since they are not supported");
            } else {
                Log.w(TAG, "queryPurchases() got an error response code: " +
                        purchaseResult.getResponseCode());
            }

            onQueryPurchasesFinished(purchaseResult);
        });
    }

    /**
     * Checks against the key returned by getBase64Key, which is b64k.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        return Security.verifyPurchase(getBase64Key(), signedData, signature);
    }

    /**
     * Wrapped in executeServiceRequest so the query waits for a connection when isServiceConnected
     * is false.
     */
    private void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList,
                                      final SkuDetailsResponseListener listener) {
        // Creating a runnable from the request to use it inside our connection retry policy below
        executeServiceRequest(() -> {
            // Query the SKU details async
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(itemType);
            billingClient.querySkuDetailsAsync(params.build(), listener);
        });
    }

    /**
     * When not connected, the runnable is handed to startServiceConnection and runs only after a
     * setup result of OK.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect.
            startServiceConnection(runnable);
        }
    }

    /**
     * With a generator set, it is invoked with null and whatever onGenerate stored meanwhile is
     * returned; if the generator does not call onGenerate before returning, the result is null.
     * Without one, the package name is the payload.
     */
    private String generatePayload(){
        payload = null;
        if (startGenerate != null) {
            startGenerate.invoke(null);
            return payload;
        } else {
            return activity.getPackageName();
        }
    }

    /**
     * Null SKU or message become empty strings before reaching the processor; the pending shop
     * item is cleared.
     */
    private void failPurchase(String sku, Throwable e) {
        String message = e.getMessage();
        purchaseProcessor.purchaseFailed(sku == null ? "" : sku, message == null ? "" : message);
        currentShopItem = null;
    }

    /**
     * Reports every shop item that has a verified purchase, whether or not it has been consumed or
     * acknowledged yet.
     */
    private void processOldPurchases() {
        for (IShopItem shopItem : supplier.getShopItems()) {
            String id = shopItem.getInAppId();
            if (getPurchase(id) != null) {
                Purchase existingPurchase = getPurchase(id);
                purchaseProcessor.processPurchase(new Product(existingPurchase, shopItem.getProductType()));
            }
        }
    }

    /**
     * On an OK setup it marks the service connected, runs the request at once and posts it again
     * after the inventory check, which now runs directly because the flag is set.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next request through executeServiceRequest reconnects.
                isServiceConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                    validateInventory(() -> handler.post(() -> {
                        processOldPurchases();
                        if (executeOnSuccess != null)
                            handler.post(executeOnSuccess);
                    }), () -> {
                        if (executeOnSuccess != null)
                            handler.post(executeOnSuccess);
                    });
                    reconnectCounts = 0;
                }
            }
        });
    }

    /**
     * After onDestroy, or on a bad code, the existing purchases list is left as it was.
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (billingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");
        // Cleared before re-adding so the list matches the latest query rather than piling up.
        purchases.clear();
        // Update the purchases inventory with new list of purchases
        onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }

    /**
     * Shared by live purchase updates and query results. On OK each purchase goes through
     * handlePurchase, then the listener receives the whole stored list, not just the new entries,
     * and schedules consumption for each. A null list with OK does nothing.
     */
    private void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
                billingUpdatesListener.onPurchasesUpdated(this.purchases);
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            if (currentShopItem != null) {
                purchaseProcessor.purchaseCanceled(currentShopItem.getInAppId());
                currentShopItem = null;
            }
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
        }
    }

    /**
     * A purchase with a bad signature is neither acknowledged nor stored, so it never reaches the
     * processor. Acknowledgement is started before the purchase is added.
     */
    private void handlePurchase(Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }
        acknowledgePurchase(purchase);
        Log.d(TAG, "Got a verified purchase: " + purchase);
        this.purchases.add(purchase);
    }

    /**
     * Consumption runs through executeServiceRequest, and its result goes to the listener's
     * onConsumeFinished with the token.
     */
    private void consumeAsync(final String purchaseToken) {

        // A token that was already scheduled for consumption is only logged
        if (tokensToBeConsumed == null) {
            tokensToBeConsumed = new HashSet<>();
        } else if (tokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
        }
        tokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        executeServiceRequest(() -> {
            // Create a new ConsumeParams object.
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            // Create the listener
            ConsumeResponseListener onConsumeListener = (result, token) -> billingUpdatesListener.onConsumeFinished(token, result.getResponseCode());
            // Consume the purchase async
            billingClient.consumeAsync(consumeParams, onConsumeListener);
        });
    }

    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged are acknowledged;
     * pending ones are skipped. After an OK acknowledgement, subscriptions are reported here,
     * since onConsumeFinished reports only non-subscription items.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        billingResult -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (supplier.getShopItemBySku(purchase.getSku()).isSubscription())
                                    purchaseProcessor.processPurchase(new Product(purchase, supplier.getShopItemBySku(purchase.getSku()).getProductType()));
                            }
                        });
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // The client is ended and dropped only when it is ready; otherwise it stays set.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    @Override
    public void subscribeToGeneration(Action<String> payload) {
        // The stored generator is expected to deliver its result through getOnGenerate, since
        // generatePayload reads the value from the payload field.
        startGenerate = payload;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean confirmPendingPurchase(Purchase purchase) {
        // Returns true as soon as consumption is scheduled; the outcome arrives later through
        // onConsumeFinished.
        tokenToSku.put(purchase.getPurchaseToken(), purchase.getSku());
        consumeAsync(purchase.getPurchaseToken());
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void receivedBroadcast() {
        // Refreshes SKU details with no callbacks; validateInventory and the details listener both
        // check for null runnables.
        validateInventory(null, null);
    }

    @Override
    public boolean isInitiated() {
        // Needs both a client and a connection marked by startServiceConnection.
        return billingClient != null && isServiceConnected;
    }

    @Override
    public void enableDebugLogging(boolean enableDebugAlerts) {
        AndroidPurchaseResolver.enableDebugAlerts = enableDebugAlerts;
    }

    @Override
    public boolean validatePurchase(String signedData, String signature) {
        // Any empty input, including a missing key, fails with a complaint instead of reaching
        // Security.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(b64k)) {
            complain("Purchase verification failed: missing data.");
            return false;
        }

        return Security.verify(Security.generatePublicKey(b64k), signature, signedData);
    }

    @Override
    public String getBase64Key() {
        return b64k;
    }

    @Override
    public void restoreIAP(Runnable restored) {
        // Runs the callback at once without querying the store.
        if (restored != null) {
            restored.run();
        }
    }

    @Override
    public void requestPurchase(IShopItem shopItem) {
        // Passes the stored purchases to the listener first, which schedules each for consumption,
        // then records the item so a cancel or activity result can name it. For a subscription,
        // the supplier's existing one becomes a one-element list of SKUs to replace.
        billingUpdatesListener.onPurchasesUpdated(purchases);
        this.currentShopItem = shopItem;
        if (shopItem.isSubscription()) {
            IShopItem shopItemToReplace = supplier.getExistingSubscription();
            String[] skuToReplace = null;
            if(shopItemToReplace != null) {
                skuToReplace = new String[]{shopItemToReplace.getInAppId()};
            }
            purchaseSubscription(skuToReplace, shopItem.getInAppId());
        } else {
            purchaseInApp(shopItem);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void purchaseInApp(IShopItem item) {
        // No old SKUs are passed for one-time items.
        processPurchase(item.getInAppId(), BillingClient.SkuType.INAPP, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void purchaseSubscription(String[] skuToReplace, String sku) {
        // A null array leaves the list null, so no old SKUs are set on the flow.
        final List<String> skuToReplaceList;
        if (skuToReplace != null) {
            skuToReplaceList = Arrays.asList(skuToReplace);
        } else {
            skuToReplaceList = null;
        }
        processPurchase(sku, BillingClient.SkuType.SUBS, skuToReplaceList);
    }

    @Override
    public void processPurchase(String itemId, final String itemType, final List<String> oldSkus) {
        // Details come from skuDetailsMap, filled by an earlier inventory query for this SKU.
        executeServiceRequest(() -> {
            Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));
            SkuDetails skuDetails = skuDetailsMap.get(itemId);
            ArrayList<String> skuList = null;
            if (oldSkus != null)
                skuList = new ArrayList<>(oldSkus);
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setOldSkus(skuList)
                    .build();
            billingClient.launchBillingFlow(activity, purchaseParams);
        });
    }

    /**
     * Get current lastPurchaseIntent
     *
     * @return purchase intent
     */
    @Override
    public Intent getLastPurchaseIntent() {
        // Set only in onActivityResult, on the handler thread.
        return lastPurchaseIntent;
    }

    /**
     * Check whether current lastPurchaseIntent exists
     *
     * @return true if the intent exists
     */
    @Override
    public boolean isLastPurchaseIntentExists() {
        return lastPurchaseIntent != null;
    }

    /**
     * Get onGenerate object that stores each generated payload
     *
     * @return onGenerate object
     */
    @Override
    public Action<String> getOnGenerate() {
        return onGenerate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkForSubscription() {
        // Each active subscription found by getActiveSubscriptions is reported to the processor.
        getActiveSubscriptions(products -> {
            for (Product product : products) {
                purchaseProcessor.processPurchase(product);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignored before init, when handler is null. Otherwise the intent is stored and the
        // pending item is reported as canceled whatever resultCode says, on the handler thread.
        if (requestCode != RC_REQUEST) {
            return;
        }

        if (handler != null) {
            handler.post(() -> {
                lastPurchaseIntent = data;

                if (currentShopItem != null) {
                    purchaseProcessor.purchaseCanceled(currentShopItem.getInAppId());
                    currentShopItem = null;
                }
            });
        }
    }
}
