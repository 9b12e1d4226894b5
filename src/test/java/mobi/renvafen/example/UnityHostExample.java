/*
 * Runs the plug-in's local notifications, its BillingClient-based purchase resolver and its legacy
 * service-bound resolver one after another inside a single Robolectric activity, printing what
 * each reports. The nested HostActivity, ShopItem and Shop types and the static helpers are reused
 * by the plug-in's tests. HostActivity holds both resolvers so that activity results reach them.
 * Shop collects every purchase report in its events list. The plug-in's callbacks arrive through
 * the main looper, so each asynchronous call is followed by idle() before its results are read.
 */
package mobi.renvafen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.BillingStore;
import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import mobi.renvafen.Fixture;
import mobi.renvafen.billing.AndroidPurchaseResolver;
import mobi.renvafen.billing.product.Product;
import mobi.renvafen.billing.purchase.IPurchaseResolverDataSupplier;
import mobi.renvafen.billing.shop.IPurchaseProcessor;
import mobi.renvafen.billing.shop.IShopItem;
import mobi.renvafen.unity.localNotification.LocalNotificationProcessor;

/**
 * Plays Unity's part on a Robolectric device: an activity with an AppCompat theme that calls each
 * part of the plug-in once on sample data and prints what comes back.
 * Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** The game's activity; Unity forwards activity results to the plug-in. */
    public static class HostActivity extends AppCompatActivity {
        /**
         * Both resolvers stay null until the code using the activity assigns them after creation.
         */
        public AndroidPurchaseResolver billing;
        public mobi.renvafen.unity.purchase.AndroidPurchaseResolver legacy;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Must come before super.onCreate so that the AppCompat delegate finds an AppCompat
            // theme when the activity is created.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Each resolver is checked for null on its own, so a run that sets only one still
            // works; when both are set, both get every result.
            if (billing != null) {
                billing.onActivityResult(requestCode, resultCode, data);
            }
            if (legacy != null) {
                legacy.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /** A shop item as Unity keeps it; product type 2 is a subscription. */
    public static class ShopItem implements IShopItem, mobi.renvafen.unity.purchase.IShopItem {
        /**
         * Compared by getShopItemBySku to find the item for a SKU.
         */
        private final String inAppId;
        private final int productType;
        /**
         * These three start as null and are filled only by update.
         */
        public String currency;
        public String price;
        public String title;

        public ShopItem(String inAppId, int productType) {
            this.inAppId = inAppId;
            this.productType = productType;
        }

        public String getInAppId() {
            return inAppId;
        }

        public int getProductType() {
            return productType;
        }

        public boolean isSubscription() {
            return productType == 2;
        }

        /**
         * Called with the listed details; the tests read these fields after getProductsInfo. For
         * example, gems becomes currency "EUR", price "0.99".
         */
        public void update(String currency, String price, String title) {
            this.currency = currency;
            this.price = price;
            this.title = title;
        }

        @Override
        public String toString() {
            // For example, gems after update prints gems: "100 gems" 0.99 EUR; before any update
            // it prints gems: "null" null null.
            return inAppId + ": \"" + title + "\" " + price + " " + currency;
        }
    }

    /** Unity's shop and purchase processor; it writes down what the plug-in reports. */
    public static class Shop implements IPurchaseResolverDataSupplier, IPurchaseProcessor,
            mobi.renvafen.unity.purchase.IPurchaseProcessor {
        /**
         * Keeps the varargs array itself, so callers holding the same ShopItem objects see the
         * prices that the plug-in writes into them.
         */
        public final ShopItem[] items;
        /**
         * Order matters: tests compare the whole list as a string, so each report is appended in
         * the order it arrives.
         */
        public final List<String> events = new ArrayList<>();
        /**
         * Stays null unless set by hand.
         */
        public ShopItem existingSubscription;

        public Shop(ShopItem... items) {
            this.items = items;
        }

        public ShopItem[] getShopItems() {
            return items;
        }

        /**
         * Linear search by exact, case-sensitive ID. With duplicate IDs the first one wins, and an
         * unknown SKU gives null.
         */
        public ShopItem getShopItemBySku(String sku) {
            for (ShopItem item : items) {
                if (item.getInAppId().equals(sku)) {
                    return item;
                }
            }
            return null;
        }

        public ShopItem getExistingSubscription() {
            return existingSubscription;
        }

        /**
         * There are two overloads because the two resolvers report their own Product types. Both
         * write the same text.
         */
        public void processPurchase(Product product) {
            events.add("processed " + product.getSku());
        }

        public void processPurchase(mobi.renvafen.unity.purchase.Product product) {
            events.add("processed " + product.getSku());
        }

        public void purchaseCanceled(String sku) {
            events.add("canceled " + sku);
        }

        public void purchaseFailed(String sku, String message) {
            events.add("failed " + sku + ": " + message);
        }
    }

    /** Fires every scheduled alarm and runs what the alarms post. */
    public static void fireAlarms(Context context) {
        // Each alarm is fired whatever its delay, so a notification scheduled for much later still
        // shows at once.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        // Firing an alarm only queues its broadcast, so the main looper has to run before the
        // notification exists.
        idle();
    }

    /** Registers the Play billing service stand-in for the intent that the legacy resolver binds. */
    public static void registerPlayBillingService(Context context) {
        // A bind to this action and package then gets the given component and service object, so
        // it does not fail to resolve. It has to be registered before the legacy resolver's init
        // binds.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayBillingService.class.getName()), new PlayBillingService(context));
    }

    /**
     * Runs every task queued on the main looper, including the callbacks that the billing client
     * posts through its Handler.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // setupActivity takes the activity through create, start and resume, so onCreate has
        // already set the theme.
        HostActivity activity = Robolectric.setupActivity(HostActivity.class);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        System.out.println("== Local notifications");
        LocalNotificationProcessor notifications = new LocalNotificationProcessor(activity);
        // The third argument is the notification id; LocalNotificationTest reads notification 7
        // back after adding it with id 7.
        notifications.addLocalNotification("Energy refilled", "Your lives are full again", 1, 60);
        notifications.addLocalNotification("Daily reward", "Come back for your chest", 2, 3600);
        System.out.println("scheduled alarms: " + shadowOf(alarmManager).getScheduledAlarms().size());
        // Both alarms fire here even though their delays differ, so both notifications are listed
        // below.
        fireAlarms(activity);
        for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            System.out.println("shown: id " + shown.getId()
                    + ", title \"" + notification.extras.getString(Notification.EXTRA_TITLE)
                    + "\", text \"" + notification.extras.getString(Notification.EXTRA_TEXT)
                    + "\", channel " + notification.getChannelId());
        }
        System.out.println("notifications enabled: " + notifications.areNotificationsEnabled());
        notifications.cancelAllLocalNotifications();
        System.out.println("after cancelling: " + shadowOf(alarmManager).getScheduledAlarms().size()
                + " alarms scheduled, " + notificationManager.getActiveNotifications().length + " notifications shown");

        System.out.println();
        System.out.println("== In-app billing (Play Billing Library stand-in)");
        // Lists each product as SKU-details JSON, which querySkuDetailsAsync later reads back by
        // type and SKU.
        BillingStore.list("{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"0.99\",\"price_currency_code\":\"EUR\",\"title\":\"100 gems\"}");
        BillingStore.list("{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"4.99\",\"price_currency_code\":\"EUR\",\"title\":\"VIP pass\"}");
        // Product types 1 and 2 go with the listings' types "inapp" and "subs".
        Shop shop = new Shop(new ShopItem("gems", 1), new ShopItem("vip", 2));
        activity.billing = new AndroidPurchaseResolver(activity);
        // The same Shop serves as both the data supplier and the purchase processor. The last two
        // arguments are the success and failure callbacks.
        activity.billing.init(shop, shop, Fixture.publicKey(), () -> System.out.println("billing ready"), () -> System.out.println("billing failed"));
        // startConnection posts the setup callback, so this must run before products are queried.
        idle();
        activity.billing.getProductsInfo(() -> System.out.println("products: " + shop.items[0] + ", " + shop.items[1]), null);
        idle();
        // No payment was added for gems, so the client's flow ends as cancelled by the user. The
        // next print shows what the resolver made of that.
        activity.billing.requestPurchase(shop.items[0]);
        idle();
        System.out.println("purchase of gems: " + shop.events);
        // Ends this resolver before the legacy one starts on the same activity.
        activity.billing.onDestroy();

        System.out.println();
        System.out.println("== Legacy in-app billing (Play billing service stand-in)");
        registerPlayBillingService(activity);
        Shop legacyShop = new Shop(new ShopItem("gems", 1), new ShopItem("vip", 2));
        activity.legacy = new mobi.renvafen.unity.purchase.AndroidPurchaseResolver(activity);
        // Unlike the newer resolver, this init takes the item array directly instead of a data
        // supplier.
        activity.legacy.init(legacyShop.items, legacyShop, Fixture.publicKey(),
                () -> System.out.println("legacy billing ready: " + activity.legacy.isInitiated()), () -> System.out.println("legacy billing failed"));
        idle();
        activity.legacy.getProductsInfo(() -> System.out.println("products: " + legacyShop.items[0] + ", " + legacyShop.items[1]), null);
        idle();
        // Nothing in this run returns an activity result afterwards, unlike closePurchaseScreen in
        // the resolver test, so a purchase reported only through onActivityResult is not printed.
        activity.legacy.purchaseInApp(legacyShop.items[0]);
        idle();
        System.out.println("purchase of gems: " + legacyShop.events);
        activity.legacy.onDestroy();
    }
}
