/*
 * Receives push messages and turns each one into a system notification that opens MainActivity,
 * carrying a destination and an optional message id as extras. New push tokens are handed to
 * PushTokenStore. Fields in the data payload win over the message's notification payload, and
 * clean trims, defaults and length-caps every string that is shown.
 */
package net.zenrinor.portal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class WifiKuMessagingService extends FirebaseMessagingService {
    static final String EXTRA_DESTINATION = "wifiku.notification.destination";
    static final String EXTRA_MESSAGE_ID = "wifiku.notification.message_id";

    @Override
    public void onNewToken(String token) {
        PushTokenStore.save(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        NotificationChannels.ensure(this);
        // From API 33, posting needs the POST_NOTIFICATIONS runtime permission. Without it the
        // message is dropped and nothing is shown.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Map<String, String> data = message.getData();
        RemoteMessage.Notification systemNotification = message.getNotification();
        String title = clean(data.get("title"),
                systemNotification == null ? null : systemNotification.getTitle(), "WifiKu", 90);
        String body = clean(data.get("body"),
                systemNotification == null ? null : systemNotification.getBody(),
                "Anda memiliki informasi baru.", 500);
        String channelId = NotificationChannels.resolve(data.get("channel"));
        long messageId = positiveLong(data.get("messageId"));

        Intent activity = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_DESTINATION,
                        clean(data.get("destination"), null, "inbox", 30));
        if (messageId > 0L) activity.putExtra(EXTRA_MESSAGE_ID, messageId);
        // A positive message id gives a stable code from 0 to 9999. Otherwise a hash of title and
        // body is folded into the same range with floorMod, which never returns a negative number.
        // Example: message id 123456 gives 3456, so the PendingIntent uses 33456 and the
        // notification id is 23456. A later message with the same code replaces both the intent's
        // extras, through FLAG_UPDATE_CURRENT, and the shown notification.
        int requestCode = messageId > 0L
                ? (int) (messageId % 10000L)
                : Math.floorMod((title + body).hashCode(), 10000);
        PendingIntent destination = PendingIntent.getActivity(this,
                30000 + requestCode, activity,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getColor(R.color.notification_accent))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(destination)
                .build();
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(20000 + requestCode, notification);
    }

    /**
     * Returns the parsed number, 0 for a negative value, and 0 for null, blank or non-numeric
     * text.
     */
    private static long positiveLong(String value) {
        try {
            return Math.max(0L, Long.parseLong(value == null ? "" : value.trim()));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Uses primary unless it is null or blank, then fallback, then defaultValue. The chosen text
     * is trimmed and cut to maxLength characters. Example: primary "  " with fallback " Promo "
     * gives "Promo".
     */
    private static String clean(String primary, String fallback, String defaultValue, int maxLength) {
        String cleaned = primary == null || primary.trim().isEmpty() ? fallback : primary;
        cleaned = cleaned == null || cleaned.trim().isEmpty() ? defaultValue : cleaned.trim();
        if (cleaned.length() > maxLength) cleaned = cleaned.substring(0, maxLength);
        return cleaned;
    }
}
