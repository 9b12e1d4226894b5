package com.android.billingclient.api;

/** Stand-in for the Play Billing Library 3 (see BillingClient), with only the members that the plug-in calls. */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult(responseCode " + responseCode + ")";
    }
}
