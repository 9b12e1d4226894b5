/*
 * Parses the purchase JSON once, in the constructor, keeping the raw text and signature for
 * verification and the SKU and token for lookup and consumption.
 */
package mobi.renvafen.unity.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service returns it: the purchase JSON and its signature.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String token;

    /**
     * Package-private, so only this package builds purchases; invalid JSON throws JSONException,
     * and a missing productId or purchaseToken gives an empty string from optString.
     */
    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        sku = purchase.optString("productId");
        token = purchase.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
