/*
 * Checks that LocalNotificationProcessor schedules one alarm per positive id and that a fired
 * alarm shows the notification on the "default" channel. It also checks that cancelling clears
 * alarms, shown notifications and the id it stores in the "LNPPrefs" preferences, and it checks
 * the channel helpers' fallbacks. Each test gets a fresh activity and processor from setUp, and
 * alarms are fired with UnityHostExample.fireAlarms.
 */
package mobi.renvafen.unity.localNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import mobi.renvafen.example.UnityHostExample;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Activity activity;
    private LocalNotificationProcessor processor;
    private ShadowAlarmManager alarms;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        processor = new LocalNotificationProcessor(activity);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Gives 0 both when nothing was stored and after a reset, so the two cannot be told apart
     * here.
     */
    private int storedId() {
        return activity.getSharedPreferences("LNPPrefs", Context.MODE_PRIVATE).getInt("id", 0);
    }

    @Test
    public void firedAlarmShowsTheNotificationOnTheDefaultChannel() {
        processor.addLocalNotification("Lives", "Full again", 7, 90);
        assertEquals(1, alarms.getScheduledAlarms().size());

        UnityHostExample.fireAlarms(activity);

        // Looking the notification up by 7 shows that the id passed to addLocalNotification
        // becomes the notification id.
        Notification notification = shadowOf(notificationManager).getNotification(7);
        assertEquals("Lives", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default", notification.getChannelId());
        // The default channel has been created with default importance by the time the
        // notification is shown.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notificationManager.getNotificationChannel("default").getImportance());
    }

    @Test
    public void cancelRemovesAlarmsAndNotificationsAndResetsTheStoredId() {
        // A delay of 0 still goes through an alarm, so it is shown only once fireAlarms runs.
        processor.addLocalNotification("Shown", "now", 1, 0);
        UnityHostExample.fireAlarms(activity);
        processor.addLocalNotification("Later", "tomorrow", 2, 86400);

        // One shown notification and one pending alarm exist at this point, so cancelling has to
        // clear both kinds.
        processor.cancelAllLocalNotifications();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, notificationManager.getActiveNotifications().length);
        assertEquals(0, storedId());
    }

    @Test
    public void notificationsEnabledFollowsTheSystemSetting() {
        assertTrue(processor.areNotificationsEnabled());
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertFalse(processor.areNotificationsEnabled());
    }

    @Test
    public void idsOfZeroOrLessAreIgnoredAndOnlyTheHighestIsStored() {
        // Ids 0 and -3 schedule nothing.
        processor.addLocalNotification("Zero", "", 0, 10);
        processor.addLocalNotification("Negative", "", -3, 10);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        processor.addLocalNotification("Three", "", 3, 10);
        processor.addLocalNotification("Two", "", 2, 10);
        // Adding 3 and then 2 leaves 3 stored, as a lower id does not overwrite a higher one.
        assertEquals(3, storedId());
        // Both are cancelled, as the walk goes up to the highest id.
        processor.cancelAllLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void channelsFallBackAndMapTypes() {
        // With no channel resources, the id and name come back as the type name and the
        // description as null.
        assertEquals("default", NotificationsChannels.getChannelId(activity, "default"));
        assertEquals("default", NotificationsChannels.getChannelName(activity, "default"));
        assertNull(NotificationsChannels.getChannelDescription(activity, "default"));

        // Of the types tried, only 1 maps to important, while -1 and 2 fall back to default.
        // Importance works the same way: 1 gives high, and an unknown 5 gives default.
        assertEquals(NotificationsChannels.CHANNEL_TYPE_DEFAULT, NotificationsChannels.validateChannelType(-1));
        assertEquals(NotificationsChannels.CHANNEL_TYPE_DEFAULT, NotificationsChannels.validateChannelType(2));
        assertEquals(NotificationsChannels.CHANNEL_TYPE_IMPORTANT, NotificationsChannels.validateChannelType(1));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, NotificationsChannels.getChannelImportance(1));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, NotificationsChannels.getChannelImportance(5));
        assertEquals("important", NotificationsChannels.getChannelTypeName(1));
        assertEquals("default", NotificationsChannels.getChannelTypeName(-1));
    }
}
