package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing Library 3 (see BillingClient), with only the members that the plug-in calls. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
