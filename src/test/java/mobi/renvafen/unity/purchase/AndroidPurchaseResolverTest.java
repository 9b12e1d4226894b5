/*
 * Tests the legacy resolver against the billing service object registered by UnityHostExample. The
 * shared BillingStore is filled by Fixture before every test. Purchases go through the resolver's
 * purchase screen, which these tests close by hand. The result goes to HostActivity, which passes
 * it to the resolver held in its legacy field. Every asynchronous step is followed by idle()
 * before anything is asserted.
 */
package mobi.renvafen.unity.purchase;

import static mobi.renvafen.example.UnityHostExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobi.renvafen.Fixture;
import mobi.renvafen.example.UnityHostExample;
import mobi.renvafen.example.UnityHostExample.HostActivity;
import mobi.renvafen.example.UnityHostExample.Shop;
import mobi.renvafen.example.UnityHostExample.ShopItem;
import mobi.renvafen.unity.purchase.util.IabBroadcastReceiver;

@RunWith(RobolectricTestRunner.class)
public class AndroidPurchaseResolverTest {
    /**
     * gems is an in-app product, and vip and gold are subscriptions, to match the listing types in
     * setUp.
     */
    private final ShopItem gems = new ShopItem("gems", 1);
    private final ShopItem vip = new ShopItem("vip", 2);
    private final ShopItem gold = new ShopItem("gold", 2);
    private final Shop shop = new Shop(gems, vip, gold);
    private HostActivity activity;
    private AndroidPurchaseResolver resolver;

    @Before
    public void setUp() throws Exception {
        // BillingStore is called through its class, so its contents carry over between tests
        // unless they are cleared here first.
        BillingStore.clear();
        Fixture.list("gems", "inapp", "0.99");
        Fixture.list("vip", "subs", "4.99");
        Fixture.list("gold", "subs", "9.99");
        activity = Robolectric.setupActivity(HostActivity.class);
        UnityHostExample.registerPlayBillingService(activity);
        resolver = new AndroidPurchaseResolver(activity);
        // Without this, the activity result from closePurchaseScreen would not reach the resolver.
        activity.legacy = resolver;
    }

    private void init() {
        resolver.init(shop.items, shop, Fixture.publicKey(), () -> shop.events.add("ready"), () -> shop.events.add("init failed"));
        idle();
    }

