package com.android.billingclient.api;

import com.android.vending.billing.BillingStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** Stand-in for the Play Billing Library 3 (see BillingClient), with only the members that the plug-in calls. */
public class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject purchase;

    public Purchase(String jsonPurchaseInfo, String signature) {
        try {
            purchase = new JSONObject(jsonPurchaseInfo);
        } catch (JSONException e) {
            // The library's constructor throws JSONException instead of wrapping it.
            throw new IllegalArgumentException(e);
        }
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return purchase.optString("productId");
    }

    public String getPurchaseToken() {
        return purchase.optString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return purchase.optString("developerPayload");
    }

    /** A purchaseState of 0 in the JSON is purchased; any other is pending. */
    public int getPurchaseState() {
        // The library gives pending only for a purchaseState of 4, and purchased otherwise.
        return purchase.optInt("purchaseState") == 0 ? PurchaseState.PURCHASED : PurchaseState.PENDING;
    }

    /** As the store keeps it. */
    public boolean isAcknowledged() {
        // The library reads the JSON's acknowledged field instead.
        return BillingStore.isAcknowledged(getPurchaseToken());
    }
}
