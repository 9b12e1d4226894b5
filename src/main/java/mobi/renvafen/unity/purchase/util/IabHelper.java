/*
 * startSetup must succeed first: it binds the service, and setupDone follows from
 * isBillingSupported, while queryInventoryAsync, launchPurchaseFlow and consume all call the bound
 * service. asyncOperation is the one busy flag. flagStartAsync sets it, and it is cleared when the
 * inventory result is posted, when a purchase flow fails to launch, or when handleActivityResult
 * takes a purchase result. Between launchPurchaseFlow and handleActivityResult the request code
 * and listener wait in fields, so the host must forward its activity results here.
 * disposeWhenFinished unbinds and resets the setup state.
 */
package mobi.renvafen.unity.purchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import mobi.renvafen.billing.util.Security;

/**
 * Speaks version 3 of the Play billing service's protocol: binds the service with the intent it
 * is given, queries SKU details and purchases into an Inventory, launches purchase flows and
 * consumes. Only purchases whose signature checks out with the key are kept. Listeners are called
 * on the main looper, and one asynchronous operation runs at a time.
 */
public class IabHelper {
    /**
     * Response codes as read from RESPONSE_CODE or returned by isBillingSupported and
     * consumePurchase; IabResult counts only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";
    /**
     * Sent with every service call except the replace-SKUs buy intent, which needs version 5.
     */
    private static final int API_VERSION = 3;
    // The protocol version that brings getBuyIntentToReplaceSkus
    private static final int REPLACE_SKUS_API_VERSION = 5;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present in a getPurchases reply when more owned items remain; queryPurchases keeps asking
     * until it is empty or absent.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Called once setup settles, either from onServiceConnected or, when binding fails, through
     * the main-looper handler.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Receives a null inventory whenever the result is a failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * Receives a non-null purchase only on success; cancels, service errors, signature failures
     * and parse failures all pass null.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Thrown when an operation starts while another is still running.
     */
    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Bind and unbind both go through this application context, whatever context the caller
     * passed.
     */
    private final Context context;
    private final String signatureBase64;
    private final Intent serviceIntent;
    /**
     * Posted listener calls run on the main thread, whichever thread started the operation.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * True only after isBillingSupported answered OK; set to false again on disconnect and on
     * dispose.
     */
    private boolean setupDone;
    /**
     * Null until the connection is made and again after disconnect or dispose, so queries,
     * purchases and consumes must only run after setup succeeded.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Name of the running operation, or null when idle; it goes into the busy exception's message.
     */
    private String asyncOperation;
    private int requestCode;
    /**
     * Non-null exactly while a launched purchase flow waits for its activity result.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey, Intent serviceIntent) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
        this.serviceIntent = serviceIntent;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * Binds the billing service and checks that it supports version 3 for in-app items.
     * onDisconnected runs when the service connection is lost later.
     */
    public void startSetup(final OnIabSetupFinishedListener listener, final Runnable onDisconnected) {
        // Kept in a field so that disposeWhenFinished unbinds this same connection.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Only in-app support at version 3 is checked here; subscription support is
                    // not queried.
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A dead binder is reported as error 6, so setup fails with a result instead
                    // of throwing.
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                setupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Setup finished with response " + response);
                listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "Billing v3 is not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // isSetupDone then reports false until the service connects again and
                // onServiceConnected runs.
                service = null;
                setupDone = false;
                if (onDisconnected != null) {
                    onDisconnected.run();
                }
            }
        };
        // bindService returns false when nothing matches the intent; the failure is posted, so the
        // listener runs after startSetup returns, just as it does on success.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            handler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")));
        }
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Unbinds the service. A listener already posted still runs.
     */
    public void disposeWhenFinished() {
        // The guard skips unbinding after a failed bind or a second dispose, because unbindService
        // throws for a connection that is not registered.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
        setupDone = false;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Example: calling launchPurchaseFlow while queryInventory runs throws, naming both
        // operations in the message.
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    /**
     * Reads the owned purchases of both types, and with querySkuDetails the details of the given
     * SKUs, into a new Inventory.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> inapp, List<String> subs,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The service queries run synchronously on the calling thread; only the listener call is
        // posted.
        flagStartAsync("queryInventory");
        final Inventory inventory = new Inventory();
        int response;
        // Each step runs only when the one before returned OK, so the first failing response code
        // becomes the result.
        try {
            response = queryPurchases(inventory, ITEM_TYPE_INAPP);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                response = queryPurchases(inventory, ITEM_TYPE_SUBS);
            }
            // Without querySkuDetails the inventory holds only purchases and the SKU lists are
            // never read; with it, both lists must be non-null.
            if (querySkuDetails && response == BILLING_RESPONSE_RESULT_OK) {
                response = querySkuDetails(inventory, ITEM_TYPE_INAPP, inapp);
            }
            if (querySkuDetails && response == BILLING_RESPONSE_RESULT_OK) {
                response = querySkuDetails(inventory, ITEM_TYPE_SUBS, subs);
            }
        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "Error refreshing inventory", e);
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        final IabResult result = new IabResult(response, "Inventory refresh");
        handler.post(() -> {
            // The flag is cleared inside the posted task, just before the listener, so the
            // listener may start a new operation.
            asyncOperation = null;
            listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
        });
    }

    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // The data and signature lists are paired by index, so they must have the same length.
            for (int i = 0; i < data.size(); i++) {
                // A purchase whose signature is missing or does not verify is left out with a
                // warning; the query still succeeds.
                if (Security.verifyPurchase(signatureBase64, data.get(i), signatures.get(i))) {
                    // Purchases are keyed by SKU, so a later purchase of the same SKU replaces an
                    // earlier one.
                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, skipping: " + data.get(i));
                }
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, String itemType, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        for (String json : details.getStringArrayList(DETAILS_LIST)) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Starts the purchase screen for the SKU, replacing oldSkus when they are given. The result
     * comes back through handleActivityResult with the request code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String payload) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        int response;
        try {
            // A null oldSkus gives a plain buy intent; any list asks the service to replace those
            // subscriptions with the new SKU.
            Bundle buyIntentBundle = oldSkus == null
                    ? service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, payload)
                    : service.getBuyIntentToReplaceSkus(REPLACE_SKUS_API_VERSION, context.getPackageName(), oldSkus, sku, itemType, payload);
            response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // Stored before the launch so that handleActivityResult can match the result and
                // find the listener.
                this.requestCode = requestCode;
                purchaseListener = listener;
                PendingIntent buyIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                // The operation stays in progress after this return and ends only in
                // handleActivityResult.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.e(TAG, "Failed to launch the purchase flow", e);
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        // Reached on a non-OK buy-intent response or an exception: the busy state is cleared at
        // once and the failure is posted to the main looper.
        asyncOperation = null;
        purchaseListener = null;
        final IabResult result = new IabResult(response, "Unable to buy " + sku);
        handler.post(() -> listener.onIabPurchaseFinished(result, null));
    }

    /**
     * Reads the purchase back from the purchase screen's result. False when the result is not the
     * one of a running purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving when no flow is pending, is left to
        // the caller's other handling.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // The pending state is cleared before any listener call, so the listener may launch
        // another flow.
        asyncOperation = null;
        // Any activity result other than RESULT_OK is reported as a user cancel, code 1, without
        // reading the intent.
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        // A missing response code counts as OK, so success then depends only on the signature
        // check and parsing.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (!Security.verifyPurchase(signatureBase64, purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed."), null);
        } else {
            try {
                // Unlike the launch failure, this result goes to the listener directly on the
                // current thread rather than being posted.
                listener.onIabPurchaseFinished(new IabResult(response, "Success."), new Purchase(purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /**
     * Consumes an owned in-app purchase, synchronously.
     */
    public void consume(Purchase purchase) throws IabException {
        int response;
        try {
            // Runs on the calling thread and does not use the busy flag, so it can overlap an
            // asynchronous operation.
            response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
        } catch (RemoteException e) {
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        // Any non-OK code, including 6 from a dead binder, becomes an IabException whose message
        // carries the SKU.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(new IabResult(response, "Error consuming sku " + purchase.getSku()));
        }
        logDebug("Consumed sku " + purchase.getSku());
    }
}
