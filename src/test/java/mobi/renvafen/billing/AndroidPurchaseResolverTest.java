/*
 * Robolectric tests of AndroidPurchaseResolver against the store state in BillingStore, which is
 * cleared before each test. setUp lists gems as an in-app item and vip and gold as subscriptions,
 * and init passes Fixture's key so that signed purchases verify. Tests call idle after each step
 * so posted callbacks run before the asserts, which read the events the Shop records and the
 * store's owned and acknowledged purchases.
 */
package mobi.renvafen.billing;

import static mobi.renvafen.example.UnityHostExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.android.vending.billing.BillingStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import mobi.renvafen.Fixture;
import mobi.renvafen.example.UnityHostExample.HostActivity;
import mobi.renvafen.example.UnityHostExample.Shop;
import mobi.renvafen.example.UnityHostExample.ShopItem;

/**
 * The resolver calls back more than once on some paths, so events are checked with contains.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidPurchaseResolverTest {
    /**
     * One in-app item and two subscriptions, matching the listings in setUp, so that one
     * subscription can replace the other.
     */
    private final ShopItem gems = new ShopItem("gems", 1);
    private final ShopItem vip = new ShopItem("vip", 2);
    private final ShopItem gold = new ShopItem("gold", 2);
    /**
     * The shop is passed to init as both data supplier and processor, so processor callbacks
     * appear as its events.
     */
    private final Shop shop = new Shop(gems, vip, gold);
    private AndroidPurchaseResolver resolver;

    @Before
    public void setUp() throws Exception {
        BillingStore.clear();
        Fixture.list("gems", "inapp", "0.99");
        Fixture.list("vip", "subs", "4.99");
        Fixture.list("gold", "subs", "9.99");
        resolver = new AndroidPurchaseResolver(Robolectric.setupActivity(HostActivity.class));
    }

    @After
    public void tearDown() {
        resolver.enableDebugLogging(false);
    }

    private void init() {
        resolver.init(shop, shop, Fixture.publicKey(), () -> shop.events.add("ready"), () -> shop.events.add("init failed"));
        // Runs the posted setup callbacks; before this, neither ready nor a processed purchase has
        // been recorded.
        idle();
    }

    private Purchase purchase(String sku, String payload) throws Exception {
        // The token comes from the SKU, so gems gives token-gems, and the signature comes from the
        // fixture key so that validation passes.
        String json = Fixture.purchase(sku, "token-" + sku, payload);
        return new Purchase(json, Fixture.sign(json));
    }

    @Test
    public void setUpHandsOwnedSignedPurchasesToTheProcessor() throws Exception {
        // One validly signed subscription, plus a coins purchase whose signature cannot verify and
        // must never reach the processor.
        Fixture.own("vip", "t1");
        Fixture.list("coins", "inapp", "1.99");
        BillingStore.own(Fixture.purchase("coins", "t2", ""), "bad signature");

        init();

        assertTrue(resolver.isInitiated());
        assertTrue(shop.events.contains("processed vip"));
        assertTrue(shop.events.contains("ready"));
        assertFalse(shop.events.toString().contains("coins"));
        // onDestroy must leave the resolver not initiated.
        resolver.onDestroy();
        assertFalse(resolver.isInitiated());
    }

    @Test
    public void productsInfoUpdatesTheItems() {
        init();
        resolver.getProductsInfo(() -> shop.events.add("info"), null);
        idle();

        assertTrue(shop.events.contains("info"));
        assertEquals("EUR", gems.currency);
        assertEquals("0.99", gems.price);
        assertEquals("vip title", vip.title);
    }

    @Test
    public void paidPurchasesReachTheProcessorAfterConsumeOrAcknowledge() throws Exception {
        // vip is owned and named as the existing subscription, so buying gold must replace it.
        Fixture.own("vip", "t0");
        shop.existingSubscription = vip;
        init();
        // Events from init are dropped, so only the purchase results are asserted.
        shop.events.clear();
        Fixture.pay("gems", "t1");
        Fixture.pay("gold", "t2");

        // Each request is followed by idle, so the two purchases complete one after the other.
        resolver.requestPurchase(gems);
        idle();
        resolver.requestPurchase(gold);
        idle();

        assertTrue(shop.events.contains("processed gems"));
        assertTrue(shop.events.contains("processed gold"));
        // The in-app gems purchase was consumed, leaving no owned in-app item.
        assertTrue(BillingStore.owned("inapp").isEmpty());
        // The subscription replaces the one held.
        assertTrue(BillingStore.isAcknowledged("t2"));
        assertEquals(1, BillingStore.owned("subs").size());
        assertEquals("gold", BillingStore.owned("subs").get(0).sku);
    }

    @Test
    public void unpaidPurchaseIsCanceled() {
        init();
        // No payment is queued for gems, so the flow ends as a cancel.
        resolver.requestPurchase(gems);
        idle();

        assertTrue(shop.events.contains("canceled gems"));
        assertFalse(shop.events.contains("processed gems"));
    }

    @Test
    public void ownedLookupsFindTheSubscription() throws Exception {
        Fixture.own("vip", "t1");
        init();
        shop.events.clear();

        // Two lookups, one for an owned item and one for an unowned item, and the subscription
        // list share one idle; gems is not owned, so its callback gets null.
        resolver.getProductForShopItem(vip, product -> shop.events.add("owned " + product.getSku()));
        resolver.getProductForShopItem(gems, product -> shop.events.add("owned " + product));
        resolver.getActiveSubscriptions(products -> shop.events.add("subscriptions " + products.size()));
        idle();
        assertTrue(shop.events.contains("owned vip"));
        assertTrue(shop.events.contains("owned null"));
        assertTrue(shop.events.contains("subscriptions 1"));

        shop.events.clear();
        // Events were cleared first, so this checks that checkForSubscription hands vip to the
        // processor again.
        resolver.checkForSubscription();
        idle();
        assertTrue(shop.events.contains("processed vip"));
    }

    @Test
    public void confirmPendingPurchaseConsumes() throws Exception {
        init();
        Purchase pending = purchase("gems", "");
        // Put straight into the store as owned, without going through requestPurchase.
        BillingStore.own(pending.getOriginalJson(), pending.getSignature());

        // The return value is checked before idle; the consumption shows in the store only after
        // it.
        assertTrue(resolver.confirmPendingPurchase(pending));
        idle();
        assertTrue(BillingStore.owned("inapp").isEmpty());
    }

    @Test
    public void validatePurchaseChecksTheSignature() throws Exception {
        init();
        Purchase good = purchase("gems", "");

        assertTrue(resolver.validatePurchase(good.getSignature(), good.getOriginalJson()));
        // A trailing space changes the signed bytes, and empty data fails verifyPurchase's
        // emptiness check.
        assertFalse(resolver.validatePurchase(good.getSignature(), good.getOriginalJson() + " "));
        assertFalse(resolver.validatePurchase(good.getSignature(), ""));
    }

    @Test
    public void developerPayloadIsComparedWithTheGeneratedOne() throws Exception {
        init();
        // Before any generator is subscribed, the package-name payload is accepted.
        assertTrue(resolver.verifyDeveloperPayload(purchase("gems", "mobi.renvafen")));

        // The subscribed action answers at once by handing payload-7 to getOnGenerate().
        resolver.subscribeToGeneration(ignored -> resolver.getOnGenerate().invoke("payload-7"));
        // PAYLOAD-7 passes against payload-7, so case is ignored, and the package-name payload
        // fails once a payload has been generated.
        assertTrue(resolver.verifyDeveloperPayload(purchase("gems", "PAYLOAD-7")));
        assertFalse(resolver.verifyDeveloperPayload(purchase("gems", "mobi.renvafen")));
    }

    @Test
    public void activityResultReportsTheCancelOnceAndKeepsTheIntent() {
        init();
        Intent data = new Intent();
        resolver.requestPurchase(gems);
        // Delivered right away with the resolver's purchase request code, before idle runs the
        // flow's callbacks.
        resolver.onActivityResult(AndroidPurchaseResolver.RC_REQUEST, Activity.RESULT_CANCELED, data);
        idle();

        assertSame(data, resolver.getLastPurchaseIntent());
        assertTrue(resolver.isLastPurchaseIntentExists());
        // frequency rather than contains pins the cancel report to exactly one.
        assertEquals(1, Collections.frequency(shop.events, "canceled gems"));
    }

    @Test
    public void errorsShowAnAlertOnlyWithDebugLogging() {
        // Called without init; the empty arguments fail validation, and without debug logging no
        // dialog appears.
        resolver.validatePurchase("", "");
        assertNull(ShadowDialog.getLatestDialog());

        // With debug logging on, the same failure shows an AppCompat alert.
        resolver.enableDebugLogging(true);
        resolver.validatePurchase("", "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(dialog.isShowing());
    }
}
