/*
 * Creates a Notification.Builder that works on every API level. From API 26 it first registers a
 * channel with the given badge, vibration, importance and texts.
 */
package dv.isvsoft.coderph.proxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class NotificationHelper {
    private NotificationHelper() {
    }

    /** From API 26 the channel is created on the manager and the builder posts to it. */
    public static Notification.Builder createBuilder(Context context, NotificationManager manager,
            boolean showBadge, boolean vibrate, int importance, String channelId, String channelName,
            String channelDescription) {
        // Below API 26 there are no channels, so every channel argument and the manager go unused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(context);
        }
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.setShowBadge(showBadge);
        channel.enableVibration(vibrate);
        // The channel must exist on the manager before a builder posts to its id.
        manager.createNotificationChannel(channel);
        return new Notification.Builder(context, channelId);
    }
}
