package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Play Billing Library 3 (see BillingClient), with only the members that the plug-in calls. */
public class SkuDetails {
    private final JSONObject details;

    public SkuDetails(String jsonSkuDetails) {
        try {
            details = new JSONObject(jsonSkuDetails);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getSku() {
        return details.optString("productId");
    }

    public String getPrice() {
        return details.optString("price");
    }

    public String getPriceCurrencyCode() {
        return details.optString("price_currency_code");
    }

    public String getTitle() {
        return details.optString("title");
    }
}
