package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play Store's side of billing, kept in memory and served by the stand-ins of the
 * Play Billing Library client and of the Play billing service: the listing (SKU details JSON), the
 * purchases owned and the payments. It answers unpaid: nothing is owned and a purchase flow finds
 * no payment, unless a test puts a signed purchase there with own or addPayment.
 */
public final class BillingStore {
    public static final int OK = 0;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ITEM_NOT_OWNED = 8;

    /** A signed purchase: its JSON, signature, and what the store reads from them. */
    public static final class Receipt {
        public final String json;
        public final String signature;
        public final String sku;
        public final String token;
        public final String type;

        Receipt(String json, String signature) throws JSONException {
            JSONObject purchase = new JSONObject(json);
            this.json = json;
            this.signature = signature;
            sku = purchase.getString("productId");
            token = purchase.getString("purchaseToken");
            type = listing.get(sku).getString("type");
        }
    }

    private static final Map<String, JSONObject> listing = new HashMap<>();
    private static final Map<String, Receipt> payments = new HashMap<>();
    private static final Map<String, Receipt> owned = new LinkedHashMap<>();
    private static final Set<String> acknowledged = new HashSet<>();

    private BillingStore() {}

    /** Lists a SKU, from details JSON with productId, type, price, price_currency_code and title. */
    public static void list(String skuDetailsJson) throws JSONException {
        JSONObject details = new JSONObject(skuDetailsJson);
        listing.put(details.getString("productId"), details);
    }

    /** The details JSON of those of the SKUs that are listed with the type. */
    public static ArrayList<String> details(String type, List<String> skus) {
        ArrayList<String> found = new ArrayList<>();
        for (String sku : skus) {
            JSONObject details = listing.get(sku);
            if (details != null && type.equals(details.optString("type"))) {
                found.add(details.toString());
            }
        }
        return found;
    }

    /** Makes a signed purchase of a listed SKU owned. */
    public static void own(String purchaseJson, String signature) throws JSONException {
        Receipt receipt = new Receipt(purchaseJson, signature);
        owned.put(receipt.token, receipt);
    }

    /** The next purchase flow for the purchase's SKU is paid, and ends with this purchase. */
    public static void addPayment(String purchaseJson, String signature) throws JSONException {
        Receipt receipt = new Receipt(purchaseJson, signature);
        payments.put(receipt.sku, receipt);
    }

    /**
     * A purchase flow: the paid purchase, now owned in place of those of the old SKUs, or null when
     * nothing paid for the SKU.
     */
    public static Receipt pay(String sku, List<String> oldSkus) {
        Receipt receipt = payments.remove(sku);
        if (receipt != null) {
            if (oldSkus != null) {
                owned.values().removeIf(old -> oldSkus.contains(old.sku));
            }
            owned.put(receipt.token, receipt);
        }
        return receipt;
    }

    public static List<Receipt> owned(String type) {
        List<Receipt> found = new ArrayList<>();
        for (Receipt receipt : owned.values()) {
            if (receipt.type.equals(type)) {
                found.add(receipt);
            }
        }
        return found;
    }

    /** Removes an owned in-app purchase; a subscription cannot be consumed. */
    public static int consume(String token) {
        Receipt receipt = owned.get(token);
        if (receipt == null) {
            return ITEM_NOT_OWNED;
        }
        if (receipt.type.equals("subs")) {
            return DEVELOPER_ERROR;
        }
        owned.remove(token);
        return OK;
    }

    public static int acknowledge(String token) {
        if (!owned.containsKey(token)) {
            return ITEM_NOT_OWNED;
        }
        acknowledged.add(token);
        return OK;
    }

    public static boolean isAcknowledged(String token) {
        return acknowledged.contains(token);
    }

    /** Empties the listing, the payments and the purchases. */
    public static void clear() {
        listing.clear();
        payments.clear();
        owned.clear();
        acknowledged.clear();
    }
}
