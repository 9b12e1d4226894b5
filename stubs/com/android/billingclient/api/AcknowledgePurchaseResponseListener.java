package com.android.billingclient.api;

/** Stand-in for the Play Billing Library 3 (see BillingClient), with only the members that the plug-in calls. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
