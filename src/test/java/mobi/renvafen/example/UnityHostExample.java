package mobi.renvafen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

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
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    /** Fires every scheduled alarm and runs what the alarms post. */
    public static void fireAlarms(Context context) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        HostActivity activity = Robolectric.setupActivity(HostActivity.class);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        System.out.println("== Local notifications");
        LocalNotificationProcessor notifications = new LocalNotificationProcessor(activity);
        notifications.addLocalNotification("Energy refilled", "Your lives are full again", 1, 60);
        notifications.addLocalNotification("Daily reward", "Come back for your chest", 2, 3600);
        System.out.println("scheduled alarms: " + shadowOf(alarmManager).getScheduledAlarms().size());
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
    }
}
