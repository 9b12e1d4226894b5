/*
 * onReceive turns a broadcast into a notification. On Android O and later it first creates the
 * default channel, whose id, name and description come from resources, then builds an
 * auto-cancelling notification from the title and text extras and posts it under the id extra.
 * LocalNotificationIntentBuilder makes the matching intent, so both sides must keep using the same
 * extra keys.
 */
package mobi.renvafen.unity.localNotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Receives the alarms that LocalNotificationProcessor schedules and shows each one as a
 * notification on the default channel, under the id it was scheduled with.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Shared by onReceive and the intent builder; changing one side alone leaves notifications
     * without title or text, or posts them under id 0.
     */
    private static final String TITLE_KEY = "title";
    private static final String TEXT_KEY = "text";
    private static final String ID_KEY = "id";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Channel resources are looked up by the type name, so "default_channel_id" and the like
        // override the id, name and description.
        String channelType = NotificationsChannels.getChannelTypeName(NotificationsChannels.CHANNEL_TYPE_DEFAULT);
        String channelId = NotificationsChannels.getChannelId(context, channelType);
        // Channels exist only from API 26; below that the channel id given to the builder is
        // ignored, and creating a channel whose id already exists makes no duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    NotificationsChannels.getChannelName(context, channelType),
                    NotificationsChannels.getChannelImportance(NotificationsChannels.CHANNEL_TYPE_DEFAULT));
            String description = NotificationsChannels.getChannelDescription(context, channelType);
            if (description != null) {
                channel.setDescription(description);
            }
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra(TITLE_KEY))
                .setContentText(intent.getStringExtra(TEXT_KEY))
                .setAutoCancel(true);
        // An intent without the id extra falls back to 0, so all such alarms replace one another's
        // notification.
        NotificationManagerCompat.from(context).notify(intent.getIntExtra(ID_KEY, 0), builder.build());
    }

    public static class LocalNotificationIntentBuilder {
        /**
         * The intent names this receiver's class, so it is delivered here without any intent
         * filter.
         */
        public Intent build(String title, String text, int id, Context context) {
            return new Intent(context, AlarmReceiver.class)
                    .putExtra(TITLE_KEY, title)
                    .putExtra(TEXT_KEY, text)
                    .putExtra(ID_KEY, id);
        }
    }
}