    /** Plays Play's purchase screen: it returns the buy intent's result to the activity. */
    private void closePurchaseScreen(int resultCode) {
        // The started intent is passed back as the result data, and the request code is taken from
        // the last intent sender, so the result matches the request the resolver made.
        Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, screen);
        idle();
    }

    @Test
    public void setUpReplaysOwnedSignedPurchases() throws Exception {
        // Only vip has a valid signature. The expected events show that it alone is replayed
        // through processPurchase, before the ready callback, while the badly signed gold is
        // dropped.
        Fixture.own("vip", "t1");
        BillingStore.own(Fixture.purchase("gold", "t2", ""), "bad signature");

        init();

        assertTrue(resolver.isInitiated());
        assertEquals("[processed vip, ready]", shop.events.toString());
        resolver.onDestroy();
        // onDestroy resets the initiated flag.
        assertFalse(resolver.isInitiated());
    }

    @Test
    public void productsInfoUpdatesTheItems() {
        init();
        resolver.getProductsInfo(() -> shop.events.add("info"), null);
        idle();

        assertTrue(shop.events.contains("info"));
        // These values were written into the shop's own ShopItem objects by update.
        assertEquals("0.99", gems.price);
        assertEquals("EUR", vip.currency);
        assertEquals("gold title", gold.title);
    }

    @Test
    public void paidPurchasesComeBackThroughTheActivityResult() throws Exception {
        // vip is owned first, so that buying gold with vip as the old SKU can be seen to replace
        // it: afterwards only gold is owned as a subscription.
        Fixture.own("vip", "t0");
        init();
        // Payments are added before each purchase so that the flow completes instead of being
        // cancelled.
        Fixture.pay("gems", "t1");
        Fixture.pay("gold", "t2");

        resolver.purchaseInApp(gems);
        idle();
        closePurchaseScreen(Activity.RESULT_OK);
        resolver.purchaseSubscription(new String[]{"vip"}, "gold");
        idle();
        closePurchaseScreen(Activity.RESULT_OK);

        assertEquals("[processed vip, ready, processed gems, processed gold]", shop.events.toString());
        assertEquals("gold", BillingStore.owned("subs").get(0).sku);
        assertEquals(1, BillingStore.owned("subs").size());
    }

    @Test
    public void unpaidOrClosedPurchasesAreCanceled() throws Exception {
        init();
        // gems has no payment, so it is reported as cancelled without any screen being closed. The
        // single closePurchaseScreen below belongs to gold.
        resolver.purchaseInApp(gems);
        idle();
        Fixture.pay("gold", "t1");
        // A null list of old SKUs is accepted. gold is paid, but closing the screen with
        // RESULT_CANCELED still reports it as cancelled.
        resolver.purchaseSubscription(null, "gold");
        idle();
        closePurchaseScreen(Activity.RESULT_CANCELED);

        assertEquals("[ready, canceled gems, canceled gold]", shop.events.toString());
    }

    @Test
    public void purchaseWithAWrongSignatureFails() throws Exception {
        init();
        // The payment is signed over other data, so the resolver reports a failure with the
        // verification message instead of processing it.
        BillingStore.addPayment(Fixture.purchase("gems", "t1", ""), Fixture.sign("other data"));
        resolver.purchaseInApp(gems);
        idle();
        closePurchaseScreen(Activity.RESULT_OK);

        assertEquals("[ready, failed gems: Signature verification failed.]", shop.events.toString());
    }

    @Test
    public void ownedLookupsFindTheSubscription() throws Exception {
        Fixture.own("vip", "t1");
        init();

        resolver.getProductForShopItem(vip, product -> shop.events.add("owned " + product.getSku()));
        resolver.getProductForShopItem(gems, product -> shop.events.add("owned " + product));
        resolver.getActiveSubscriptions(products -> shop.events.add("subscriptions " + products.size()));
        idle();

        // The gems answer (null) comes before the vip answer even though it was asked second, so
        // the expected list does not follow call order.
        assertEquals("[processed vip, ready, owned null, owned vip, subscriptions 1]", shop.events.toString());
    }

    @Test
    public void confirmPendingPurchaseConsumesInAppItemsOnly() throws Exception {
        Fixture.own("gems", "t1");
        Fixture.own("vip", "t2");
        init();

        // The purchase is confirmed from inside the lookup callback. In-app gems gives true and is
        // consumed, leaving no in-app items owned, while subscription vip gives false.
        resolver.getProductForShopItem(gems, product -> shop.events.add("consumed " + resolver.confirmPendingPurchase(product.getPurchase())));
        resolver.getProductForShopItem(vip, product -> shop.events.add("consumed " + resolver.confirmPendingPurchase(product.getPurchase())));
        idle();

        assertTrue(shop.events.contains("consumed true"));
        assertTrue(shop.events.contains("consumed false"));
        assertTrue(BillingStore.owned("inapp").isEmpty());
    }

    @Test
    public void validatePurchaseChecksTheSignature() throws Exception {
        init();
        String data = Fixture.purchase("gems", "t1", "");

        assertTrue(resolver.validatePurchase(Fixture.sign(data), data));
        // Changing the signed data or passing an empty signature both fail the check.
        assertFalse(resolver.validatePurchase(Fixture.sign(data), data.replace("gems", "gold")));
        assertFalse(resolver.validatePurchase("", data));
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesAgain() throws Exception {
        init();
        // vip becomes owned only after init, so it is found only if the broadcast makes the
        // resolver query owned purchases again.
        Fixture.own("vip", "t1");

        activity.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
        idle();
        resolver.getActiveSubscriptions(products -> shop.events.add("subscriptions " + products.size()));
        idle();

        assertTrue(shop.events.contains("subscriptions 1"));
    }
}
