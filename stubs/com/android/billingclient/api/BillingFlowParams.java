package com.android.billingclient.api;

import java.util.ArrayList;

/** Stand-in for the Play Billing Library 3 (see BillingClient), with only the members that the plug-in calls. */
public class BillingFlowParams {
    private SkuDetails skuDetails;
    private ArrayList<String> oldSkus;

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    ArrayList<String> getOldSkus() {
        return oldSkus;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /** The subscriptions that the purchase replaces, or null. */
        public Builder setOldSkus(ArrayList<String> oldSkus) {
            params.oldSkus = oldSkus;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
