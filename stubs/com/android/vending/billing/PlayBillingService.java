package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play billing service (protocol version 3), serving BillingStore. It answers
 * unpaid: a buy intent is refused with 1 (user cancelled) unless a test added a payment for the
 * SKU; then the purchase becomes owned and the buy intent carries its data and signature, as Play's
 * purchase screen returns them. Register it for the bind intent, for instance with Robolectric's
 * setComponentNameAndServiceForBindServiceForIntent.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
    private static final int USER_CANCELED = 1;
    private final Context context;

    public PlayBillingService(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // This is a fixed answer: the real service checks the API version and type, but this stub
        // ignores both.
        return BillingStore.OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle reply = reply(BillingStore.OK);
        reply.putStringArrayList("DETAILS_LIST", BillingStore.details(type, skusBundle.getStringArrayList("ITEM_ID_LIST")));
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return getBuyIntentToReplaceSkus(apiVersion, packageName, null, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type,
                                            String developerPayload) {
        // Unlike the real service, which puts developerPayload in the purchase data, the returned
        // data is exactly what the test added.
        BillingStore.Receipt receipt = BillingStore.pay(newSku, oldSkus);
        if (receipt == null) {
            return reply(USER_CANCELED);
        }
        Intent result = new Intent()
                .putExtra("RESPONSE_CODE", BillingStore.OK)
                .putExtra("INAPP_PURCHASE_DATA", receipt.json)
                .putExtra("INAPP_DATA_SIGNATURE", receipt.signature);
        Bundle reply = reply(BillingStore.OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, result,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Unlike the real service, continuationToken is ignored, and neither
        // INAPP_PURCHASE_ITEM_LIST nor a continuation token is returned.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (BillingStore.Receipt receipt : BillingStore.owned(type)) {
            data.add(receipt.json);
            signatures.add(receipt.signature);
        }
        Bundle reply = reply(BillingStore.OK);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return BillingStore.consume(purchaseToken);
    }

    private static Bundle reply(int responseCode) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", responseCode);
        return reply;
    }
}
