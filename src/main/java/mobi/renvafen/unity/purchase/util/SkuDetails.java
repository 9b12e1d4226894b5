/*
 * Reads the SKU, price, currency code and title out of the details JSON once, in the constructor.
 */
package mobi.renvafen.unity.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listing of a SKU, read from the service's SKU details JSON.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String priceCurrencyCode;
    private final String title;

    /**
     * Malformed JSON throws JSONException, which IabHelper turns into an error result; absent
     * fields become empty strings rather than null.
     */
    SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject details = new JSONObject(jsonSkuDetails);
        sku = details.optString("productId");
        // Kept as text, exactly as the JSON gives it.
        price = details.optString("price");
        priceCurrencyCode = details.optString("price_currency_code");
        title = details.optString("title");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }
}
