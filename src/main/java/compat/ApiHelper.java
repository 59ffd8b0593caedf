/*
 * Groups platform calls that exist only from API 26 or API 33, so callers must check the SDK level
 * before reaching them.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Calls that exist only from API 26 (notification channels) or API 33 (receiver export flags).
 */
public final class ApiHelper {
    /** ArchKeepAliveService's notification channel. */
    public static final String CHANNEL = "arch-connection";

    private ApiHelper() {}

    public static NotificationChannel newNotificationChannel() {
        // Low importance shows the notification without sound or a heads-up popup.
        return new NotificationChannel(CHANNEL, "后台连接", NotificationManager.IMPORTANCE_LOW);
    }

    /** A quiet channel: no badge, no sound, no vibration. */
    public static void applyChannelSettings(NotificationChannel ch) {
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
    }

    public static Notification.Builder newNotificationBuilder(Context context) {
        // Uses the same CHANNEL id as the channel, which must already exist for the notification
        // to show on API 26 and later.
        return new Notification.Builder(context, CHANNEL);
    }

    /** Exported, since the PTT broadcasts come from other apps. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
