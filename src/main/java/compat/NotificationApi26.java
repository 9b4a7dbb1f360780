package compat;

import android.app.Notification;

/**
 * From API 26 a notification's sound lives on its channel: the builder is moved to the silent
 * download channel.
 */
public final class NotificationApi26 {

    public static void disableAlerts(Notification.Builder builder) {
        builder.setChannelId("notification_channel_id");
    }
}
