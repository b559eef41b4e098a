/*
 * Registers four notification channels, each with a localized name from resources, a fixed
 * description and an importance, and maps free-form event categories onto their IDs. The billing
 * and service channels use high importance; the general and support channels use default
 * importance.
 */
package net.zenrinor.portal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Arrays;
import java.util.Locale;

/** Defines user-visible Android notification categories for portal events. */
final class NotificationChannels {
    static final String GENERAL = "wifiku_general";
    static final String BILLING = "wifiku_billing";
    static final String SERVICE = "wifiku_service";
    static final String SUPPORT = "wifiku_support";

    private NotificationChannels() {}

    static void ensure(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Without a notification manager, nothing is registered and the call returns quietly.
        if (manager == null) return;

        // NotificationChannel exists only from Android API level 26, so ensure must only run on
        // such devices.
        NotificationChannel general = new NotificationChannel(
                GENERAL,
                context.getString(R.string.notification_channel_general),
                NotificationManager.IMPORTANCE_DEFAULT);
        general.setDescription("Informasi umum dan pembaruan aplikasi WifiKu");

        NotificationChannel billing = new NotificationChannel(
                BILLING,
                context.getString(R.string.notification_channel_billing),
                NotificationManager.IMPORTANCE_HIGH);
        billing.setDescription("Tagihan, jatuh tempo, pembayaran, dan invoice");

        NotificationChannel service = new NotificationChannel(
                SERVICE,
                context.getString(R.string.notification_channel_service),
                NotificationManager.IMPORTANCE_HIGH);
        service.setDescription("Perubahan status dan gangguan layanan internet");

        NotificationChannel support = new NotificationChannel(
                SUPPORT,
                context.getString(R.string.notification_channel_support),
                NotificationManager.IMPORTANCE_DEFAULT);
        support.setDescription("Pesan Inbox dan perkembangan bantuan pelanggan");

        // Creating a channel whose ID already exists keeps the user's settings for it and updates
        // only details such as name and description, so ensure can be called repeatedly; a changed
        // importance here reaches users only under a new ID or on a fresh install.
        manager.createNotificationChannels(Arrays.asList(general, billing, service, support));
    }

    static String resolve(String category) {
        // Matching ignores letter case and surrounding spaces, so " Payment " resolves to the
        // billing channel; null, empty and unknown categories all go to the general channel.
        String value = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        if (value.equals("billing") || value.equals("payment") || value.equals("invoice")) return BILLING;
        if (value.equals("service") || value.equals("network") || value.equals("isolation")) return SERVICE;
        if (value.equals("support") || value.equals("inbox") || value.equals("ticket")) return SUPPORT;
        return GENERAL;
    }
}
