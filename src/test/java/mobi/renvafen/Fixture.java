/*
 * One RSA key pair, made when the class loads, stands in for Play's signing key. publicKey gives
 * the Base64 X.509 public half that Security.verifyPurchase expects, and sign produces Base64
 * SHA1withRSA signatures with the private half. list, own and pay build listing and purchase JSON
 * and pass it to BillingStore.list, own and addPayment, signing purchases first so that they
 * verify against publicKey.
 */
package mobi.renvafen;

import android.util.Base64;

import com.android.vending.billing.BillingStore;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * The store's data for the tests and the example: listings, and purchases signed with a key made
 * here, as Play signs them. Only tests own or pay.
 */
public class Fixture {
    /**
     * Made once per class load, so every signature from one run verifies with the single key that
     * publicKey returns.
     */
    private static final KeyPair KEYS;

    static {
        try {
            KEYS = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (GeneralSecurityException e) {
            // Wrapped as unchecked because a static initializer cannot throw a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** The game's public key, as Unity hands it to the plug-in. */
    public static String publicKey() {
        return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public static void list(String sku, String type, String price) throws Exception {
        BillingStore.list("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + price
                + "\",\"price_currency_code\":\"EUR\",\"title\":\"" + sku + " title\",\"description\":\"\"}");
    }

    public static String purchase(String sku, String token, String payload) {
        // Values are spliced in unescaped, so a SKU, token or payload must contain no quotes or
        // backslashes.
        return "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"mobi.renvafen\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"developerPayload\":\"" + payload
                + "\",\"purchaseToken\":\"" + token + "\"}";
    }

    public static String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    public static void own(String sku, String token) throws Exception {
        // Both helpers use the package name as payload, which the resolver accepts while no
        // payload generator is subscribed.
        String purchase = purchase(sku, token, "mobi.renvafen");
        BillingStore.own(purchase, sign(purchase));
    }

    public static void pay(String sku, String token) throws Exception {
        String purchase = purchase(sku, token, "mobi.renvafen");
        BillingStore.addPayment(purchase, sign(purchase));
    }
}
