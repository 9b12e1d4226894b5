/*
 * Maps notification channel types to importance levels and type names, and reads a channel's id,
 * name and description from string resources by naming convention. Resources are looked up by the
 * name "<channelId>_channel_<field>" in the app's package. A missing resource falls back to the
 * raw channelId, or to null for the description.
 */
package mobi.renvafen.unity.localNotification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class NotificationsChannels {
    /**
     * Valid channel types run from 0 up to this count minus one.
     */
    public static final int CHANNEL_TYPES_COUNT = 2;
    public static final int CHANNEL_TYPE_DEFAULT = 0;
    public static final int CHANNEL_TYPE_IMPORTANT = 1;

    /**
     * Out-of-range input is clamped to the default type: -1 and 2 both give 0, while 1 stays 1.
     */
    public static int validateChannelType(int channelType) {
        if (channelType < 0) {
            return CHANNEL_TYPE_DEFAULT;
        }
        if (channelType >= CHANNEL_TYPES_COUNT) {
            return CHANNEL_TYPE_DEFAULT;
        }
        return channelType;
    }

    public static String getChannelDescription(Context context, String channelId) {
        int resourceId = context.getResources()
                .getIdentifier(String.format("%s_channel_description", channelId),
                        "string", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists, so a channel with no description
        // string gets null.
        return resourceId == 0
                ? null
                : context.getResources().getString(resourceId);
    }

    public static String getChannelId(Context context, String channelId) {
        int resourceId = context.getResources()
                .getIdentifier(String.format("%s_channel_id", channelId),
                "string", context.getPackageName());
        // For channelId "alerts", the string named alerts_channel_id is used if present; otherwise
        // "alerts" itself is returned.
        return resourceId == 0
                ? channelId
                : context.getResources().getString(resourceId);
    }

    /**
     * NotificationManager's IMPORTANCE constants exist only from API 24 onward; any type other
     * than important maps to default importance.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static int getChannelImportance(int channelType) {
        switch (channelType) {
            case CHANNEL_TYPE_IMPORTANT:
                return NotificationManager.IMPORTANCE_HIGH;
            default:
                return NotificationManager.IMPORTANCE_DEFAULT;
        }
    }

    public static String getChannelName(Context context, String channelId) {
        int resourceId = context.getResources()
                .getIdentifier(String.format("%s_channel_name", channelId),
                "string", context.getPackageName());
        return resourceId == 0
                ? channelId
                : context.getResources().getString(resourceId);
    }

    public static String getChannelTypeName(int channelType) {
        switch (channelType) {
            case CHANNEL_TYPE_IMPORTANT:
                return "important";
            default:
                return "default";
        }
    }

    /**
     * The class holds only static helpers, so creating instances is blocked.
     */
    private NotificationsChannels() {}

}
