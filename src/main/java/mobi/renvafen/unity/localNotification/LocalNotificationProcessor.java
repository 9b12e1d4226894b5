/*
 * Schedules one-off notification alarms through AlarmManager and cancels them later.
 * addLocalNotification registers a broadcast PendingIntent keyed by the caller's id and records
 * the highest id seen in private shared preferences. cancelAllLocalNotifications walks ids from 1
 * up to that stored value, cancels the alarm for each, clears shown notifications and forgets the
 * stored id.
 */
package mobi.renvafen.unity.localNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

public class LocalNotificationProcessor {
    private static final String PREFS_NAME = "LNPPrefs";
    /**
     * Preference key for the largest notification id scheduled so far; when it is absent, reads
     * fall back to 0.
     */
    private static final String ID_KEY = "id";
    // ---------------------------------------------------------------------------------------------
    // Variables
    // --------------------------------- >

    private Activity     activity;
    private SharedPreferences preferences;
    // ---------------------------------------------------------------------------------------------
    // Constructor
    // --------------------------------- >
    public LocalNotificationProcessor(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------------------------------------
    // Public
    // --------------------------------- >

    public void addLocalNotification(String title, String text, int id, long time) {
        // Ids of zero or below are ignored, which keeps every stored id inside the 1..n range that
        // the cancel loop walks.
        if (id <= 0) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new AlarmReceiver.LocalNotificationIntentBuilder().build(title, text, id, activity);
        // The id is also the PendingIntent request code, so scheduling the same id again replaces
        // the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // time is a delay in seconds: time 60 fires at the current time plus 60000 ms, and
        // RTC_WAKEUP wakes the device if it is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time * 1000, pendingIntent);
        int storedId = preferences.getInt(ID_KEY, 0);
        // Only a larger id is stored: with 5 stored, scheduling 3 leaves 5, while scheduling 8
        // stores 8.
        if (storedId >= id) {
            return;
        }
        preferences.edit()
                   .putInt(ID_KEY, id)
                   .apply();
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(activity.getApplicationContext()).areNotificationsEnabled();
    }

    public void cancelAllLocalNotifications() {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        int lastUsedId = preferences.getInt(ID_KEY, 0);
        Intent intent = new Intent(activity, AlarmReceiver.class);
        // Every id from 1 to lastUsedId is tried, because single ids are not recorded and may have
        // gaps; with nothing stored, the loop does not run.
        for (int i = 1; i <= lastUsedId; i++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
        NotificationManagerCompat.from(activity).cancelAll();
        preferences.edit().remove(ID_KEY).apply();
    }

}
